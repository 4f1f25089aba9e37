package cz.obrirel.anuc;

/** One call: its method (the URL it is sent to) and the configuration it runs with. */
public class CallRequest {

    public final String method;
    public final AnucConfig config;

    public CallRequest(String method, AnucConfig config) {
        this.method = method;
        this.config = config;
    }
}
