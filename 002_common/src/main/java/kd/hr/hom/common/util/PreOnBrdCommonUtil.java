/*
 * Builds the inputs and messages used when pre-onboarding bills are checked. genOnBrdCheckList
 * turns bills into maps for a duplicate check against person files. getPersonRepeatMsg and
 * getRepeatErrorMessage turn duplicate findings into row-numbered text. getMustInputErrorMessage
 * reports missing required and probation fields. All user-facing text is loaded through
 * ResManager.loadKDString with the APP key and a resource id for each message, and status labels
 * are coloured through STATUS_STYLE.
 */
package kd.hr.hom.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import com.google.common.collect.ImmutableMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hom.common.enums.LabelStyleEnum;
import kd.hr.hom.common.enums.PreOnBrdBillStatusEnum;

/**
 * 预入职单的校验提示与显示
 */
public class PreOnBrdCommonUtil {

    /**
     * Resource project passed to every ResManager.loadKDString call in this class.
     */
    private static final String APP = "hr-hom-common";

    /** 生成入职单前必须填写的字段 */
    private static final String[] MUST_INPUT_FIELDS = {"name", "certificatetype", "certificatenumber", "phone",
        "aadminorg", "effectdate"};

    /** 单据状态的标签样式 */
    private static final Map<String, LabelStyleEnum> STATUS_STYLE = ImmutableMap.<String, LabelStyleEnum>builder()
        .put(PreOnBrdBillStatusEnum.TEMPSTORAGE.getCode(), LabelStyleEnum.BLUE)
        .put(PreOnBrdBillStatusEnum.ALREADYSUBMIT.getCode(), LabelStyleEnum.BLUE)
        .put(PreOnBrdBillStatusEnum.AUDITED.getCode(), LabelStyleEnum.GREEN)
        .put(PreOnBrdBillStatusEnum.APPROVING.getCode(), LabelStyleEnum.ORANGE)
        .put(PreOnBrdBillStatusEnum.REJECTED.getCode(), LabelStyleEnum.RED)
        .put(PreOnBrdBillStatusEnum.ABANDON.getCode(), LabelStyleEnum.GRAY)
        .put(PreOnBrdBillStatusEnum.WAITRESUBMIT.getCode(), LabelStyleEnum.RED)
        .build();

    private PreOnBrdCommonUtil() {
    }

    /**
     * 人员档案重复校验的入参：每张入职单一条，含工号、姓名、联系电话、证件、邮箱（按校验字段取值）与预入职主键 prepkid
     *
     * @param onbrdBills 入职单
     * @param fieldNameSet 校验的入职单字段
     */
    public static List<Map<String, Object>> genOnBrdCheckList(List<DynamicObject> onbrdBills, Set<String> fieldNameSet) {
        List<Map<String, Object>> checkList = new ArrayList<>(onbrdBills.size());
        for (DynamicObject bill : onbrdBills) {
            Map<String, Object> checkMap = new HashMap<>(8);
            // Fields outside fieldNameSet are sent as '', so every map carries the same seven
            // keys: number, name, phone, cardno, cardtype, email and prepkid.
            checkMap.put("number", fieldNameSet.contains("employeeno") ? bill.getString("employeeno") : "");
            checkMap.put("name", fieldNameSet.contains("name") ? bill.getString("name") : "");
            checkMap.put("phone", fieldNameSet.contains("phone") ? bill.getString("phone") : "");
            String certificateNumber = bill.getString("certificatenumber");
            // Certificate number and type go together: both are set only when certificatenumber is
            // checked and non-blank; otherwise they are '' and 0L.
            if (fieldNameSet.contains("certificatenumber") && !HOMObjectUtils.isEmpty(certificateNumber)) {
                checkMap.put("cardno", certificateNumber);
                checkMap.put("cardtype", HOMObjectUtils.getDynamicObjectFieldId(bill, "certificatetype"));
            } else {
                checkMap.put("cardno", "");
                checkMap.put("cardtype", 0L);
            }
            checkMap.put("email", fieldNameSet.contains("peremail") ? bill.getString("peremail") : "");
            // The bill id as text, e.g. 100 gives '100', the same form used as the key when
            // getRepeatErrorMessage reads checkResultMap.
            checkMap.put("prepkid", String.valueOf(bill.getLong("id")));
            checkList.add(checkMap);
        }
        return checkList;
    }

