package cz.obrirel.anuc;

/** The answer to a call: its HTTP status and the unmarshalled data. */
public class CallResponse<T> {

    public T data;
    public int status;
}
