package fr.inria.mimove.quantifiedself.commons.exceptions;

// Exception for dealing with an unavailable audio interface
public class AudioException extends Exception {
    private static final long serialVersionUID = 1L;

    public AudioException() {
        super();
    }

    /**
     * The message is passed to Exception, so getMessage returns it.
     */
    public AudioException(String message) {
        super(message);
    }


}
