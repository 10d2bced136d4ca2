/*
 * Helpers that treat loosely typed values uniformly: emptiness checks, conversion to long and
 * boolean, and reading or writing base-data references on DynamicObjects by id.
 * getLongValOfCustomParam is the core converter; id readers, reference emptiness checks and
 * setDynamicObjectId all go through it, so a missing reference, id 0 and unparsable text are all
 * treated as 0. It also builds new or copied history-version records keyed by boid, finds the
 * enclosing app home view, and turns entities into JSON for logs.
 */
package kd.hr.hom.common.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 入职对象工具：判空、取值转换、动态对象字段读写、历史版本实体的复制、页面定位与日志用的 JSON
 */
public class HOMObjectUtils {

    private static final Log LOGGER = LogFactory.getLog(HOMObjectUtils.class);

    /** 入职应用首页 */
    private static final String APP_HOME = "hom_apphome";

    private HOMObjectUtils() {
    }

    /**
     * 空：null、空白文本、空集合、空 Map、空数组
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // Whitespace-only text such as '  ' is empty.
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        // Any other object is non-empty, including 0, false and a DynamicObject whose id is 0;
        // isEmptyValue covers the last case.
        return false;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * 基础资料字段是否为空（未引用或引用 id 为 0）
     */
    public static boolean isEmptyWithDynamicObjectField(DynamicObject dy, String fieldKey) {
        return dy == null || getDynamicObjectFieldId(dy, fieldKey) == 0L;
    }

    /**
     * 基础资料值是否为空：null、id 为 0 的引用或数值 0
     */
    public static boolean isEmptyWithDynamicObjectField(Object value) {
        // Text such as '' or 'abc' converts to 0 here and so also counts as empty.
        return getLongValOfCustomParam(value) == 0L;
    }

    /**
     * 转为 long：数值、数字文本、基础资料（取主键）；空或无法转换时为 0
     */
    public static Long getLongValOfCustomParam(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            // Fractional numbers are truncated, e.g. 12.9 gives 12.
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            // A base-data object is reduced to its primary key and converted again, so a Long key
            // and a numeric String key both work.
            return getLongValOfCustomParam(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        try {
            // Trimmed text is parsed, e.g. ' 123 ' gives 123; '12.5' fails, is logged and gives 0.
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            LOGGER.warn("not a long value: " + text);
            return 0L;
        }
    }

    /**
     * 转为 boolean：Boolean、"true"/"1"、非 0 数值为真
     */
    public static boolean getBooleanValOfObject(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // intValue truncates, so 0.5 gives false.
            return ((Number) value).intValue() != 0;
        }
        // Text is trimmed; 'TRUE' and ' 1 ' are true, while 'yes' and '01' are false.
        return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
    }

    /**
     * 文本是否为整数
     */
    public static boolean checkIfInteger(String value) {
        // Accepts an optional sign and any number of digits, e.g. '+007' or '-12', with no range
        // check.
        return value != null && value.trim().matches("[-+]?\\d+");
    }

    /**
     * 基础资料字段引用的 id，未引用时为 0
     */
    public static Long getDynamicObjectFieldId(DynamicObject dy, String fieldKey) {
        if (dy == null) {
            return 0L;
        }
        return getLongValOfCustomParam(dy.get(fieldKey));
    }

    /**
     * 按 id 设置基础资料字段；id 为空或 0 时清空
     */
    public static void setDynamicObjectId(DynamicObject dy, String fieldKey, Object id) {
        long idValue = getLongValOfCustomParam(id);
        // Null, 0 and unparsable ids all clear the field.
        if (idValue == 0L) {
            dy.set(fieldKey, null);
            return;
        }
        IDataEntityProperty property = dy.getDataEntityType().getProperties().get(fieldKey);
        // A base-data field receives the referenced object loaded from cache by its base entity
        // id; any other field gets the raw long.
        if (property instanceof BasedataProp) {
            dy.set(fieldKey, BusinessDataServiceHelper.loadSingleFromCache(idValue,
                ((BasedataProp) property).getBaseEntityId()));
        } else {
            dy.set(fieldKey, idValue);
        }
    }

    /**
     * 值不为空时写入字段
     */
    public static void setDesDyValueIfNotEmpty(DynamicObject des, String fieldKey, Object value) {
        // Blank text and empty collections are skipped, but 0 and false are still written.
        if (isNotEmpty(value)) {
            des.set(fieldKey, value);
        }
    }

