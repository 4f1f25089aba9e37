package cz.obrirel.anuc.exceptions;

/** A call that failed: no connection, or an answer that could not be read. */
public class AnucException extends Exception {

    public AnucException(String message) {
        super(message);
    }

    public AnucException(String message, Throwable cause) {
        super(message, cause);
    }
}
