/*
 * Adds education checks on top of the common candidate-row validation. Each row must state both
 * the highest-degree flag and the full-time flag, and each candidate may have only one row marked
 * as highest degree.
 */
package kd.hr.hom.business.application.impl.rule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.imp.MultiEntityRowData;

/**
 * 多实体导入：教育经历（hcf_caneduexp）校验
 */
public class HcfEduExpValidator extends HcfMultiRowCommonValidator {

    /**
     * 是最高学历
     */
    private static final String HIGHEST_DEGREE = "1";

    @Override
    public void validate(String optionCode, List<MultiEntityRowData> rowDataList, ImportLogger importLogger) {
        // The common checks run first, including validateRow for each row that has a candidate.
        // The parent already returns on a null list, so the null check below only guards this
        // loop.
        super.validate(optionCode, rowDataList, importLogger);
        if (rowDataList == null) {
            return;
        }
        // 同一候选人只能有一条最高学历
        Map<Long, Integer> highestDegreeRows = new HashMap<>(rowDataList.size());
        for (MultiEntityRowData rowData : rowDataList) {
            DynamicObject eduExp = rowData.getOpEntity();
            DynamicObject candidate = eduExp.getDynamicObject("candidate");
            // Rows without a candidate were already logged by the parent and are skipped here, as
            // are rows whose flag is not "1".
            if (candidate == null || !HIGHEST_DEGREE.equals(eduExp.getString("ishighestdegree"))) {
                continue;
            }
            // Maps each candidate id to the first row marked as highest. For example, if rows 3
            // and 7 are both marked "1" for candidate 100, row 3 stays stored and row 7 is logged
            // as a repeat of row 3.
            Integer firstRow = highestDegreeRows.putIfAbsent(candidate.getLong("id"), rowData.getRownum());
            if (firstRow != null) {
                importLogger.log(rowData.getRownum(), String.format(ResManager.loadKDString(
                    "同一候选人只能有一条最高学历，与第%s行重复", "HcfEduExpValidator_2", "hr-hom-business",
                    new Object[0]), firstRow));
            }
        }
    }

    @Override
    protected void validateRow(String optionCode, MultiEntityRowData rowData, ImportLogger importLogger) {
        DynamicObject eduExp = rowData.getOpEntity();
        // The two flags are checked separately, so one row can log both messages.
        if (HRObjectUtils.isEmpty(eduExp.get("ishighestdegree"))) {
            importLogger.log(rowData.getRownum(), ResManager.loadKDString("请按要求填写是否最高学历",
                "HcfEduExpValidator_0", "hr-hom-business", new Object[0]));
        }
        if (HRObjectUtils.isEmpty(eduExp.get("isfulltime"))) {
            importLogger.log(rowData.getRownum(), ResManager.loadKDString("请按要求填写是否全日制",
                "HcfEduExpValidator_1", "hr-hom-business", new Object[0]));
        }
    }
}
