/*
 * Counts and lists onboarding bills for the onboarding workbench tiles, where each tile is named
 * by a type code from "1" to "9". PAGE_MAP turns the code into a page number used for the page
 * permission check and the page permission filter. getQFiltersByType turns the code into a status
 * filter built by getStatusQFilter. getOnbrdBillInfo and getOnbrdsInfo then add the user's
 * data-permission filter before they count or query bills. getWarningConut first collects the
 * matching bill ids, then counts their activity rows, and it uses the same permission steps.
 */
package kd.hr.hom.business.application.impl.onbrd;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hrcs.IHomToHrcsAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdWorkTableService;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.common.enums.ActivityNumberEnum;
import kd.hr.hom.common.enums.ActivityStatusEnum;
import kd.hr.hom.common.enums.CheckinStatusEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.PreEnrollStatusEnum;

public class OnbrdWorkTableServiceImpl implements IOnbrdWorkTableService {
    private static final Log LOGGER = LogFactory.getLog(OnbrdWorkTableServiceImpl.class);
    private static final HRBaseServiceHelper onbrdHelp = new HRBaseServiceHelper("hom_onbrdbillbase");
    private static final HRBaseServiceHelper activeInfoHelp = new HRBaseServiceHelper("hom_activeinfobody");
    /**
     * Only types "5" and "6" have an entry here, and both map to the check-in activity id;
     * getWarningConut compares each activity row's activity id with this value.
     */
    private static final Map<String, Long> EXCEPTION_MAP = ImmutableMap.<String, Long>builder()
            .put("5", ActivityNumberEnum.CHECKININFO.getId()).put("6", ActivityNumberEnum.CHECKININFO.getId()).build();
    /**
     * Maps each type code to the page whose permission governs that tile; a code that is not
     * listed gives a null page number.
     */
    private static final Map<String, String> PAGE_MAP = ImmutableMap.<String, String>builder().put("1", "hom_personwaitstart")
            .put("2", "hom_personwaitonbrd").put("3", "hom_personwaitonbrd").put("4", "hom_personwaitonbrd").put("5", "hom_collaborationalllist")
            .put("6", "hom_collaborationalllist").put("7", "hom_collaborationalllist").put("8", "hom_collaborationalllist").put("9", "hom_personwaitonbrd").build();

    /**
     * Returns 0 when the page permission check fails or the type has no filter; otherwise it
     * counts bills that match the status filter, the page permission filter and the
     * data-permission filter, all joined with AND.
     */
    @Override
    public Integer getConutForTable(Map<String, Object> map, String type) {
        boolean flag = IOnbrdCommonAppService.getInstance().checkPermissionByNum(PAGE_MAP.get(type), "QXX0001");
        LOGGER.info("getConutForTable_page:{},flag:{}", PAGE_MAP.get(type), flag);
        if (!flag) {
            return 0;
        }
        // Codes "7" to "9" have a page entry but no case in getQFiltersByType, so they get a null
        // filter and a count of 0 here.
        QFilter filter = getQFiltersByType(map, type);
        if (Objects.isNull(filter)) {
            return 0;
        }
        QFilter permQFilter = getPermQFilter(PAGE_MAP.get(type), "QXX0001");
        if (!HRObjectUtils.isEmpty(permQFilter)) {
            filter = filter.and(permQFilter);
        }
        return getOnbrdBillInfo(filter);
    }

