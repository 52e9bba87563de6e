package fr.inria.mimove.quantifiedself.commons.exceptions;

// Exception to be thrown when a request about sensed data is not valid
public class RequestException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Only a message constructor exists, so every throw must describe the invalid request.
     */
    public RequestException(String message) {
        super(message);
    }
}
