/*
 * Reads the selectable job levels and job grades from a position's level-grade result map and
 * returns them as a new list of DynamicObjects.
 */
package kd.hr.hom.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 岗位（hbpm）职级职等查询结果的读取。
 * 一个岗位或标准岗位的结果为 Map：joblevel 为可选职级，jobgrade 为可选职等（均为基础资料集合）。
 */
public class HbpmResultUtils {

    private static final String KEY_JOBLEVEL = "joblevel";

    private static final String KEY_JOBGRADE = "jobgrade";

    private HbpmResultUtils() {
    }

    /**
     * @return 可选职级，没有时为空列表
     */
    public static List<DynamicObject> getJobLevel(Map<String, Object> levelGradeMap) {
        return getDynamicObjects(levelGradeMap, KEY_JOBLEVEL);
    }

    /**
     * @return 可选职等，没有时为空列表
     */
    public static List<DynamicObject> getJobGrade(Map<String, Object> levelGradeMap) {
        return getDynamicObjects(levelGradeMap, KEY_JOBGRADE);
    }

    private static List<DynamicObject> getDynamicObjects(Map<String, Object> levelGradeMap, String key) {
        List<DynamicObject> result = new ArrayList<>();
        // A null map or a missing key yields an empty list, never null.
        Object value = levelGradeMap == null ? null : levelGradeMap.get(key);
        // Accepts a collection, keeping only its DynamicObject elements, or a DynamicObject array
        // copied element by element; any other value type gives an empty list.
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item instanceof DynamicObject) {
                    result.add((DynamicObject) item);
                }
            }
        } else if (value instanceof DynamicObject[]) {
            for (DynamicObject item : (DynamicObject[]) value) {
                result.add(item);
            }
        }
        return result;
    }
}
