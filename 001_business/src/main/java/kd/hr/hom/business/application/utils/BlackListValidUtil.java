/*
 * Checks onboarding bills against the blacklist at two levels, warning and blocking, and returns a
 * map from bill id to a localized message for each bill that gets a hit. Both entry points load
 * the settings through BlackListConfigUtil and turn each bill into a map of only the fields the
 * settings ask for. They then query IBlackListService and format the hit's reason, detail, org,
 * creator and time into the message. The warning pass always runs before the blocking pass, and
 * both write into the same result map. blackListValidBatch reads the settings once and sends one
 * query per level for all bills, while blackListValid reads the settings and queries per bill.
 */
package kd.hr.hom.business.application.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.blacklist.IBlackListService;
import kd.hr.hom.common.entity.BlacklistConfigDTO;

/**
 * 黑名单校验
 */
public class BlackListValidUtil {
    private static final Log LOGGER = LogFactory.getLog(BlackListValidUtil.class);
    /**
     * Shared instance handed out by getInstance. The only fields are static and each call works on
     * locals, so all callers can share this one object.
     */
    private static BlackListValidUtil blackListValidUtil = new BlackListValidUtil();

    public static BlackListValidUtil getInstance() {
        return blackListValidUtil;
    }

    /**
     * 批量 黑名单校验
     */
    public Map<Long, String> blackListValidBatch(DynamicObject[] onbrdBills) {
        // Bills with no hit, or dropped for a blank checked field, get no entry in the returned
        // map.
        LOGGER.info("BlackListValidUtil.blackListValid.param={0}", onbrdBills);

        // Null or empty input, like a disabled switch below, yields an immutable empty map rather
        // than the mutable result map.
        if (onbrdBills == null || onbrdBills.length == 0) {
            return Collections.emptyMap();
        }

        // 返回结果
        Map<Long, String> resultMap = new HashMap<>(onbrdBills.length);

        // The settings come from the first bill's org only and apply to every bill in the array,
        // so a mix of orgs is checked under that one org's rules.
        BlacklistConfigDTO config = BlackListConfigUtil.getBlackListConfig(onbrdBills[0].getLong("org.id"));

        // 未开启黑名单拦截功能
        if(Boolean.FALSE.equals(config.getEnableBlacklistValid())){
            // The flag is also false when the parameter is unset, so an unconfigured org is
            // treated as disabled here.
            return Collections.emptyMap();
        }

        IBlackListService blackListService = IBlackListService.getInstance();

        // 警告配置
        BlacklistConfigDTO.ValidFieldDTO wConfigDto = config.getWarnValidFieldDto();
        LOGGER.info("BlackListValidUtil.blackListValid.warnConfigDto={0}", wConfigDto);

        // 匹配警告规则 组装key
        Map<String, Object> assembleParamWarnMap = buildValidFieldDto(wConfigDto, onbrdBills);

        // 只有匹配到规则且存在数据时才查询
        if(!HRMapUtils.isEmpty(assembleParamWarnMap)){
            // The request is keyed by bill id as a string, and each value is a map of field name
            // to value. The reply is read with the same keys.
            Map<String, Object> blackListWarnMap = blackListService.queryBlackList(assembleParamWarnMap);
            // 对返回结果组装拦截消息
            Set<Map.Entry<String, Object>> entries = blackListWarnMap.entrySet();
            for(Map.Entry<String, Object> entry : entries){
                String key = entry.getKey();
                Object value = entry.getValue();
                // Only a non-empty Map value counts as that bill's blacklist record. A null or
                // empty value means no hit and leaves the bill without a message.
                if(!HRObjectUtils.isEmpty(value) && value instanceof Map){
                    Map<String,Object> dyMap = (Map<String,Object>) value;
                    String warnTip =  String.format(Locale.ROOT,
                            ResManager.loadKDString("该员工已在黑名单中，如仍需办理请手工填写入职单并申报忽略黑名单拦截原因。" +
                                    "添加原因：%1$s；备注：%2$s；黑名单管理组织：%3$s；添加人：%4$s；添加时间：%5$s。", "BlackListValidUtil_0", "hr-hom-business"),
                            dyMap.get("toreason"),
                            dyMap.get("reasondetail"),
                            dyMap.get("adminororg"),
                            dyMap.get("creator"),
                            dyMap.get("createtime"));
                    // The key is parsed back to a Long, so it has to be the numeric id string
                    // built by buildValidFieldDto; for example, key "1001" becomes entry 1001L.
                    resultMap.put(Long.valueOf(key), warnTip);
                }
            }
        }

        LOGGER.info("BlackListValidUtil.blackListValid.resultMap.after.warn.valid={0}", resultMap);

        // 拦截配置
        BlacklistConfigDTO.ValidFieldDTO eConfigDto = config.getErrorValidFieldDto();
        LOGGER.info("BlackListValidUtil.blackListValid.errConfigDto={0}", eConfigDto);

        // 匹配拦截规则 组装key
        Map<String, Object> assembleParamErrMap = buildValidFieldDto(eConfigDto, onbrdBills);

        // 只有匹配到规则且存在数据时才查询
        if(!HRMapUtils.isEmpty(assembleParamErrMap)){
            // If bill 1001 appeared in the warning reply and also in this one, its entry changes
            // from the warning text to the blocking text. A bill found only by the warning query
            // keeps its warning.
            Map<String, Object> blackListErrMap = blackListService.queryBlackList(assembleParamErrMap);
            // 对返回结果组装拦截消息 覆盖警告结果
            Set<Map.Entry<String, Object>> entries = blackListErrMap.entrySet();
            for(Map.Entry<String, Object> entry : entries){
                String key = entry.getKey();
                Object value = entry.getValue();
                if(!HRObjectUtils.isEmpty(value) && value instanceof Map){
                    Map<String,Object> dyMap = (Map<String,Object>) value;
                    String warnTip =  String.format(Locale.ROOT,
                            ResManager.loadKDString("该员工已在黑名单中，不允许入职。" +
                                    "添加原因：%1$s；备注：%2$s；黑名单管理组织：%3$s；添加人：%4$s；添加时间：%5$s。", "BlackListValidUtil_1", "hr-hom-business"),
                            dyMap.get("toreason"),
                            dyMap.get("reasondetail"),
                            dyMap.get("adminororg"),
                            dyMap.get("creator"),
                            dyMap.get("createtime"));
                    resultMap.put(Long.valueOf(key), warnTip);
                }
            }
        }

        LOGGER.info("BlackListValidUtil.blackListValid.result={0}", resultMap);

        return resultMap;
    }

