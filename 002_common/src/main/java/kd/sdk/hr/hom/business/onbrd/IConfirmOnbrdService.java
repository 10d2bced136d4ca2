package kd.sdk.hr.hom.business.onbrd;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 确认入职扩展
 */
public interface IConfirmOnbrdService {

    /**
     * 确认入职之前调用
     *
     * @param onbrdIds 入职单id
     */
    default void beforeConfirmOnbrds(Object... onbrdIds) {
    }

    /**
     * 确认入职校验出必填字段为空时调用，可追加或移除提示
     *
     * @param errMsgList 错误信息
     * @param emptyFieldNames 为空的字段名称
     * @param operateKey 操作标识
     * @param isMobile 是否移动端
     * @param onbrdBill 入职单
     * @return 是否仍按必填字段为空处理
     */
    default boolean tpiInfo(List<String> errMsgList, List<String> emptyFieldNames, String operateKey, boolean isMobile,
            DynamicObject onbrdBill) {
        // The default keeps the required-field errors. Returning false means the bill is not
        // handled as having empty required fields.
        return true;
    }
}
