package app.exam.error;

/**
 * An exception that carries an error code in addition to its message.
 */
public class AppException
    extends Exception {

    /**
     * The error code used to look up the message; "Unexpected error" by default.
     **/
    public String errorMessage = "Unexpected error";

    /**
     * Default constructor, keeping the default error code.
     * */
    public AppException() {
        super();
        errorMessage = "Unexpected error";
    }

    /**
     * @param errorMessage the error code
     */
    public AppException(String errorMessage) {
        // No exception message is set, so getMessage() returns null and only the error code is
        // carried.
        this.errorMessage = errorMessage;
    }

    /**
     * @param message the exception message
     * @param errorMessage the error code
     */
    public AppException(String message, String errorMessage) {
        super(message);
        // The message and the error code are separate; handleError uses only the error code for
        // its lookup.
        this.errorMessage = errorMessage;
    }

    /**
     * @param message the exception message
     * @param errorMessage the error code
     * @param cause the cause of this exception
     */
    public AppException(String message, String errorMessage, Throwable cause) {
        super(message, cause);
        this.errorMessage = errorMessage;
    }

}
