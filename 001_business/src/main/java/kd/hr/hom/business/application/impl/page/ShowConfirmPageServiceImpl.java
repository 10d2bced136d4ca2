/*
 * Packs head counts, texts, export rows and headers, and the qualifying bill ids into the open
 * parameters of a modal confirm form, and returns those parameters without opening the form.
 */
package kd.hr.hom.business.application.impl.page;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 批量操作前的确认页：显示满足和不满足条件的人数，可导出明细，确认后返回满足条件的单据id
 */
public class ShowConfirmPageServiceImpl {

    /**
     * 确认页的表单编码
     */
    private static final String FORM_CONFIRM_PAGE = "hom_showconfirmpage";

    /**
     * 生成确认页的打开参数
     *
     * @param allPerson 总人数
     * @param fitPerson 满足条件的人数
     * @param noFitPerson 不满足条件的人数
     * @param tip 提示信息，可为空
     * @param caption 页面标题
     * @param operation 操作名称
     * @param fitCondition 满足条件的说明
     * @param noFitCondition 不满足条件的说明
     * @param excelName 导出文件名
     * @param exportDataList 导出的数据
     * @param headDataList 导出的表头
     * @param fitIds 满足条件的单据id，确认后返回给父页面
     * @return 确认页的打开参数，由调用方设置回调并打开
     */
    public FormShowParameter getConfirmPage(String allPerson, String fitPerson, String noFitPerson, String tip,
        String caption, String operation, String fitCondition, String noFitCondition, String excelName,
        List<Map<String, Object>> exportDataList, List<HRExportHeadObject> headDataList, List<Long> fitIds) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_CONFIRM_PAGE);
        // The page opens as a modal dialog over the caller's page.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // A null or empty caption is skipped, so no caption is set on the parameter.
        if (HRStringUtils.isNotEmpty(caption)) {
            showParameter.setCaption(caption);
        }
        // Head counts are passed as strings, so the caller formats them. Each value sits under a
        // fixed key, and every key is lowercase except fitIds, so whatever reads these parameters
        // has to use these exact spellings.
        showParameter.setCustomParam("allperson", allPerson);
        showParameter.setCustomParam("fitperson", fitPerson);
        showParameter.setCustomParam("nofitperson", noFitPerson);
        // tip is stored even when it is null or empty.
        showParameter.setCustomParam("tip", tip);
        showParameter.setCustomParam("operation", operation);
        showParameter.setCustomParam("fitcondition", fitCondition);
        showParameter.setCustomParam("nofitcondition", noFitCondition);
        showParameter.setCustomParam("excelname", excelName);
        // Export rows and headers are stored as whole lists under exportdatalist and headdatalist,
        // next to the file name stored under excelname.
        showParameter.setCustomParam("exportdatalist", exportDataList);
        showParameter.setCustomParam("headdatalist", headDataList);
        showParameter.setCustomParam("fitIds", fitIds);
        return showParameter;
    }
}
