// Stands in for the platform class kd.hr.hbp.formplugin.web.multimport.HRMultipleEntitiesImportPlugin.
package kd.hr.hbp.formplugin.web.multimport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hbp.formplugin.web.imp.MultiEntityRowData;

/**
 * Base of multi-entity import plug-ins: the import (MultiEntitiesImportHost) calls wrapOriginalJson, customOpName
 * and extendProcessRowData with the loggers of its sheets; rows that failed validation or the save operation are
 * kept in two lists.
 */
public class HRMultipleEntitiesImportPlugin extends HRDynamicFormBasePlugin {

    private Map<String, ImportLogger> importLoggerMap = new HashMap<>();
    final List<MultiEntityRowData> validateErrDataList = new ArrayList<>();
    final List<MultiEntityRowData> opErrDataList = new ArrayList<>();

    public void wrapOriginalJson(List<ImportBillData> rowdatas, Map<String, ImportLogger> importLoggerMap,
            String optionCode) {
        this.importLoggerMap = importLoggerMap;
    }

    public void customOpName(Map<String, String> opNameMap) {
    }

    public void extendProcessRowData(Map<String, ImportLogger> importLoggerMap, String optionCode,
            List<MultiEntityRowData> rowDataList) {
        this.importLoggerMap = importLoggerMap;
    }

    public List<MultiEntityRowData> getValidateErrDataList() {
        return validateErrDataList;
    }

    public List<MultiEntityRowData> getOpErrDataList() {
        return opErrDataList;
    }

    /** Logs an error on a row of a sheet. */
    public void setErrorImportMsg(String sheetName, Integer rowNum, String errorMsg) {
        importLoggerMap.computeIfAbsent(sheetName, k -> new ImportLogger()).log(rowNum, errorMsg);
    }
}
