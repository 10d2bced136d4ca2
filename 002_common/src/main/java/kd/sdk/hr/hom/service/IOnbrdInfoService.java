package kd.sdk.hr.hom.service;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.hr.hbp.formplugin.web.imp.MultiEntityRowData;

/**
 * 入职信息服务（可由扩展替换）
 */
public interface IOnbrdInfoService {

    /**
     * 校验页面必录字段
     *
     * @return 有未填写的必录字段时为提示信息
     */
    Optional<String> validateFieldMandatory(IFormView view);

    /**
     * 按编码规则取编号，不足预期数量时继续补取
     *
     * @param dy 单据
     * @param numberList 取到的编号
     * @param count 本次要取的数量
     * @param expectNum 预期总数
     */
    void createCodeRuleHandler(DynamicObject dy, List<String> numberList, int count, int expectNum);

    /**
     * 多实体导入时，对一个页签的数据做扩展校验
     */
    default void validateMultiOnbrd(String entityName, String optionCode, List<MultiEntityRowData> rowDataList,
            ImportLogger importLogger) {
    }
}
