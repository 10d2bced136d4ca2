/*
 * Builds one request map per entity for a direct-leader query. buildParamMap walks the array and,
 * for each entity, records the person id from the caller's map, a tag from
 * judgePersonTagForSuperior, the position type, the admin org boid and the current date. It also
 * adds the work role id when the entity is a position. judgePersonTagForSuperior classifies an
 * entity as a major position, a non-major position or common personnel.
 */
package kd.hr.hom.business.application.impl.hpfs.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.common.enums.PositionTypeEnum;

public class DirectLeaderHelper {

    /**
     * logger
     **/
    private static final Log LOGGER = LogFactory.getLog(DirectLeaderHelper.class);

    /** 0 非重要岗位 */
    private static String TAG_NOT_MAJOR = "0";
    /** 1 重要岗位 */
    private static String TAG_MAJOR = "1";
    /** 2 普通人员 */
    private static String TAG_COMMON = "2";
    /**
     * 组装参数
     *
     * @param dataEntityArr
     * @param dynVsIdMap
     * @return List<Map<String, Object>>
     */
    public static List<Map<String, Object>> buildParamMap(DynamicObject[] dataEntityArr,
                                                          Map<DynamicObject, Long> dynVsIdMap) {
        // The size hint only sets the initial capacity; the list grows to hold one map per entity.
        List<Map<String, Object>> paramList = Lists.newArrayListWithExpectedSize(1);
        for (DynamicObject dataEntity : dataEntityArr) {
            Map<String,Object> paramMap = Maps.newHashMapWithExpectedSize(16);
            // The person id is looked up with the entity object itself as the key. An entity that
            // is absent from the map gets a null person.
            paramMap.put("person", dynVsIdMap.get(dataEntity));
            //判断人员标识： '0'-非重要岗位，'1'-重要岗位，'2'-普通人员
            paramMap.put("tag", judgePersonTagForSuperior(dataEntity));
            String aPositionType = dataEntity.getString("apositiontype");
            paramMap.put("apositiontype", aPositionType);
            DynamicObject adminOrgDyn = dataEntity.getDynamicObject("aadminorg");
            // A missing admin org leaves out the org key entirely and only logs.
            if (Objects.nonNull(adminOrgDyn)) {
                paramMap.put("org", adminOrgDyn.getLong("boid"));
            }else {
                LOGGER.info("PersonFileIntegrateServiceImpl#setLeader orgid is null");
            }
            // A role key exists only when the type equals the position enum value, a position is
            // set and that position has a work role.
            if (HRStringUtils.equals(aPositionType, PositionTypeEnum.POSITIONTYPE_POSITION.getValue())) {
                //只有为岗位才查询岗位角色
                DynamicObject positionDy = dataEntity.getDynamicObject("aposition");
                if (positionDy != null) {
                    DynamicObject roleDyn = positionDy.getDynamicObject("workrole");
                    if (Objects.nonNull(roleDyn)) {
                        paramMap.put("role", roleDyn.getLong("id"));
                    }
                }
            }
            // Each map gets its own timestamp, taken when the map is built.
            paramMap.put("querydate", new Date());
            paramList.add(paramMap);
        }
        return paramList;
    }

    /**
     * Returns TAG_MAJOR when the position's isleader string is "1". Any other isleader value, null
     * included, gives TAG_NOT_MAJOR. Any non-position type gives TAG_COMMON. For example, a
     * position with isleader "0" returns "0".
     */
    public static String judgePersonTagForSuperior(DynamicObject dyn){
        String aPositionType = dyn.getString("apositiontype");
        //判断是否岗位
        if (HRStringUtils.equals(aPositionType, PositionTypeEnum.POSITIONTYPE_POSITION.getValue())) {
            DynamicObject positionDyn = dyn.getDynamicObject("aposition");
            if(Objects.nonNull(positionDyn)){
                //重要岗位
                String isLeader = positionDyn.getString("isleader");
                if (HRStringUtils.equals(isLeader,"1")){
                    return TAG_MAJOR;
                }
                //非重要岗位
                else {
                    return TAG_NOT_MAJOR;
                }

            }
            // A position-type entity with no position object receives an empty tag rather than one
            // of the three defined tags.
            return "";
        } else {
            //普通人员
            return TAG_COMMON;
        }
    }

}
