package cz.obrirel.anuc.exceptions;

public final class AnucExceptions {

    private AnucExceptions() {}

    /** A value asked for under a name that is absent or of another type. */
    public static class NoElementOfTypeWithName extends RuntimeException {

        public NoElementOfTypeWithName(String message) {
            super(message);
        }
    }
}