    /**
     * 追加一名已存在人员的重复提示：重复的字段与其工号
     *
     * @param msgBuilder 提示
     * @param repeatList 同一人员（repeatnumber 相同）的重复项，repeatkey 为重复的字段
     */
    public static StringBuilder getPersonRepeatMsg(StringBuilder msgBuilder, List<Map<String, String>> repeatList) {
        // With nothing to report, the builder is returned unchanged.
        if (repeatList == null || repeatList.isEmpty()) {
            return msgBuilder;
        }
        // The linked set drops repeated field names but keeps their first-seen order, e.g. keys
        // phone, phone, cardno give two names.
        Set<String> fieldNames = new LinkedHashSet<>();
        for (Map<String, String> repeat : repeatList) {
            fieldNames.add(getPersonFieldName(repeat.get("repeatkey")));
        }
        String attrNames = String.join("、", fieldNames);
        // The employee number is read from the first entry only, since the list is expected to
        // hold one person.
        msgBuilder.append(String.format(ResManager.loadKDString("%1$s与人员档案中的人员（工号：%2$s）重复；",
            "PreOnBrdCommonUtil_0", APP, new Object[0]), attrNames, repeatList.get(0).get("repeatnumber")));
        return msgBuilder;
    }

    /**
     * 按主键去重
     */
    public static Set<DynamicObject> getDistinctDynamicObject(Set<DynamicObject> dynamicObjects) {
        Map<Object, DynamicObject> distinctMap = new LinkedHashMap<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Keeps the first object seen for each primary key, in the iteration order of the
            // input set.
            distinctMap.putIfAbsent(dynamicObject.getPkValue(), dynamicObject);
        }
        return new LinkedHashSet<>(distinctMap.values());
    }

    /**
     * 重复的字段名称，如“证件号码、联系电话”
     */
    public static String getMergeAttrName(boolean certificateRepeat, boolean phoneRepeat, boolean emailRepeat) {
        // Names are always joined in certificate, phone, email order; all false gives ''.
        StringJoiner joiner = new StringJoiner("、");
        if (certificateRepeat) {
            joiner.add(ResManager.loadKDString("证件号码", "PreOnBrdCommonUtil_1", APP, new Object[0]));
        }
        if (phoneRepeat) {
            joiner.add(ResManager.loadKDString("联系电话", "PreOnBrdCommonUtil_2", APP, new Object[0]));
        }
        if (emailRepeat) {
            joiner.add(ResManager.loadKDString("个人邮箱", "PreOnBrdCommonUtil_3", APP, new Object[0]));
        }
        return joiner.toString();
    }

    /**
     * 各行与在途入职单、人员档案重复的提示
     *
     * @param repeatBills 与本次数据有相同证件号码、联系电话或个人邮箱的在途入职单
     * @param onBrdList 本次生成的入职单
     * @param checkResultMap 人员档案重复提示，键为入职单id
     * @return 提示，没有重复时为空串
     */
    public static String getRepeatErrorMessage(Set<DynamicObject> repeatBills, List<DynamicObject> onBrdList,
            Map<String, String> checkResultMap) {
        StringBuilder errMsg = new StringBuilder();
        // Rows are numbered by list position plus one, so index 0 is reported as row 1.
        for (int i = 0; i < onBrdList.size(); i++) {
            DynamicObject onBrd = onBrdList.get(i);
            StringJoiner rowMsg = new StringJoiner("；");
            if (repeatBills != null) {
                for (DynamicObject repeatBill : repeatBills) {
                    // Skips the bill itself, so a bill present in both collections is not reported
                    // as its own duplicate.
                    if (repeatBill.getLong("id") == onBrd.getLong("id")) {
                        continue;
                    }
                    // A certificate match needs the same number and the same certificate type id;
                    // sameValue never matches on blank values, so two empty phones do not count as
                    // a repeat.
                    boolean certificateRepeat = sameValue(onBrd, repeatBill, "certificatenumber")
                        && HOMObjectUtils.getDynamicObjectFieldId(onBrd, "certificatetype")
                        .equals(HOMObjectUtils.getDynamicObjectFieldId(repeatBill, "certificatetype"));
                    boolean phoneRepeat = sameValue(onBrd, repeatBill, "phone");
                    boolean emailRepeat = sameValue(onBrd, repeatBill, "peremail");
                    // One message per conflicting in-progress bill, naming every field it shares
                    // with this row together with its bill number.
                    if (certificateRepeat || phoneRepeat || emailRepeat) {
                        rowMsg.add(String.format(ResManager.loadKDString("%1$s与在途入职单“%2$s”的候选人重复",
                            "PreOnBrdCommonUtil_4", APP, new Object[0]),
                            getMergeAttrName(certificateRepeat, phoneRepeat, emailRepeat),
                            repeatBill.getString("billno")));
                    }
                }
            }
            // Person-file findings are looked up by the bill id as text; a null map adds none.
            String personMsg = checkResultMap == null ? null : checkResultMap.get(String.valueOf(onBrd.getLong("id")));
            if (!HOMObjectUtils.isEmpty(personMsg)) {
                rowMsg.add(personMsg);
            }
            // A row is added only if it has at least one message, and each row ends with a
            // newline.
            if (rowMsg.length() > 0) {
                errMsg.append(String.format(ResManager.loadKDString("第%1$s行：%2$s", "PreOnBrdCommonUtil_5", APP,
                    new Object[0]), i + 1, rowMsg)).append('\n');
            }
        }
        return errMsg.toString();
    }

    /**
     * 各行必填字段未填写、以及试用期信息不全的提示
     *
     * @return 提示，都已填写时为空串
     */
    public static String getMustInputErrorMessage(List<DynamicObject> onBrdList) {
        StringBuilder errMsg = new StringBuilder();
        for (int i = 0; i < onBrdList.size(); i++) {
            DynamicObject onBrd = onBrdList.get(i);
            StringJoiner emptyFields = new StringJoiner("、");
            for (String field : MUST_INPUT_FIELDS) {
                // Collects the display names of every empty required field, in MUST_INPUT_FIELDS
                // order.
                if (isEmptyField(onBrd, field)) {
                    emptyFields.add(getCnNameByFieldNameForImport(field));
                }
            }
            List<String> rowMsgs = new ArrayList<>(2);
            if (emptyFields.length() > 0) {
                rowMsgs.add(String.format(ResManager.loadKDString("必录字段“%s”无数据", "PreOnBrdCommonUtil_6", APP,
                    new Object[0]), emptyFields));
            }
            // Probation needs both a positive probationtime and a non-blank perprobationtime; if
            // either is missing, the probation message is added.
            if (onBrd.getBoolean("isprobation")
                && (onBrd.getInt("probationtime") <= 0 || HOMObjectUtils.isEmpty(onBrd.getString("perprobationtime")))) {
                DynamicObject status = onBrd.getDynamicObject("laborrelstatus");
                // An unset labor relation status is shown as an empty name.
                rowMsgs.add(getLineMustInputErrMsgForProbation(status == null ? "" : status.getString("name")));
            }
            if (!rowMsgs.isEmpty()) {
                // The required-field and probation messages of one row are joined by '；' after the
                // row number.
                errMsg.append(String.format(ResManager.loadKDString("第%1$s行：%2$s", "PreOnBrdCommonUtil_5", APP,
                    new Object[0]), i + 1, String.join("；", rowMsgs))).append('\n');
            }
        }
        return errMsg.toString();
    }

    /**
     * 试用期信息不全的提示
     *
     * @param labrelstatusName 用工状态名称
     */
    public static String getLineMustInputErrMsgForProbation(String labrelstatusName) {
        return String.format(ResManager.loadKDString("用工状态为“%s”且在试用期时，试用期和试用期单位必填。",
            "PreOnBrdCommonUtil_7", APP, new Object[0]), labrelstatusName);
    }

    /**
     * 导入模板中字段的中文名称，未知字段返回字段标识
     */
    public static String getCnNameByFieldNameForImport(String fieldName) {
        // phone and phonecode share one caption; any field not listed returns its own key.
        switch (fieldName) {
            case "name":
                return ResManager.loadKDString("姓名", "PreOnBrdCommonUtil_8", APP, new Object[0]);
            case "certificatetype":
                return ResManager.loadKDString("证件类型", "PreOnBrdCommonUtil_9", APP, new Object[0]);
            case "certificatenumber":
                return ResManager.loadKDString("证件号码", "PreOnBrdCommonUtil_1", APP, new Object[0]);
            case "phone":
            case "phonecode":
                return ResManager.loadKDString("手机号码", "PreOnBrdCommonUtil_10", APP, new Object[0]);
            case "locationcode":
                return ResManager.loadKDString("国家/地区代码", "PreOnBrdCommonUtil_11", APP, new Object[0]);
            case "peremail":
                return ResManager.loadKDString("个人邮箱", "PreOnBrdCommonUtil_3", APP, new Object[0]);
            case "aadminorg":
                return ResManager.loadKDString("行政组织", "PreOnBrdCommonUtil_12", APP, new Object[0]);
            case "effectdate":
                return ResManager.loadKDString("生效日期", "PreOnBrdCommonUtil_13", APP, new Object[0]);
            default:
                return fieldName;
        }
    }

    /**
     * 单据状态标签：显示状态名称，按状态着色
     *
     * @param labelKey 标签标识
     * @param billStatus 单据状态
     */
    public static LabelAp setAuditStatusLabelWithColorful(String labelKey, String billStatus) {
        // A status missing from STATUS_STYLE is passed on with a null style.
        return CreateLabelApUtils.buildLabelAp(labelKey, STATUS_STYLE.get(billStatus),
            PreOnBrdBillStatusEnum.getName(billStatus));
    }

    private static String getPersonFieldName(String repeatKey) {
        if ("phone".equals(repeatKey)) {
            return ResManager.loadKDString("联系电话", "PreOnBrdCommonUtil_2", APP, new Object[0]);
        }
        if ("number".equals(repeatKey)) {
            return ResManager.loadKDString("工号", "PreOnBrdCommonUtil_14", APP, new Object[0]);
        }
        if ("email".equals(repeatKey)) {
            return ResManager.loadKDString("个人邮箱", "PreOnBrdCommonUtil_3", APP, new Object[0]);
        }
        if ("cardno".equals(repeatKey)) {
            return ResManager.loadKDString("证件号码", "PreOnBrdCommonUtil_1", APP, new Object[0]);
        }
        // Unknown keys are shown as they are; a null key becomes 'null'.
        return String.valueOf(repeatKey);
    }

    private static boolean sameValue(DynamicObject one, DynamicObject other, String field) {
        String value = one.getString(field);
        // Only equal non-blank text matches; the first value decides blankness, and the other
        // value must equal it exactly.
        return !HOMObjectUtils.isEmpty(value) && Objects.equals(value, other.getString(field));
    }

    private static boolean isEmptyField(DynamicObject dy, String field) {
        Object value = dy.get(field);
        // References and numbers count as empty when their id or value is 0, e.g. aadminorg with
        // id 0 is reported as missing.
        if (value instanceof DynamicObject || value instanceof Number) {
            return HOMObjectUtils.isEmptyWithDynamicObjectField(value);
        }
        if (value instanceof Date) {
            // Any date value counts as filled, so effectdate is reported empty only when it is
            // null.
            return false;
        }
        return HOMObjectUtils.isEmpty(value);
    }
}
