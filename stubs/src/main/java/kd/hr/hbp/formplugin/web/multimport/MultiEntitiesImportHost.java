// Host stand-in: runs a multi-entity import through the import page's plug-ins, as the platform's import does.
package kd.hr.hbp.formplugin.web.multimport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.formplugin.web.imp.MultiEntityRowData;

/**
 * The import of sheets of rows into their entities (a sheet is named by its entity). A row's data is
 * {"data": {entity: {field: value}}}; a base-data value is {"number": ...} (found by number), a multi-language text
 * {"zh_CN": ...}. The import page's plug-ins get, in order: wrapOriginalJson with a logger a sheet, customOpName,
 * extendProcessRowData with the rows not logged yet as objects; then the rows still without a logged error are
 * saved, the others become validation errors, and getValidateErrDataList and getOpErrDataList are called.
 */
public final class MultiEntitiesImportHost {

    private MultiEntitiesImportHost() {
    }

    /** Imports the rows with the option (new, update) on the opened import page; the loggers by sheet. */
    public static Map<String, ImportLogger> importRows(FormView page, String optionCode, List<ImportBillData> rows) {
        Map<String, ImportLogger> loggers = new LinkedHashMap<>();
        for (ImportBillData row : rows) {
            loggers.computeIfAbsent(entityOf(row), key -> new ImportLogger());
        }
        List<HRMultipleEntitiesImportPlugin> plugins = new ArrayList<>();
        for (IFormPlugin plugin : page.getPluginProxy().getPlugIns()) {
            if (plugin instanceof HRMultipleEntitiesImportPlugin) {
                plugins.add((HRMultipleEntitiesImportPlugin) plugin);
            }
        }
        for (HRMultipleEntitiesImportPlugin plugin : plugins) {
            plugin.wrapOriginalJson(rows, loggers, optionCode);
        }
        List<MultiEntityRowData> rowDataList = new ArrayList<>();
        Map<String, String> opNameMap = new LinkedHashMap<>();
        for (ImportBillData row : rows) {
            String entity = entityOf(row);
            opNameMap.putIfAbsent(entity, "save");
            if (!loggers.get(entity).getLogCache().containsKey(row.getStartIndex())) {
                rowDataList.add(new MultiEntityRowData(entity, optionCode, row.getStartIndex(),
                    toObject(entity, row.getData().getJSONObject("data").getJSONObject(entity))));
            }
        }
        for (HRMultipleEntitiesImportPlugin plugin : plugins) {
            plugin.customOpName(opNameMap);
            plugin.extendProcessRowData(loggers, optionCode, rowDataList);
        }
        for (MultiEntityRowData rowData : rowDataList) {
            if (loggers.get(rowData.getMainEntity()).getLogCache().containsKey(rowData.getRownum())) {
                plugins.forEach(plugin -> plugin.validateErrDataList.add(rowData));
            } else {
                SaveServiceHelper.save(new DynamicObject[] {rowData.getOpEntity()});
            }
        }
        for (HRMultipleEntitiesImportPlugin plugin : plugins) {
            plugin.getValidateErrDataList();
            plugin.getOpErrDataList();
        }
        return loggers;
    }

    private static String entityOf(ImportBillData row) {
        return row.getData().getJSONObject("data").keySet().iterator().next();
    }

    private static DynamicObject toObject(String entity, JSONObject json) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            Object value = field.getValue();
            DynamicProperty property = object.getDataEntityType().getProperty(field.getKey());
            if (value instanceof JSONObject && property instanceof BasedataProp) {
                Object number = ((JSONObject) value).get("number");
                DynamicObject found = BusinessDataServiceHelper.loadSingle(((BasedataProp) property).getBaseEntityId(),
                    "id", new QFilter[] {new QFilter("number", "=", number)});
                value = found == null ? null : found.getPkValue();
            } else if (value instanceof JSONObject) {
                LocaleString text = new LocaleString();
                ((JSONObject) value).forEach((lang, item) -> text.put(lang, String.valueOf(item)));
                value = text;
            }
            object.set(field.getKey(), value);
        }
        return object;
    }
}
