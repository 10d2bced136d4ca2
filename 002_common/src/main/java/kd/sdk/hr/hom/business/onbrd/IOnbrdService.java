/*
 * Extension hooks for the onboarding bill: supplying an employee number during initialisation, and
 * adjusting import rows before they are converted. Both defaults do nothing.
 */
package kd.sdk.hr.hom.business.onbrd;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 入职单扩展
 */
public interface IOnbrdService {

    /**
     * 入职单初始化时生成工号
     *
     * @param onbrdBill 入职单（副本）
     * @param initType 初始化方式
     * @return 工号，为空时不修改
     */
    default String setEmployeeNo(DynamicObject onbrdBill, String initType) {
        // Null by default, which leaves the employee number unchanged.
        return null;
    }

    /**
     * 导入数据转换前调用
     */
    default void beforeWrapOriginalJson(List<ImportBillData> rowDatas, Map<String, ImportLogger> importLoggerMap,
            String optionCode) {
    }
}
