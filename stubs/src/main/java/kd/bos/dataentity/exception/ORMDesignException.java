// Stands in for the platform class kd.bos.dataentity.exception.ORMDesignException.
package kd.bos.dataentity.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Raised for a wrong use of entity metadata.
 */
public class ORMDesignException extends KDException {

    private static final long serialVersionUID = 1L;

    public ORMDesignException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