    /**
     * 字段当前为空时写入值
     */
    public static void setFieldValueIfEmpty(DynamicObject dy, String fieldKey, Object value) {
        // Emptiness follows isEmptyValue, so a reference with id 0 is overwritten too.
        if (isEmptyValue(dy.get(fieldKey))) {
            dy.set(fieldKey, value);
        }
    }

    /**
     * 页面上有该字段且当前为空时写入值
     */
    public static void setFieldValueIfEmpty(IDataModel model, String fieldKey, Object value) {
        // Skips fields the model does not define instead of setting an unknown key.
        if (model.getProperty(fieldKey) == null) {
            return;
        }
        if (isEmptyValue(model.getValue(fieldKey))) {
            model.setValue(fieldKey, value);
        }
    }

    /**
     * 历史版本实体数据的业务id（boid），没有时取主键
     */
    public static Long getBoid(DynamicObject dy) {
        if (dy == null) {
            return 0L;
        }
        // Entities without a boid property, or with boid 0, fall back to the primary key.
        long boid = dy.containsProperty("boid") ? dy.getLong("boid") : 0L;
        return boid != 0L ? boid : getLongValOfCustomParam(dy.getPkValue());
    }

    /**
     * 复制一条候选人历史版本数据，作为同一业务数据的新版本（不带原版本 id）
     *
     * @param entityNumber 实体标识
     * @param source 原版本
     */
    public static DynamicObject copyHcfHisDynamicObject(String entityNumber, DynamicObject source) {
        DynamicObject target = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityNumber));
        HRDynamicObjectUtils.copy(source, target);
        // After all values are copied, boid is pinned to the source's business id and id is reset
        // to 0, so the copy shares the business id but not the source's primary key.
        target.set("boid", getBoid(source));
        target.set("id", 0L);
        return target;
    }

    /**
     * 新建一条候选人历史版本数据
     *
     * @param entityNumber 实体标识
     * @param candidateId 候选人id
     */
    public static DynamicObject newHcfHisDynamicObject(String entityNumber, Long candidateId) {
        DynamicObject target = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityNumber));
        // Only the candidate reference is set, by raw id; all other fields keep their defaults.
        target.set("candidate", candidateId);
        return target;
    }

    /**
     * 当前页面所在的入职应用首页，不在应用首页下时为空
     */
    public static IFormView getCurrAppHomeView(IFormView view) {
        IFormView current = view;
        // Walks up parent views starting from the given view, which may itself be the app home;
        // reaching the root without a match gives null.
        while (current != null) {
            if (APP_HOME.equals(current.getEntityId())) {
                return current;
            }
            current = current.getParentView();
        }
        return null;
    }

    /**
     * 同一应用页下同一单据只打开一个页签的页面id
     *
     * @param formId 表单标识
     * @param billId 单据id
     * @param rootPageId 应用根页面id
     */
    public static String getUniquePageId(String formId, Object billId, String rootPageId) {
        // Plain concatenation, e.g. root 'r1', form 'f' and bill 100 give 'r1_f_100'; a null bill
        // id prints as 'null'.
        return rootPageId + "_" + formId + "_" + billId;
    }

    /**
     * 日志用的 JSON 文本；动态对象输出其属性值
     */
    public static String toJSONString(Object obj) {
        try {
            return JSON.toJSONString(toJsonValue(obj));
        } catch (RuntimeException e) {
            // Any runtime failure while converting or serializing falls back to String.valueOf of
            // the object.
            return String.valueOf(obj);
        }
    }

    private static Object toJsonValue(Object obj) {
        // Recurses into collections and map values so that nested DynamicObjects become property
        // maps; arrays and map keys are left as they are.
        if (obj instanceof DynamicObject) {
            return HRDynamicObjectUtils.convertDynamicObjectToMap((DynamicObject) obj);
        }
        if (obj instanceof Collection) {
            List<Object> list = new ArrayList<>(((Collection<?>) obj).size());
            for (Object item : (Collection<?>) obj) {
                list.add(toJsonValue(item));
            }
            return list;
        }
        if (obj instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                map.put(entry.getKey(), toJsonValue(entry.getValue()));
            }
            return map;
        }
        return obj;
    }

    private static boolean isEmptyValue(Object value) {
        // Unlike isEmpty, a DynamicObject counts as empty when its primary key converts to 0.
        if (value instanceof DynamicObject) {
            return getLongValOfCustomParam(((DynamicObject) value).getPkValue()) == 0L;
        }
        return isEmpty(value);
    }
}
