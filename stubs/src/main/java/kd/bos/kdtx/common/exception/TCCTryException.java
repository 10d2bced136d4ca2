// Stands in for the platform class kd.bos.kdtx.common.exception.TCCTryException.
package kd.bos.kdtx.common.exception;

/**
 * 分布式事务 Try 阶段失败
 */
public class TCCTryException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
