/*
 * Unchecked exception for initialization failures whose message names what was being initialized
 * and, when given, the cause.
 */
package init;

public class InitException extends RuntimeException {

    Throwable cause;

    public InitException(String info, Throwable cause) {
        super(cause != null ? "Exception while initializing " + info + ": " + cause : info);
        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

}
