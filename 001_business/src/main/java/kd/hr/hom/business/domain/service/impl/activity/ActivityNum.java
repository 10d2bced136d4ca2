/*
 * Holds two static lookup tables for activity handling: the pages where the current user must be
 * the handler, and, for each list, the task statuses it may process.
 */
package kd.hr.hom.business.domain.service.impl.activity;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hom.common.enums.ActivityStatusEnum;

/**
 * 活动处理页面：需校验处理人的页面，及各列表可处理的任务状态
 */
public class ActivityNum {

    /** 活动处理页面（当前用户须为处理人） */
    public static final Set<String> HANDLE_PAGE = new HashSet<>(Arrays.asList("hom_activehandle"));

    /** 列表 -> 可处理的任务状态 */
    public static final Map<String, List<String>> STATUS_MAP;

    static {
        // Only hom_activehandle is mapped, to NOSTART, TOASSIGN and PROCESSING; the map is wrapped
        // so callers cannot add entries.
        Map<String, List<String>> statusMap = new HashMap<>(4);
        statusMap.put("hom_activehandle", Arrays.asList(ActivityStatusEnum.NOSTART.getValue(),
            ActivityStatusEnum.TOASSIGN.getValue(), ActivityStatusEnum.PROCESSING.getValue()));
        STATUS_MAP = Collections.unmodifiableMap(statusMap);
    }
}
