/*
 * Finds the version id of an admin org, standard position, position or job as it stood on a given
 * day, by calling the external HR master-data service. Each method returns 0 for a null id or
 * date, checks a shared app cache first, and on a miss calls the service and extracts the id. It
 * then stores the result, or 0, under a key built from the object kind, the day as yyyyMMdd, and
 * the id.
 */
package kd.hr.hom.business.application.impl.onbrd;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hbpm.IHrmpExternalService;
import kd.hr.hom.business.application.onbrd.IQueryVidService;

public class QueryVidServiceImpl implements IQueryVidService {
    private static final Log LOGGER = LogFactory.getLog(QueryVidServiceImpl.class);
    /**
     * The cache keys hold the day only, so every time on the same day maps to the same cache
     * entry.
     */
    final static String DATE_FORMAT = "yyyyMMdd";
    /**
     * A single cache, named after the service interface, is shared by all four lookups, and the
     * kind prefix in each key keeps their entries apart.
     */
    static IHRAppCache ihrAppCache = HRAppCache.get(IQueryVidService.class.getName());
    static IHrmpExternalService hrmpService = IHrmpExternalService.getInstance();

    @Override
    public Long queryOrgVid(Long boid, Date effectDate) {
        LOGGER.info("###QueryVidServiceImpl.queryOrgVid, boid:{},effectDate:{}", boid, effectDate);
        if (Objects.isNull(boid) || Objects.isNull(effectDate)) {
            return 0L;
        }
        String formatDate = HRDateTimeUtils.format(effectDate, DATE_FORMAT);
        // Example: boid 123 gives the key "key:org:<yyyyMMdd>:123".
        String orgCacheKey = HRStringUtils.format("key:org:{}:{}", formatDate, boid);
        Long vid = ihrAppCache.get(orgCacheKey, Long.class);
        if (Objects.nonNull(vid)) {
           return vid;
        }
        // The result map is keyed by the id as a string, so the id is converted with toString
        // before the lookup.
        Map<String, Map<String, Object>> adminOrgMap = hrmpService.invokeAdminOrgInfoQuery(Collections.singletonList(boid), effectDate);
        Map<String, Object> deptMapInfo = adminOrgMap.get(boid.toString());
        if (Objects.nonNull(deptMapInfo)) {
            vid = (Long)deptMapInfo.get("vid");
        }
        // A miss is cached as 0. The first call returns null, but later calls for the same day and
        // id hit the cache and return 0.
        ihrAppCache.put(orgCacheKey, Optional.ofNullable(vid).orElseGet(() -> 0L));
        return vid;
    }

    @Override
    public Long queryStdPositionVid(Long boid, Date effectDate) {
        LOGGER.info("###QueryVidServiceImpl.queryStdPositionVid, boid:{},effectDate:{}", boid, effectDate);
        if (Objects.isNull(boid) || Objects.isNull(effectDate)) {
            return 0L;
        }
        String formatDate = HRDateTimeUtils.format(effectDate, DATE_FORMAT);
        String stdPositionCacheKey = HRStringUtils.format("key:stdposition:{}:{}", formatDate, boid);
        Long vid = ihrAppCache.get(stdPositionCacheKey, Long.class);
        if (Objects.nonNull(vid)) {
            return vid;
        }
        Map<String, Object> invokeResult = hrmpService.invokeQueryStandardPosition(Collections.singletonList(boid), effectDate);
        // The status code is compared as text, so both numeric and string codes of 200 match; any
        // other code leaves vid null.
        if ("200".equals(invokeResult.get("code").toString())) {
            // For standard positions, data is the history list itself, and only its first entry is
            // read.
            List hisDataList = (List)invokeResult.get("data");
            if (HRCollUtil.isNotEmpty(hisDataList)) {
                Map hisData = (Map)hisDataList.get(0);
                vid = (Long) hisData.get("id");
            }
        }
        ihrAppCache.put(stdPositionCacheKey, Optional.ofNullable(vid).orElseGet(() -> 0L));
        return vid;
    }

    @Override
    public Long queryPositionVid(Long boid, Date effectDate) {
        LOGGER.info("###QueryVidServiceImpl.queryPositionVid, boid:{},effectDate:{}", boid, effectDate);
        if (Objects.isNull(boid) || Objects.isNull(effectDate)) {
            return 0L;
        }
        String formatDate = HRDateTimeUtils.format(effectDate, DATE_FORMAT);
        String positionCacheKey = HRStringUtils.format("key:position:{}:{}", formatDate, boid);
        Long vid = ihrAppCache.get(positionCacheKey, Long.class);
        if (Objects.nonNull(vid)) {
            return vid;
        }
        Map<String, Object> invokeResult = hrmpService.invokeQueryPositionHis(Collections.singletonList(boid), effectDate);
        if ("200".equals(invokeResult.get("code").toString())) {
            // For positions, data is a map whose hisdata entry holds the history list, which is
            // shaped differently from the other lookups.
            Map dataMap = (Map)invokeResult.get("data");
            List hisDataList = (List)dataMap.get("hisdata");
            if (HRCollUtil.isNotEmpty(hisDataList)) {
                Map hisData = (Map)hisDataList.get(0);
                vid = (Long) hisData.get("id");
            }
        }
        ihrAppCache.put(positionCacheKey, Optional.ofNullable(vid).orElseGet(() -> 0L));
        return vid;
    }

    @Override
    public Long queryJobVid(Long boid, Date effectDate) {
        LOGGER.info("###QueryVidServiceImpl.queryJobVid, boid:{},effectDate:{}", boid, effectDate);
        if (Objects.isNull(boid) || Objects.isNull(effectDate)) {
            return 0L;
        }
        String formatDate = HRDateTimeUtils.format(effectDate, DATE_FORMAT);
        String jobCacheKey = HRStringUtils.format("key:job:{}:{}", formatDate, boid);
        Long vid = ihrAppCache.get(jobCacheKey, Long.class);
        if (Objects.nonNull(vid)) {
            return vid;
        }
        Map<String, Object> invokeResult = hrmpService.invokeSelectJobHisinfo(Collections.singletonList(boid), effectDate);
        if ("200".equals(invokeResult.get("code").toString())) {
            List hisDataList = (List)invokeResult.get("data");
            if (HRCollUtil.isNotEmpty(hisDataList)) {
                Map hisData = (Map)hisDataList.get(0);
                Object id = hisData.get("id");
                // The job id is parsed from its text form, so any value whose string is numeric is
                // accepted; a null id becomes 0 instead of null.
                vid = Objects.nonNull(id) ? Long.parseLong(id.toString()) : 0L;
            }
        }
        ihrAppCache.put(jobCacheKey, Optional.ofNullable(vid).orElseGet(() -> 0L));
        return vid;
    }
}
