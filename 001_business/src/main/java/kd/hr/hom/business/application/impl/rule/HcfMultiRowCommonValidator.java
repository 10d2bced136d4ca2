/*
 * Runs shared checks over the rows of one imported candidate sheet and lets subclasses add their
 * own per-row rules through validateRow. The sheet's entity code is mapped to its data entity, and
 * that entity selects the date-range pair and the fields that form a uniqueness key. For each row
 * the code requires a candidate, checks the date order and calls validateRow. It then looks for
 * the same key earlier in the import and among the candidate's stored rows. Stored rows are
 * fetched per candidate and kept in a map for the length of the call.
 */
package kd.hr.hom.business.application.impl.rule;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.imp.MultiEntityRowData;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.rule.IMultiImportValidatorService;
import kd.hr.hom.common.constant.MultiEntityImportConstants;

/**
 * 多实体导入：候选人多行信息（hcf_*）的通用校验：候选人、起止日期、重复数据
 */
public class HcfMultiRowCommonValidator implements IMultiImportValidatorService {

    private static final Log LOGGER = LogFactory.getLog(HcfMultiRowCommonValidator.class);

    /**
     * 导入用的扩展实体名后缀，去掉后缀即为候选人信息实体
     */
    private static final String EXT_ENTITY_SUFFIX = "_ext";

    /**
     * 各实体判断重复数据的字段
     */
    private static final Map<String, List<String>> UNIQUE_FIELDS = ImmutableMap.<String, List<String>>builder()
        .put("hcf_caneduexp",
            ImmutableList.of("admissiondate", "gradutiondate", "graduateschool", "schoolrecord", "educationid", "major"))
        .put("hcf_canlgability", ImmutableList.of("language", "certificate"))
        .put("hcf_canbankcard", ImmutableList.of("account"))
        .put("hcf_rsmpatinv", MultiEntityImportConstants.UNIQUE_FIELD_RSMPATINV)
        .build();

    /**
     * 各实体的开始、结束日期字段
     */
    private static final Map<String, String[]> DATE_RANGE_FIELDS = ImmutableMap.<String, String[]>builder()
        .put("hcf_caneduexp", new String[]{"admissiondate", "gradutiondate"})
        .put("hcf_canprework", new String[]{"startdate", "enddate"})
        .put("hcf_rsmpatinv", new String[]{"ptstartdate", "ptendingdate"})
        .build();

    @Override
    public void validate(String optionCode, List<MultiEntityRowData> rowDataList, ImportLogger importLogger) {
        if (rowDataList == null || rowDataList.isEmpty()) {
            return;
        }
        // The first row's main entity is used as the entity for every row, so the list is expected
        // to hold the rows of a single sheet.
        String sheetEntity = rowDataList.get(0).getMainEntity();
        String entityName = getDataEntityName(sheetEntity);
        List<String> uniqueFields = UNIQUE_FIELDS.get(entityName);
        String[] dateRangeFields = DATE_RANGE_FIELDS.get(entityName);
        // 候选人 -> (唯一键 -> 首次出现的行号)
        Map<Long, Map<String, Integer>> importedKeys = new HashMap<>(rowDataList.size());
        // Maps candidate id to that candidate's stored rows, so a non-null lookup result is reused
        // by the candidate's later rows.
        Map<Long, DynamicObjectCollection> existedRowsCache = new HashMap<>(rowDataList.size());
        for (MultiEntityRowData rowData : rowDataList) {
            DynamicObject rowEntity = rowData.getOpEntity();
            int rowNum = rowData.getRownum();
            DynamicObject candidate = rowEntity.getDynamicObject("candidate");
            // A row without a candidate gets only this message; the date, row-specific and
            // duplicate checks are all skipped for it.
            if (candidate == null) {
                importLogger.log(rowNum, ResManager.loadKDString("找不到对应的候选人", "HcfMultiRowCommonValidator_0",
                    "hr-hom-business", new Object[0]));
                continue;
            }
            if (dateRangeFields != null) {
                validateDateRange(rowEntity, dateRangeFields, rowNum, importLogger);
            }
            // validateRow runs before the key is built, so any value a subclass rewrites, such as
            // the cleaned bank account, is the value that gets compared.
            validateRow(optionCode, rowData, importLogger);
            if (uniqueFields == null) {
                continue;
            }
            long candidateId = candidate.getLong("id");
            // Keys are kept per candidate, so two candidates may import identical rows without a
            // conflict.
            String uniqueKey = getUniqueKey(rowEntity, uniqueFields);
            Map<String, Integer> candidateKeys = importedKeys.computeIfAbsent(candidateId, key -> new HashMap<>());
            // putIfAbsent keeps the first row number. For example, if rows 4 and 9 of one
            // candidate both have key "1001|2002|", row 4 is stored and row 9 is logged as a
            // repeat of row 4.
            Integer firstRow = candidateKeys.putIfAbsent(uniqueKey, rowNum);
            if (firstRow != null) {
                importLogger.log(rowNum, String.format(ResManager.loadKDString("与第%s行的数据重复",
                    "HcfMultiRowCommonValidator_1", "hr-hom-business", new Object[0]), firstRow));
                // A row already reported as a duplicate within the file is not also compared with
                // stored data.
                continue;
            }
            DynamicObjectCollection existedRows = existedRowsCache.computeIfAbsent(candidateId,
                key -> IHomToHcfAppService.getInstance().getHisMultiRowEntity(key, entityName));
            // The message names the sheet by its form caption and falls back to the entity code.
            if (isExisted(rowEntity, uniqueKey, uniqueFields, existedRows)) {
                importLogger.log(rowNum, String.format(ResManager.loadKDString("%s已存在相同的数据，请勿重复添加",
                    "HcfMultiRowCommonValidator_2", "hr-hom-business", new Object[0]), getEntityName(sheetEntity)));
            }
        }
    }

