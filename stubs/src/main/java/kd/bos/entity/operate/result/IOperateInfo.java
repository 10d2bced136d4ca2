// Stands in for the platform class kd.bos.entity.operate.result.IOperateInfo.
package kd.bos.entity.operate.result;

/**
 * An error or validation message of an operation, for one data object.
 */
public interface IOperateInfo {

    String getMessage();

    Object getPkValue();
}
