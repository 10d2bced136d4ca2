// Stands in for the platform class kd.bos.exception.KDBizException.
package kd.bos.exception;

/**
 * A business error shown to the user.
 */
public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("", message));
    }
}