    /**
     * 逐单 黑名单校验
     */
    public Map<Long, String> blackListValid(DynamicObject[] onbrdBills) {
        // Same two-level check, but each bill is handled alone with the settings of its own org,
        // so bills from different orgs can follow different rules. This costs one settings read
        // and up to two queries per bill.
        LOGGER.info("BlackListValidUtil.blackListValid.param={0}", onbrdBills);

        if (onbrdBills == null || onbrdBills.length == 0) {
            return Collections.emptyMap();
        }

        // 返回结果
        Map<Long, String> resultMap = new HashMap<>(onbrdBills.length);

        // A bill whose org has the switch off is skipped with no entry, and the loop moves on to
        // the next bill.
        for(DynamicObject onbrdBill : onbrdBills){

            // Result keys come from this id directly, not from a service reply.
            long billId = onbrdBill.getLong("id");
            BlacklistConfigDTO config = BlackListConfigUtil.getBlackListConfig(onbrdBill.getLong("org.id"));

            // 未开启黑名单拦截功能
            if(Boolean.FALSE.equals(config.getEnableBlacklistValid())){
                continue;
            }

            IBlackListService blackListService = IBlackListService.getInstance();

            // 警告配置
            BlacklistConfigDTO.ValidFieldDTO wConfigDto = config.getWarnValidFieldDto();
            LOGGER.info("BlackListValidUtil.blackListValid.warnConfigDto={}", wConfigDto);

            // 匹配警告规则 组装key
            Map<String, Object> assembleParamWarnMapSignle = buildValidFieldDtoSingle(wConfigDto, onbrdBill);

            if(!HRMapUtils.isEmpty(assembleParamWarnMapSignle)){
                // The reply is read as the fields of one record; an empty reply means no hit for
                // this bill.
                Map<String, Object> blackListWarnMap = blackListService.queryBlackListSingle(assembleParamWarnMapSignle);
                LOGGER.info("BlackListValidUtil.blackListValid.blackListWarnMap={}", blackListWarnMap);
                // 对返回结果组装拦截消息
                if(!HRMapUtils.isEmpty(blackListWarnMap)){
                    String warnTip =  String.format(Locale.ROOT,
                            ResManager.loadKDString("该员工已在黑名单中，如仍需办理请手工填写入职单并申报忽略黑名单拦截原因。" +
                                    "添加原因：%1$s；备注：%2$s；黑名单管理组织：%3$s；添加人：%4$s；添加时间：%5$s。", "BlackListValidUtil_0", "hr-hom-business"),
                            blackListWarnMap.get("toreason"),
                            blackListWarnMap.get("reasondetail"),
                            blackListWarnMap.get("adminororg"),
                            blackListWarnMap.get("creator"),
                            blackListWarnMap.get("createtime"));
                    resultMap.put(billId, warnTip);
                }
            }

            LOGGER.info("BlackListValidUtil.blackListValid.resultMap.after.warn.valid={}", resultMap);

            // 拦截配置
            BlacklistConfigDTO.ValidFieldDTO eConfigDto = config.getErrorValidFieldDto();
            LOGGER.info("BlackListValidUtil.blackListValid.errConfigDto={}", eConfigDto);

            // 匹配拦截规则 组装key
            Map<String, Object> assembleParamErrMap = buildValidFieldDtoSingle(eConfigDto, onbrdBill);

            if(!HRMapUtils.isEmpty(assembleParamErrMap)){
                Map<String, Object> blackListErrMap = blackListService.queryBlackListSingle(assembleParamErrMap);
                LOGGER.info("BlackListValidUtil.blackListValid.blackListErrMap={}", blackListErrMap);
                // 对返回结果组装拦截消息 覆盖警告结果
                if(!HRMapUtils.isEmpty(blackListErrMap)){
                    String warnTip =  String.format(Locale.ROOT,
                            ResManager.loadKDString("该员工已在黑名单中，不允许入职。" +
                                    "添加原因：%1$s；备注：%2$s；黑名单管理组织：%3$s；添加人：%4$s；添加时间：%5$s。", "BlackListValidUtil_1", "hr-hom-business"),
                            blackListErrMap.get("toreason"),
                            blackListErrMap.get("reasondetail"),
                            blackListErrMap.get("adminororg"),
                            blackListErrMap.get("creator"),
                            blackListErrMap.get("createtime"));
                    // Written after the warning for the same billId, so a bill matched at both
                    // levels keeps this blocking message.
                    resultMap.put(billId, warnTip);
                }
            }
        }

        LOGGER.info("BlackListValidUtil.blackListValid.result={}", resultMap);
        return resultMap;
    }

