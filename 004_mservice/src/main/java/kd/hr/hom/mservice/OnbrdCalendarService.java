/*
 * Builds the onboarding calendar for people still waiting to join within a date range. getDataMap
 * checks view permission, queries onboarding records by effect date, waiting status, data and
 * operation permission filters and optional hrbuids or adminorgids from params, then groups them
 * by day. getCalendarData turns each day's group into a single calendar entry. That entry carries
 * a headcount title, a per-organization breakdown from getDescription and a link from getUrl. With
 * no permission or no matching rows, the result is an empty map.
 */
package kd.hr.hom.mservice;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hom.api.IOnbrdCalendarService;
import kd.hr.hom.business.application.impl.onbrd.OnbrdWorkTableServiceImpl;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdWorkTableService;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.util.DateUtils;

/**
 * 待入职名单日历日程任务
 */
public class OnbrdCalendarService implements IOnbrdCalendarService {
    private static final Log LOGGER = LogFactory.getLog(OnbrdCalendarService.class);
    private static final IOnbrdWorkTableService WORK_TABLE_SERVICE = new OnbrdWorkTableServiceImpl();

    @Override
    public Map<String, List<Map<String, String>>> getCalendarData(Date rangeStart, Date rangeEnd,
                                                                  Map<String, Object> params) {
        LOGGER.info("OnbrdCalendarService_getCalendarData_params:{1}", params);
        Map<String, List<Map<String, String>>> resultMap = new HashMap<>();
        // Keys are day strings in yyyy-MM-dd form, so the result map uses the same keys.
        Map<String, List<DynamicObject>> dataMap = getDataMap(rangeStart, rangeEnd, params);
        if(dataMap == null || dataMap.isEmpty()){
            return resultMap;
        }
        dataMap.forEach((key, value) -> {
            Map<String, String> map = new HashMap<>();
            // xxx人
            String msg = ResManager.loadKDString("{0}人入职", "OnbrdCalendarService_0", "hr-hom-mservice", new Object[0]);
            // The title carries the day's record count, e.g. three records produce "3人入职".
            map.put("name", MessageFormat.format(msg, value.size()));
            map.put("description", getDescription(value));
            map.put("startTime", "-1");
            map.put("addressOrLink", getUrl(key, params));
            map.put("endTime", "-1");
            List<Map<String, String>> list = new ArrayList<>();
            // Every day key maps to a list holding exactly one entry.
            list.add(map);
            resultMap.put(key, list);
        });
        return resultMap;
    }

    private Map<String, List<DynamicObject>> getDataMap(Date rangeStart, Date rangeEnd, Map<String, Object> params) {
        //存在资源查看权限
        if(!IOnbrdCommonAppService.getInstance().checkPermissionByNum("hom_personwaitonbrd", "QXX0001")){
            // Without the view permission the caller gets an empty map and so returns no calendar
            // data.
            return new HashMap<>(0);
        }
        QFilter qFilter = new QFilter("effectdate", ">=", rangeStart);
        // Both range ends are inclusive.
        qFilter = qFilter.and(new QFilter("effectdate", "<=", rangeEnd));
        qFilter = qFilter.and(new QFilter("enrollstatus", "=", OnbrdStatusEnum.WAIT_ONBRD.toString()));
        // 业务数据范围权限
        qFilter = qFilter.and(ServiceFactory.getService(IOnbrdWorkTableService.class).getDataPermissionFilter());
        // PC与移动端的操作权限
        QFilter perFilter = WORK_TABLE_SERVICE.getPermQFilter("hom_personwaitonbrd", "QXX0001");
        // The operation permission filter is added only when one is returned, otherwise the query
        // is not narrowed by it.
        if(!HRObjectUtils.isEmpty(perFilter)){
            qFilter = qFilter.and(perFilter);
        }
        // 移动端穿透传参
        if(params != null){
            List<Long> hrbuids = params.get("hrbuids") == null ? null : (List<Long>) params.get("hrbuids");
            List<Long> adminorgids = params.get("adminorgids") == null ? null : (List<Long>) params.get("adminorgids");
            // A missing key leaves that dimension unrestricted; a present list, even empty, is
            // applied as an in filter.
            if(hrbuids != null){
                qFilter = qFilter.and(new QFilter("hrbu", "in", hrbuids));
            }
            if(adminorgids != null){
                qFilter = qFilter.and(new QFilter("aadminorg", "in", adminorgids));
            }
        }
        // Only the effect date and the admin org name are loaded, the two fields used for grouping
        // and the description.
        DynamicObject[] dynamicObjects = HomCommonRepository.queryDynamicObjects("hom_onbrdpersonbilltpl", "effectdate,aadminorg.name", new QFilter[]{qFilter});
        LOGGER.info("OnbrdCalendarService_getDataMap_datasize:{}", dynamicObjects == null ? 0 : dynamicObjects.length);
        if(dynamicObjects == null || dynamicObjects.length == 0){
            return new HashMap<>();
        }
        Map<String, List<DynamicObject>> resultMap = new HashMap<>();
        Arrays.stream(dynamicObjects).forEach(dy -> {
            Date date = dy.getDate("effectdate");
            String dateStr = DateUtils.getDateString("yyyy-MM-dd", date);
            // Records sharing a formatted day are collected into one list in query order.
            List<DynamicObject> list = resultMap.get(dateStr);
            if(list == null){
                list = new ArrayList<>();
                resultMap.put(dateStr, list);
            }
            list.add(dy);
        });
        return resultMap;
    }

