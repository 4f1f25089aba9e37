package cz.obrirel.anuc.exceptions;

/** The connection could not be made or broke. */
public class AnucConnectionException extends AnucException {

    public AnucConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