    /**
     * 组装 黑名单查询对象 获取字段值
     * @param configDto 校验字段配置
     * @param onbrdBills 需要判断的入职申请单 实体
     * @return 组装数据为map
     */
    private Map<String, Object> buildValidFieldDto(BlacklistConfigDTO.ValidFieldDTO configDto, DynamicObject[] onbrdBills) {

        // Builds one criteria map per bill, keyed by String.valueOf of the bill id. Each map holds
        // only the fields whose switch is on: name, cardtype with cardnumber, phone and email.
        Map<String, Object> resultMap = new HashMap<>(onbrdBills.length);
        for(DynamicObject onbrdBill : onbrdBills){
            long pkId = onbrdBill.getLong("id");
            // 根据配置项匹配需要的字段 进行查询
            Map<String, Object> checkedFieldMap = new HashMap<>(8);
            // 姓名
            String name = onbrdBill.getString("name");
            // 证件类型
            Long certificateType = onbrdBill.getLong("certificatetype.id");
            // 证件号码
            String certificateNumber = onbrdBill.getString("certificatenumber");
            // 手机号码
            String phone = onbrdBill.getString("phone");
            // 个人电子邮箱
            String email = onbrdBill.getString("peremail");
            // Any enabled field that is blank makes continue skip the whole bill, so that bill is
            // left out and never queried even if its other fields are filled. For example, with
            // name and phone on and phone blank, the bill gets no entry.
            if (Boolean.TRUE.equals(configDto.getName())) {
                if(HRStringUtils.isBlank(onbrdBill.getString("name"))){
                    continue;
                }
                checkedFieldMap.put("name", name);
            }
            if (Boolean.TRUE.equals(configDto.getCertificate())) {
                // The certificate check needs both the type id and the number; if either is
                // missing, the bill is dropped.
                if(HRStringUtils.isBlank(certificateNumber) || HRObjectUtils.isEmpty(certificateType)){
                    continue;
                }
                checkedFieldMap.put("cardtype", certificateType);
                checkedFieldMap.put("cardnumber", certificateNumber);
            }
            if (Boolean.TRUE.equals(configDto.getPhone())) {
                if(HRStringUtils.isBlank(phone)){
                    continue;
                }
                checkedFieldMap.put("phone", phone);
            }
            if (Boolean.TRUE.equals(configDto.getEmail())) {
                if(HRStringUtils.isBlank(email)){
                    continue;
                }
                checkedFieldMap.put("email", email);
            }

            // With no switch on, every bill still gets an entry holding an empty map, so the outer
            // map is not empty and the caller still sends the query.
            resultMap.put(String.valueOf(pkId), checkedFieldMap);
        }

        return resultMap;
    }

