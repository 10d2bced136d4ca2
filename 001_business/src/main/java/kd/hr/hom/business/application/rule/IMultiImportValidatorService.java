package kd.hr.hom.business.application.rule;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.hr.hbp.formplugin.web.imp.MultiEntityRowData;

/**
 * 多实体导入：单个sheet页（实体）的业务校验
 */
public interface IMultiImportValidatorService {

    /**
     * 校验一个sheet页的行数据，错误写入导入日志
     *
     * @param optionCode 导入方式（new：新增，其余为更新）
     * @param rowDataList sheet页的行数据
     * @param importLogger 该sheet页的导入日志
     */
    void validate(String optionCode, List<MultiEntityRowData> rowDataList, ImportLogger importLogger);
}
