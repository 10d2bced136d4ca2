/*
 * Anonymizes the personal data of data subjects according to privacy configuration. The message
 * gives a business app id, an id type and a list of subject ids, and the privacy service returns
 * the privacy relations for the first two. For each relation whose anonymization type is not
 * custom, the rule's handler class produces a replacement value. These values are grouped per
 * entity, filter field and filter field type; each entity's rows matching the subject ids are then
 * loaded, overwritten and saved. Finally the privacy service is told the subjects are completed.
 */
package kd.hr.hom.business.application.impl.mq;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.enums.AnonymousTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.privacy.rule.IPrivacyRule;

/**
 * 按隐私配置对数据主体的人员数据进行匿名化处理的消息队列消费者
 */
public class DuePersonConsumer extends HRMessageConsumer {
    private static final Log logger = LogFactory.getLog(DuePersonConsumer.class);

    @Override
    protected void consumeMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        Map body = (Map) message;
        String bizAppId = (String) body.get("bizAppId");
        String dataSubjectIdType = (String) body.get("dataSubjectIdType");
        List<Object> dataSubjectIds = (List<Object>) body.get("dataSubjectIds");
        // 消息字段校验
        if (StringUtils.isEmpty(bizAppId)||StringUtils.isEmpty(dataSubjectIdType)
                ||CollectionUtils.isEmpty(dataSubjectIds)){
            logger.error("message is invalid, body:{}, msgId:{}", body.toString(), messageId);
            throw new RuntimeException("message is invalid!");
        }

        // 根据业务应用id和主体id类型，从隐私接口表中查找对应接口信息
        DynamicObject[] privacyConfigs = (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSPrivacyService", "getPrivacyRelation", new Object[]{bizAppId, dataSubjectIdType});
        // Having no privacy relations also throws before any data is changed.
        if (privacyConfigs == null || privacyConfigs.length == 0){
            logger.error("getPrivacyRelation return null, bizAppId:{}, dataSubjectIdType:{}",
                    bizAppId, dataSubjectIdType);
            throw new RuntimeException("getPrivacyRelation return null!");
        }

        // 处理
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(privacyConfigs.length);
        Map<String, Map<String, Object>> entityMap = Maps.newHashMapWithExpectedSize(privacyConfigs.length);
        for(DynamicObject privacyConfig:privacyConfigs){
            DynamicObject anonymousRule = privacyConfig.getDynamicObject("anonymousid");
            String anonymousType = anonymousRule.getString("anonymoustype");
            // 自定义匿名化类型跳过
            if(!AnonymousTypeEnum.CUSTOM.getName().equals(anonymousType)){
                // 通过获取规则链接类得到匿化化结果，避免重复操作
                Object result = getProcessResult(resultMap, anonymousRule);
                DynamicObjectCollection privacyObjects = privacyConfig.getDynamicObjectCollection("entityentry");
                if (CollectionUtils.isEmpty(privacyObjects)){
                    continue;
                }
                processPrivacyObjects(privacyObjects, entityMap, result);
            }
        }

        // 根据实体进行更新
        if(entityMap.size() > 0){
            updateByEntity(entityMap, dataSubjectIds, dataSubjectIdType);
        }

        //执行状态更新为“已完成”
        Object[] pks = (Object[]) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSPrivacyService",
                "setExecStatueCompletedBatch", new Object[]{bizAppId, dataSubjectIdType, dataSubjectIds, new Date()});