    /**
     * Checks no page permission itself; the ids are limited only by the status filter and the
     * data-permission filter that getOnbrdsInfo adds.
     */
    @Override
    public List<Long> getOnbsIdForTable(Map<String, Object> map, String type) {
        QFilter filter = getQFiltersByType(map, type);
        DynamicObject[] dynamicObjects = getOnbrdsInfo(filter);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return new ArrayList<>();
        }
        return Arrays.stream(dynamicObjects).map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Counts activity rows, not bills: one per row on a matching bill whose task is past TOASSIGN
     * and whose activity is the one mapped in EXCEPTION_MAP.
     */
    @Override
    public Integer getWarningConut(Map<String, Object> map, String type) {
        LOGGER.info("###OnbrdWorkTableServiceImpl.getWarningConut type:{}", type);
        if (!IOnbrdCommonAppService.getInstance().checkPermissionByNum(PAGE_MAP.get(type), "QXX0001")) {
            return 0;
        }
        LOGGER.info("###OnbrdWorkTableServiceImpl.getWarningConut getOnbsIdForTable");
        List<Long> onbIds = getOnbsIdForTable(map, type);
        if (HRCollUtil.isEmpty(onbIds)) {
            return 0;
        }
        LOGGER.info("###OnbrdWorkTableServiceImpl.getWarningConut type:{},onbIds:{}", type, onbIds);
        // Restricts the activity query to the bills found above, and the page permission filter is
        // added on top when it is not empty.
        QFilter qFilter = new QFilter("onbrdid", "in", onbIds);
        QFilter permQFilter = getPermQFilter(PAGE_MAP.get(type), "QXX0001");
        if (!HRObjectUtils.isEmpty(permQFilter)) {
            qFilter = qFilter.and(permQFilter);
        }
        int count = 0;
        // The field activityins is listed so that its taskstatus property can be read through the
        // "activityins.taskstatus" path below.
        DynamicObject[] activeInfoBodys = activeInfoHelp.query("id,activityins,onbrdid,activityins,activity", qFilter.toArray());
        for (DynamicObject activeInfoBody : activeInfoBodys) {
            String actInsTaskStatus = activeInfoBody.getString("activityins.taskstatus");
            Long actId = activeInfoBody.getDynamicObject("activity").getLong("id");
            // Example: for type "5", a check-in activity whose task status is anything other than
            // TOASSIGN adds 1, while rows for other activities add nothing.
            if (!ActivityStatusEnum.TOASSIGN.getValue().equals(actInsTaskStatus) && EXCEPTION_MAP.get(type).equals(actId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The filter array is applied as an AND of the caller's filter and the current user's
     * data-permission filter.
     */
    public int getOnbrdBillInfo(QFilter filter) {
        return onbrdHelp.count("hom_onbrdbillbase", new QFilter[]{filter, getDataPermissionFilter()});
    }

    /**
     * Builds the data-permission filter for the current request user on the hom_onbrdinfo entity,
     * passing isLookUp as false in the custom parameters.
     */
    @Override
    public QFilter getDataPermissionFilter() {
        long userId = RequestContext.get().getCurrUserId();
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("isLookUp", Boolean.FALSE);
        return permissionService.getDataPermWithOrg(userId, "1WXB5G9/BL46", "hom_onbrdinfo", customParams);
    }

    public DynamicObject[] getOnbrdsInfo(QFilter filter) {
        return onbrdHelp.query("id", new QFilter[]{filter, getDataPermissionFilter()});
    }

    /**
     * Type codes map to filters as follows: 1 means waiting to start; 2 means waiting to onboard
     * with pre-enrollment waiting for reservation; 3 means waiting to onboard and waiting for
     * check-in; 4 is code 3 limited to today's effect date; 5 and 6 both mean waiting to onboard
     * with a check-in exception.
     */
    private QFilter getQFiltersByType(Map<String, Object> map, String type) {
        switch (type) {
            case "1":
                return getStatusQFilter(map, OnbrdStatusEnum.WAIT_START.getValue(), null, false);
            case "2":
                QFilter statusQFilter = getStatusQFilter(map, OnbrdStatusEnum.WAIT_ONBRD.getValue(), null, false);
                return statusQFilter.and(new QFilter("preenrollstatus", "=", PreEnrollStatusEnum.WAIT_RESERVATION.getValue()));
            case "3":
                return getStatusQFilter(map, OnbrdStatusEnum.WAIT_ONBRD.getValue(), CheckinStatusEnum.WAIT_CHECKIN.getValue(), false);
            case "4":
                return getStatusQFilter(map, OnbrdStatusEnum.WAIT_ONBRD.getValue(), CheckinStatusEnum.WAIT_CHECKIN.getValue(), true);
            case "5":
                return getStatusQFilter(map, OnbrdStatusEnum.WAIT_ONBRD.getValue(), CheckinStatusEnum.CHECKIN_EXCEPTION.getValue(), false);
            case "6":
                return getStatusQFilter(map, OnbrdStatusEnum.WAIT_ONBRD.getValue(), CheckinStatusEnum.CHECKIN_EXCEPTION.getValue(), false);
            default:
                return null;
        }
    }

    /**
     * Starts from enrollstatus and adds each optional condition with AND. A null map skips every
     * map-based condition, and a null or empty checkinStatus skips the check-in and
     * exception-cause conditions.
     */
    @Override
    public QFilter getStatusQFilter(Map<String, Object> map, String onbrdStatus, String checkinStatus, boolean isDate) {
        QFilter onbrdStatusFilter = new QFilter("enrollstatus", "=", onbrdStatus);
        if (!Objects.isNull(map) && !Objects.isNull(map.get("adminorgids"))) {
            List<Long> adminorgids = (List) map.get("adminorgids");
            QFilter adminorgFilter = new QFilter("aadminorg", "in", adminorgids);
            onbrdStatusFilter = onbrdStatusFilter.and(adminorgFilter);
        }
        if (!Objects.isNull(map) && !Objects.isNull(map.get("hrbuids"))) {
            List<Long> hrbuids = (List) map.get("hrbuids");
            QFilter hrbuFilter = new QFilter("org", "in", hrbuids);
            onbrdStatusFilter = onbrdStatusFilter.and(hrbuFilter);
        }
        if (!HRStringUtils.isEmpty(checkinStatus)) {
            QFilter checkinStatusFilter = new QFilter("checkinstatus", "=", checkinStatus);
            onbrdStatusFilter = onbrdStatusFilter.and(checkinStatusFilter);
        }
        // Exception causes narrow the filter only for the check-in exception status, so for types
        // 3 and 4 an ExceptionCause entry in the map has no effect.
        if (CheckinStatusEnum.CHECKIN_EXCEPTION.getValue().equals(checkinStatus) && !Objects.isNull(map) && !Objects.isNull(map.get("ExceptionCause"))) {
            List<String> list = (List) map.get("ExceptionCause");
            QFilter exceptionCauseFilter = new QFilter("exceptioncause", "in", list);
            onbrdStatusFilter = onbrdStatusFilter.and(exceptionCauseFilter);
        }
        // The two bounds give the half-open range from the start of today up to the start of
        // tomorrow, which matches effect dates falling on the current day.
        if (isDate) {
            QFilter effectdateFilterMax = new QFilter("effectdate", "<", this.getDate(false));
            QFilter effectdateFilterMin = new QFilter("effectdate", ">=", this.getDate(true));
            onbrdStatusFilter = onbrdStatusFilter.and(effectdateFilterMax);
            onbrdStatusFilter = onbrdStatusFilter.and(effectdateFilterMin);
        }
        return onbrdStatusFilter;
    }

    // Start of today when today is true, otherwise start of tomorrow.
    private Date getDate(boolean today) {
        if (today) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime();
        } else {
            // The day is advanced before the time fields are cleared, so a call at 23:30 returns
            // midnight at the start of the next day.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime();
        }
    }

    @Override
    public QFilter getSearchFilter(List<String> nameList, String text, boolean nameIsLike, boolean carIsLike) {
        QFilter qFilter = null;
        if (!CollectionUtils.isEmpty(nameList) && !HRStringUtils.isEmpty(text)) {
            for (String str : nameList) {
                if (null == qFilter) {
                    qFilter = new QFilter(str, "=", text);
                } else {
                    qFilter.or(new QFilter(str, "=", text));
                }
            }
        }

        return qFilter;
    }

    @Override
    public QFilter getAllSearchFilter(List<String> nameList, String text, boolean nameIsLike, boolean carIsLike) {
        // When there are no search terms, the hom_onbrdinfo data result becomes the whole filter,
        // and that may itself be null.
        QFilter searchFilter = this.getSearchFilter(nameList, text, nameIsLike, carIsLike);
        QFilter dataResult = IHomToHrcsAppService.getInstance().getDataResult("hom_onbrdinfo", "QXX0001");
        if (searchFilter == null) {
            searchFilter = dataResult;
        } else if (dataResult != null) {
            searchFilter.and(dataResult);
        }
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAuthorizedBizOrg(RequestContext.getOrCreate().getCurrUserId(), "25", "1WXB5G9/BL46", "hom_apphome", "47150e89000000ac");

        // An org restriction is added only when the user lacks permission for all orgs and the
        // permitted org list is non-null and non-empty; otherwise the filter is left unchanged.
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
            if (hasPermOrgs != null && !hasPermOrgs.isEmpty()) {
                QFilter orgQFilter = new QFilter("org", "in", hasPermOrgs);
                searchFilter = searchFilter == null ? orgQFilter : searchFilter.and(orgQFilter);
            }

            LOGGER.info("hasPermOrgs:{}", hasPermOrgs);
        }

        return searchFilter;
    }

    @Override
    public DynamicObject[] getDynamicObjects(QFilter qFilter) {
        if (Objects.isNull(qFilter)) {
            return new DynamicObject[0];
        }
        return onbrdHelp.query("id", new QFilter[]{qFilter});
    }

    @Override
    public Map<String, Object> getStringObjectMap(HRPageCache pageCache) {
        if (Objects.isNull(pageCache)) {
            return new HashMap<>();
        }
        List<Long> hrbuids = (List) pageCache.get("hrbuids", List.class);
        List<Long> adminorgids = (List) pageCache.get("adminorgids", List.class);
        Map<String, Object> map = new HashMap<>();
        map.put("hrbuids", hrbuids);
        map.put("adminorgids", adminorgids);
        return map;
    }

    @Override
    public QFilter getPermQFilter(String entityNumber, String permNumber) {
        QFilter dataResult = IHomToHrcsAppService.getInstance().getDataResult(entityNumber, permNumber);
        HasPermOrgResult orgResult = IHomToHrcsAppService.getInstance().getAllPermOrgs(entityNumber, permNumber);
        if (!HRObjectUtils.isEmpty(orgResult) && !orgResult.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = orgResult.getHasPermOrgs();
            dataResult = HRObjectUtils.isEmpty(dataResult)? new QFilter("org", "in", hasPermOrgs):dataResult.and(new QFilter("org", "in", hasPermOrgs));
        }
        return dataResult;
    }
}
