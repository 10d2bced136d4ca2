package kd.hr.hom.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导出 Excel 时的取值
 */
public class ExportExcelUtil {

    private ExportExcelUtil() {
    }

    /**
     * 把基础资料字段的名称放入导出行
     *
     * @param rowMap 导出行
     * @param dy 数据
     * @param fieldKey 基础资料字段标识
     * @param mapKey 导出列标识
     */
    public static void updateDynamicObjectNameToMap(Map<String, Object> rowMap, DynamicObject dy, String fieldKey,
            String mapKey) {
        // A null row or an unset reference gives an empty cell, so the column is always present in
        // the row.
        DynamicObject baseData = dy == null ? null : dy.getDynamicObject(fieldKey);
        rowMap.put(mapKey, baseData == null ? "" : baseData.getString("name"));
    }
}