        // The service returns the primary keys it updated. None is logged as a failure, and a
        // count that differs from the number of subject ids is logged as a partial success;
        // neither case throws.
        if (pks == null || pks.length == 0) {
            logger.error("setExecStatueCompleted failed!");
        } else {
            if (pks.length != dataSubjectIds.size()){
                logger.error("setExecStatueCompleted partial success, pks:{}", Arrays.toString(pks));
            }
        }
    }

    /**
     * 通过匿名化规则实现类得到脱敏结果
     *
     * @param resultMap    脱敏结果存储Map，key：匿名化id， value：脱敏结果对象
     * @param anonymousRule 匿名化规则
     * @return 脱敏结果数据
     */
    private Object getProcessResult(Map<String, Object> resultMap, DynamicObject anonymousRule) {
        String id = anonymousRule.getString("id");
        Object value = resultMap.get(id);
        if (value != null){
            return value;
        }
        String params = anonymousRule.getString("params");
        String handleClass = anonymousRule.getString("handleclass");
        // handleclass holds a class name that is created reflectively and must implement
        // IPrivacyRule; the rule's params string is passed with a null second argument.
        IPrivacyRule privacyRule = (IPrivacyRule) TypesContainer.createInstance(handleClass);
        Object result = privacyRule.getPrivacyRuleResult(params, null);
        resultMap.put(id, result);
        return result;
    }

    /**
     * 处理实体配置，填充实体对应的库表与需要更新的字段以及其脱敏结果
     *
     * @param privacyObjects 实体配置
     * @param entityMap      每个实体对应的更新数据，key：实体、过滤字段、过滤字段类型，value：Map<更新字段， value：脱敏结果>
     * @param result        脱敏结果
     */
    private void processPrivacyObjects(DynamicObjectCollection privacyObjects,
                                       Map<String, Map<String, Object>> entityMap, Object result) {
        for (DynamicObject privacyObject : privacyObjects) {
            DynamicObject entityDy = privacyObject.getDynamicObject("entity");
            String privacyField = privacyObject.getString("privacyfield");
            String personField = privacyObject.getString("personfield");
            String personFieldIdType = privacyObject.getString("personfieldtype");
            // Entries missing the entity or any of the three field names are skipped.
            if (entityDy == null || !HRStringUtils.isNotEmpty(privacyField)
                    || !HRStringUtils.isNotEmpty(personField)
                    || !HRStringUtils.isNotEmpty(personFieldIdType)) {
                continue;
            }
            // Example: entity number "e1", personfield "person" and type "id" give the key
            // "e1,person,id". A second privacy field with the same three values joins the same
            // inner map, so one load and one save cover both fields; the same field listed twice
            // keeps the later result.
            String key = getMapKey(entityDy.getString("number"), personField, personFieldIdType);
            Map<String, Object> fieldMap = entityMap.getOrDefault(key, Maps.newHashMapWithExpectedSize(4));
            fieldMap.put(privacyField, result);
            entityMap.put(key, fieldMap);
        }
    }

    /**
     * 根据实体及其隐私字段进行更新
     *
     * @param entityMap         实体及其隐私字段
     * @param dataSubjectIds     需要更新的数据的过滤id
     * @param dataSubjectIdType 过滤id的类型
     */
    private void updateByEntity(Map<String, Map<String, Object>> entityMap, List<Object> dataSubjectIds, String dataSubjectIdType) {
        logger.info("entityMap:{}", entityMap.toString());
        for (Map.Entry<String, Map<String, Object>> entityEntry : entityMap.entrySet()) {
            // key按逗号分割为[实体编码，过滤字段，过滤字段类型]
            String[] keys = entityEntry.getKey().split(",");
            HRBaseServiceHelper helper = new HRBaseServiceHelper(keys[0]);
            List<Object> ids = idTransformation(dataSubjectIds, dataSubjectIdType, keys[2]);
            // Each entity gets a single "in" query on its filter field, and every loaded row
            // receives all grouped field values before one batch save.
            QFilter filter = new QFilter(keys[1], "in", ids);
            DynamicObject[] dys = helper.loadDynamicObjectArray(new QFilter[]{filter});
            for (DynamicObject dy : dys) {
                for (Map.Entry<String, Object> fieldEntry : entityEntry.getValue().entrySet()) {
                    dy.set(fieldEntry.getKey(), fieldEntry.getValue());
                }
            }
            helper.save(dys);
        }
    }

    /**
     * 根据过滤id的类型和过滤字段的类型转换过滤id
     *
     * @param dataSubjectIds     数据主体过滤id
     * @param dataSubjectIdType 数据主体id类型
     * @param personFieldIdType 过滤字段类型
     * @return 可用于实体过滤的过滤id
     */
    private List<Object> idTransformation(List<Object> dataSubjectIds, String dataSubjectIdType, String personFieldIdType) {
        // 暂不转换，直接返回原id
        return dataSubjectIds;
    }

    private String getMapKey(Object... args) {
        // Locale.ROOT keeps the format independent of the server locale.
        return String.format(Locale.ROOT, "%s,%s,%s", args);
    }
}
