/*
 * Validates imported onboarding bill rows in stages through the common onboarding validator,
 * recording errors on one wrapper per row. Each stage after the format checks runs only on
 * wrappers that have no errors yet. The filtered lists hold the same wrapper objects, so errors
 * found in them also appear in the full list. At the end every error is logged at its row, and the
 * rows that passed are initialized as a new import or an update import, depending on the import
 * option.
 */
package kd.hr.hom.business.application.impl.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.imp.MultiEntityRowData;
import kd.hr.hom.business.application.rule.IMultiImportValidatorService;
import kd.hr.hom.business.application.rule.IOnbrdCommonValidator;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdInfoInitService;
import kd.hr.hom.common.entity.HomCommonWrapper;
import kd.hr.hom.common.enums.InitTypeEnum;

/**
 * 多实体导入：入职单（hom_personwaitstart）的业务校验，校验通过的入职单按导入方式初始化
 */
public class OnbrdMultiImportValidator implements IMultiImportValidatorService {

    private static final Log LOGGER = LogFactory.getLog(OnbrdMultiImportValidator.class);

    /**
     * Option code for a new import; any other code makes the passed rows initialize as an update
     * import.
     */
    private static final String OPTION_NEW = "new";

    @Override
    public void validate(String optionCode, List<MultiEntityRowData> rowDataList, ImportLogger importLogger) {
        if (rowDataList == null || rowDataList.isEmpty()) {
            return;
        }
        // 行序号与导入数据一一对应
        List<HomCommonWrapper> rowDataWrapperList = new ArrayList<>(rowDataList.size());
        for (int index = 0; index < rowDataList.size(); index++) {
            DynamicObject onbrdBill = rowDataList.get(index).getOpEntity();
            // The wrapper index equals its position in the list, and the logging loop below relies
            // on that to find the row number.
            rowDataWrapperList.add(new HomCommonWrapper(onbrdBill, onbrdBill, index, this, null));
        }
        IOnbrdCommonValidator validator = IOnbrdCommonValidator.getInstance();
        // Defaults are filled in first, so the later checks run on the bill with those defaults
        // applied.
        validator.setDefaultValueBeforeValidate(rowDataWrapperList);
        // 必录、任岗、入职日期、权限
        validator.validateImportMustInput(rowDataWrapperList);
        // 手机、邮箱、证件号码格式
        validator.validateDataFormat(rowDataWrapperList);
        // 格式有误的行不再做后续校验
        List<HomCommonWrapper> validatePassList = getPassList(rowDataWrapperList);
        // 证件、工号、手机、邮箱与导入数据及已有单据、在职人员是否重复
        validator.judgeIfDuplicate(validatePassList);
        validator.checkChgevent(validatePassList);
        validator.checkEmpgroup(validatePassList);
        validator.validateCadre(validatePassList);
        validator.validIsInBlackList(validatePassList);
        validator.validPreOnbrd(validatePassList);
        validator.validateVirtuallyOrg(validatePassList);
        validator.validateDepartPerson(validatePassList);
        // The list is filtered again so rows that failed a duplicate or business check skip the
        // employee number and number pool checks.
        validatePassList = getPassList(validatePassList);
        // 工号及号码池
        validator.validExtendEmployeeno(validatePassList);
        validator.validNumber(validatePassList);
        // 编制占用
        validator.validateStaffUse(getPassList(validatePassList));

        for (int index = 0; index < rowDataWrapperList.size(); index++) {
            HomCommonWrapper rowDataWrapper = rowDataWrapperList.get(index);
            // The row number comes from the source row at the same index, since rowDataWrapperList
            // was built in rowDataList order.
            int rowNum = rowDataList.get(index).getRownum();
            if (rowDataWrapper.getErrorMsgNum() > 0) {
                rowDataWrapper.getErrorMsgs().forEach(errorMsg -> importLogger.log(rowNum, errorMsg));
            }
        }
        // The filter runs over all rows, so only rows with no error from any stage are
        // initialized.
        List<HomCommonWrapper> passList = getPassList(rowDataWrapperList);
        if (!passList.isEmpty()) {
            // Only the code "new" selects the new-import type.
            String initType = HRStringUtils.equals(OPTION_NEW, optionCode)
                ? InitTypeEnum.ONBRD_NEW_IMPORT.getValue() : InitTypeEnum.ONBRD_UPDATE_IMPORT.getValue();
            IOnbrdInfoInitService.getInstance().initFieldValue(passList, initType);
        }
        LOGGER.info("OnbrdMultiImportValidator rows:{}, passed:{}", rowDataWrapperList.size(), passList.size());
    }

    private List<HomCommonWrapper> getPassList(List<HomCommonWrapper> rowDataWrapperList) {
        return rowDataWrapperList.stream().filter(rowDataWrapper -> rowDataWrapper.getErrorMsgNum() == 0)
            .collect(Collectors.toList());
    }
}
