/*
 * Flattens an OperationResult into one message string: the non-blank messages of its error or
 * validation infos joined with ';', falling back to the result's own message.
 */
package kd.hr.hom.common.util;

import java.util.List;
import java.util.StringJoiner;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 操作结果中的错误信息
 */
public class ErrorInfoUtils {

    private ErrorInfoUtils() {
    }

    /**
     * @return 各条错误或校验信息，以分号连接；没有时取操作结果的消息
     */
    public static String getMessage(OperationResult operationResult) {
        if (operationResult == null) {
            return "";
        }
        List<IOperateInfo> infos = operationResult.getAllErrorOrValidateInfo();
        StringJoiner joiner = new StringJoiner(";");
        if (infos != null) {
            for (IOperateInfo info : infos) {
                if (info.getMessage() != null && !info.getMessage().isEmpty()) {
                    joiner.add(info.getMessage());
                }
            }
        }
        // Only when no info contributed text, for example when all are blank, is the result's own
        // message used; a null message becomes ''.
        if (joiner.length() > 0) {
            return joiner.toString();
        }
        return operationResult.getMessage() == null ? "" : operationResult.getMessage();
    }
}