    /**
     * 组装 黑名单查询对象 获取字段值
     * @param configDto 校验字段配置
     * @param dataEntity 需要判断的入职申请单 实体
     * @return 组装数据为map
     */
    private Map<String, Object> buildValidFieldDtoSingle(BlacklistConfigDTO.ValidFieldDTO configDto, DynamicObject dataEntity) {

        // 根据配置项匹配需要的字段 进行查询
        Map<String, Object> checkedFieldMap = new HashMap<>(8);
        // 姓名
        String name = dataEntity.getString("name");
        // 证件类型
        Long certificateType = dataEntity.getLong("certificatetype.id");
        // 证件号码
        String certificateNumber = dataEntity.getString("certificatenumber");
        // 手机号码
        String phone = dataEntity.getString("phone");
        // 个人电子邮箱
        String email = dataEntity.getString("peremail");
        // Same field rules for one bill, but a blank enabled field returns an empty map instead of
        // skipping, and the caller treats an empty map as nothing to query.
        if (Boolean.TRUE.equals(configDto.getName())) {
            if(HRStringUtils.isBlank(dataEntity.getString("name"))){
                return Collections.emptyMap();
            }
            checkedFieldMap.put("name", name);
        }
        if (Boolean.TRUE.equals(configDto.getCertificate())) {
            if(HRStringUtils.isBlank(certificateNumber) || HRObjectUtils.isEmpty(certificateType)){
                return Collections.emptyMap();
            }
            checkedFieldMap.put("cardtype", certificateType);
            checkedFieldMap.put("cardnumber", certificateNumber);
        }
        if (Boolean.TRUE.equals(configDto.getPhone())) {
            if(HRStringUtils.isBlank(phone)){
                return Collections.emptyMap();
            }
            checkedFieldMap.put("phone", phone);
        }
        if (Boolean.TRUE.equals(configDto.getEmail())) {
            if(HRStringUtils.isBlank(email)){
                return Collections.emptyMap();
            }
            checkedFieldMap.put("email", email);
        }

        // With no switch on, this map also stays empty, so unlike the batch path no query is sent.
        return checkedFieldMap;
    }
}