    /**
     * 单行数据的实体专属校验，子类按需覆盖
     */
    protected void validateRow(String optionCode, MultiEntityRowData rowData, ImportLogger importLogger) {
    }

    /**
     * 由字段值拼成的唯一键，用来判断数据是否重复
     *
     * @param dataInfo 数据
     * @param uniqueFields 判断重复的字段
     */
    public String getUniqueKey(DynamicObject dataInfo, List<String> uniqueFields) {
        StringBuilder uniqueKey = new StringBuilder();
        for (String field : uniqueFields) {
            Object value = dataInfo.get(field);
            // References are compared by id, multilingual text by its current-locale value and
            // dates by epoch milliseconds. This way an imported row and a stored row with the same
            // values produce the same key.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).get("id");
            } else if (value instanceof ILocaleString) {
                value = ((ILocaleString) value).getLocaleValue();
            } else if (value instanceof Date) {
                value = ((Date) value).getTime();
            }
            // A null becomes an empty part, and every part ends with '|'. For example, language id
            // 1001 with no certificate gives "1001||", and an empty field list gives "".
            uniqueKey.append(value == null ? "" : value.toString().trim()).append('|');
        }
        return uniqueKey.toString();
    }

    /**
     * @param entityName 实体编码（sheet页）
     * @return 实体名称，取不到时为实体编码
     */
    public static String getEntityName(String entityName) {
        // A runtime failure while reading form metadata is logged and the code is returned
        // instead, so a failed lookup does not stop the validation.
        try {
            String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
            if (HRStringUtils.isNotEmpty(caption)) {
                return caption;
            }
        } catch (RuntimeException exception) {
            LOGGER.error("getEntityName fail, entityName:" + entityName, exception);
        }
        return entityName;
    }

    /**
     * 导入用的扩展实体对应的候选人信息实体
     */
    protected String getDataEntityName(String sheetEntity) {
        // For example, "hcf_caneduexp_ext" yields "hcf_caneduexp". A null code or a code without
        // the suffix is returned unchanged.
        if (sheetEntity != null && sheetEntity.endsWith(EXT_ENTITY_SUFFIX)) {
            return sheetEntity.substring(0, sheetEntity.length() - EXT_ENTITY_SUFFIX.length());
        }
        return sheetEntity;
    }

    private void validateDateRange(DynamicObject rowEntity, String[] dateRangeFields, int rowNum,
        ImportLogger importLogger) {
        Date startDate = rowEntity.getDate(dateRangeFields[0]);
        Date endDate = rowEntity.getDate(dateRangeFields[1]);
        // The check runs only when both dates are set. The start must be strictly earlier than the
        // end, so equal dates are also logged.
        if (startDate != null && endDate != null && !startDate.before(endDate)) {
            importLogger.log(rowNum, ResManager.loadKDString("结束日期应晚于开始日期", "HcfMultiRowCommonValidator_3",
                "hr-hom-business", new Object[0]));
        }
    }

    private boolean isExisted(DynamicObject rowEntity, String uniqueKey, List<String> uniqueFields,
        DynamicObjectCollection existedRows) {
        // A null history for the candidate counts as having no stored rows.
        if (existedRows == null) {
            return false;
        }
        // An id of 0 marks a new row, which is compared with every stored row.
        long rowId = rowEntity.getLong("id");
        for (DynamicObject existedRow : existedRows) {
            // 更新导入时不与自身比较
            if (rowId != 0L && (rowId == existedRow.getLong("id") || rowId == existedRow.getLong("boid"))) {
                continue;
            }
            // Keys for stored rows are built with the same fields and the same conversion, so
            // equal keys mean equal values in every unique field.
            if (uniqueKey.equals(getUniqueKey(existedRow, uniqueFields))) {
                return true;
            }
        }
        return false;
    }
}
