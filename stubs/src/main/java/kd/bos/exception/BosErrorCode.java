// Stands in for the platform class kd.bos.exception.BosErrorCode.
package kd.bos.exception;

/**
 * Error codes of the platform.
 */
public class BosErrorCode {

    public static final ErrorCode sQL = new ErrorCode("sQL", "SQL error: %s");

    private BosErrorCode() {
    }
}