    /**
     * 跳转链接：跳转到到待入职名单
     */
    private String getUrl(String dateStr, Map<String, Object> params){
        // The link points to the waiting-onboard list page and carries the day and the same
        // hrbuids and adminorgids filters that narrowed the query.
        String contentUrl = UrlService.getDomainContextUrl();
        Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put("effectdate", dateStr);
        parameterMap.put("type", "9");
        // 待入职名单
        parameterMap.put("formId", "hom_onbrdpersonlist");
        // 穿透数据传参
        if(params != null){
            List<Long> hrbuids = params.get("hrbuids") == null ? null : (List<Long>) params.get("hrbuids");
            List<Long> adminorgids = params.get("adminorgids") == null ? null : (List<Long>) params.get("adminorgids");
            if(hrbuids != null){
                // Lists are written with their toString form, e.g. a list of 1 and 2 becomes "[1,
                // 2]".
                parameterMap.put("hrbuids", hrbuids.toString());
            }
            if(adminorgids != null){
                parameterMap.put("adminorgids", adminorgids.toString());
            }
        }
        // Pairs are joined as key=value with "&", in HashMap iteration order, so parameter order
        // is not fixed.
        String paramString = parameterMap.entrySet().stream().map(entry -> String.format(Locale.ROOT, "%s=%s", entry.getKey(), entry.getValue())).collect(Collectors.joining("&"));
        return String.format(Locale.ROOT, "%s/?%s", contentUrl, paramString);
    }

    /**
     * 若组织相同则累计求和，展示格式：组织A：xxx人；组织B：xxx人
     */
    private String getDescription(List<DynamicObject> list) {
        // An empty or null group yields a single space rather than an empty string.
        if (list == null || list.size() == 0){
            return " ";
        }
        Map<String, List<DynamicObject>> countMap = new HashMap<>();
        list.stream().forEach(dy -> {
            // Records are grouped by admin org name; records whose name is null share one group.
            List<DynamicObject> dyList = countMap.get(dy.getString("aadminorg.name"));
            if (dyList == null) {
                dyList = new ArrayList<>();
                dyList.add(dy);
                countMap.put(dy.getString("aadminorg.name"), dyList);
            } else {
                dyList.add(dy);
            }
        });
        StringBuilder builder = new StringBuilder();
        countMap.forEach((key, value) -> {
            // Each org adds a "name: count人;" segment, e.g. two records of org A and one of B give
            // "A: 2人;B: 1人;" in map order.
            String msg = ResManager.loadKDString("{0}: {1}人;", "OnbrdCalendarService_1", "hr-hom-mservice", new Object[]{key, value.size()});
            builder.append(msg);
        });
        return builder.toString();
    }
}
