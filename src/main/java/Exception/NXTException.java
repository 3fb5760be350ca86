package Exception;

/**
 * Thrown by the cryptography classes when an operation lacks the key it needs.
 */
public class NXTException extends Exception {

    public NXTException(String message) {
        super(message);
    }
}
