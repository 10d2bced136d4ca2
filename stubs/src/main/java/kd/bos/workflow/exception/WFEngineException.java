// Stands in for the platform class kd.bos.workflow.exception.WFEngineException.
package kd.bos.workflow.exception;

/**
 * 工作流引擎异常
 */
public class WFEngineException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WFEngineException(String message) {
        super(message);
    }
}
