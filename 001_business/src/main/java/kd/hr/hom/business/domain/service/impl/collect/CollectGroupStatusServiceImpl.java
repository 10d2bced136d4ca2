/*
 * Keeps one status record per collect activity in hom_collectgroupstatus, holding an entry for
 * each info group of the activity's matched template. The record is created the first time it is
 * needed, with every entry set to UN_COMPLETE. Each status method loads the activity and calls
 * saveCollectGroupStatus so the record exists. It then reads the record back by collectactivity,
 * changes the entries whose infogroup id is in the given list, and writes the whole record back.
 * setActiveStatusCompleted is the exception: it works on an existing record only and never creates
 * one.
 */
package kd.hr.hom.business.domain.service.impl.collect;

import java.text.MessageFormat;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.repository.config.CollectConfigRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.collect.ICollectGroupStatusService;
import kd.hr.hom.business.domain.service.collect.ICollectService;
import kd.hr.hom.common.entity.InfoGroupConfigEntity;
import kd.hr.hom.common.enums.InfoGroupStatusEnum;

public class CollectGroupStatusServiceImpl implements ICollectGroupStatusService {
    private static final Log logger = LogFactory.getLog(CollectGroupStatusServiceImpl.class);

    /**
     * Creates the status record for an activity once a template is matched, and skips creation
     * when a record for that activity already exists. This lets every other method here call it
     * before reading.
     */
    @Override
    public void saveCollectGroupStatus(DynamicObject dynamicObject) {
        if (HRObjectUtils.isEmpty(dynamicObject)) {
            logger.warn("collect activity is empty");
            return;
        }
        // Only the id is taken from the argument; the activity is reloaded so collectconfighis
        // comes from the stored row rather than from the caller's copy.
        long id = dynamicObject.getLong("id");

        dynamicObject = HomCommonRepository.queryDynamicObjectByPk("hom_collect", "", id);
        long collectConfigHisId = dynamicObject.getLong("collectconfighis.id");
        // A zero history id means no template is linked yet, so nothing is created.
        // CollectMatchTemplateServiceImpl calls this method again after it sets collectconfighis.
        if (collectConfigHisId == 0) {
            logger.info(MessageFormat.format("采集活动{0}未匹配到采集模板", id));
            return;
        }
        try {
            // Only the id field is loaded because this query just tests whether a record exists.
            DynamicObject dyn = HomCommonRepository.queryDynamicObject("hom_collectgroupstatus",
                    "id", new QFilter("collectactivity", "=", id));
            if (!HRObjectUtils.isEmpty(dyn)) {
                logger.info(MessageFormat.format("采集活动{0}已初始化数据，不再重复创建", id));
                return;
            }
            // Info groups are read from the template history version that the activity references,
            // not from the current config.
            DynamicObject dataEntity = CollectConfigRepository.queryCollectConfigHisById("", collectConfigHisId);
            InfoGroupConfigEntity infoGroupConfigEntity = ServiceFactory.getService(ICollectService.class).transferDynToEntity(dataEntity);
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hom_collectgroupstatus");
            DynamicObject collectGroupStatus = hrBaseServiceHelper.generateEmptyDynamicObject();
            collectGroupStatus.set("collectactivity", id);
            // One entry is added per info group, each starting as UN_COMPLETE. For example, a
            // template with three groups yields three UN_COMPLETE entries.
            infoGroupConfigEntity.getInfoGroupEntityList().forEach(infoGroupEntity -> {
                DynamicObject infogroupentry = collectGroupStatus.getDynamicObjectCollection("infogroupentry").addNew();
                infogroupentry.set("infogroup", infoGroupEntity.getInfoGroupId());
                infogroupentry.set("infogroupstatus", InfoGroupStatusEnum.UN_COMPLETE.getStatus());
            });
            hrBaseServiceHelper.saveOne(collectGroupStatus);
            dynamicObject = HomCommonRepository.queryDynamicObjectByPk("hom_collect", "", id);
            logger.info(MessageFormat.format("采集活动{0}初始化数据成功", id));
        } catch (Exception e) {
            logger.error(MessageFormat.format("采集活动{0}初始化数据失败", id), e);
        }
    }

    /**
     * Sets the listed info groups to COMPLETE. Entries not in the list keep their status, and ids
     * with no entry are ignored. For example, entries {10: UN_COMPLETE, 20: UN_COMPLETE} with the
     * list [20, 30] leave 10 as it was, make 20 COMPLETE and ignore 30.
     */
    @Override
    public void completeCollectGroup(List<Long> completeInfoGroupId, Long activityId) {
        DynamicObject dyn = HomCommonRepository.queryDynamicObjectByPk("hom_collect", "", activityId);
        if (HRObjectUtils.isEmpty(dyn)) {
            logger.warn("collect activity is empty");
            return;
        }
        saveCollectGroupStatus(dyn);

        DynamicObject collectGroupDyn = HomCommonRepository.queryDynamicObject("hom_collectgroupstatus", "",
                new QFilter("collectactivity", "=",
                        dyn.getLong("id")));
        // The boxed id from getLong is compared by equals through List.contains, so matching is by
        // value.
        collectGroupDyn.getDynamicObjectCollection("infogroupentry").forEach(dynamicObject -> {
            if (completeInfoGroupId.contains(dynamicObject.getLong("infogroup.id"))) {
                dynamicObject.set("infogroupstatus", InfoGroupStatusEnum.COMPLETE.getStatus());
            }
        });
        HomCommonRepository.updateDynamicObject("hom_collectgroupstatus", collectGroupDyn);
    }

    /**
     * Resets the listed info groups to UN_COMPLETE, following the same load, ensure, update and
     * save sequence as completeCollectGroup.
     */
    @Override
    public void setCollectGroupUndo(List<Long> unCompleteInfoGroupId, Long activityId) {
        DynamicObject dyn = HomCommonRepository.queryDynamicObjectByPk("hom_collect", "", activityId);
        saveCollectGroupStatus(dyn);
        DynamicObject collectGroupDyn = HomCommonRepository.queryDynamicObject("hom_collectgroupstatus", "",
                new QFilter("collectactivity", "=",
                        dyn.getLong("id")));
        collectGroupDyn.getDynamicObjectCollection("infogroupentry").forEach(dynamicObject -> {
            if (unCompleteInfoGroupId.contains(dynamicObject.getLong("infogroup.id"))) {
                dynamicObject.set("infogroupstatus", InfoGroupStatusEnum.UN_COMPLETE.getStatus());
            }
        });
        HomCommonRepository.updateDynamicObject("hom_collectgroupstatus", collectGroupDyn);
    }

    /**
     * Sets the listed groups to COMPLETE unless they are currently REJECT. For example, with 10
     * REJECT and 20 UN_COMPLETE and the list [10, 20], only 20 becomes COMPLETE.
     */
    @Override
    public void completeUnRejectCollectGroup(List<Long> completeInfoGroupId, Long activityId) {
        DynamicObject dyn = HomCommonRepository.queryDynamicObjectByPk("hom_collect", "", activityId);
        saveCollectGroupStatus(dyn);
        DynamicObject collectGroupDyn = HomCommonRepository.queryDynamicObject("hom_collectgroupstatus", "",
                new QFilter("collectactivity", "=",
                        dyn.getLong("id")));
        collectGroupDyn.getDynamicObjectCollection("infogroupentry").forEach(dynamicObject -> {
            if (completeInfoGroupId.contains(dynamicObject.getLong("infogroup.id")) && !InfoGroupStatusEnum.REJECT.getStatus().equals(dynamicObject.getString("infogroupstatus"))) {
                dynamicObject.set("infogroupstatus", InfoGroupStatusEnum.COMPLETE.getStatus());
            }
        });
        HomCommonRepository.updateDynamicObject("hom_collectgroupstatus", collectGroupDyn);
    }

    /**
     * Counts the entries whose status equals COMPLETE. Because the record is created first with
     * UN_COMPLETE entries, a newly matched activity returns 0.
     */
    @Override
    public Long getCompleteCollectGroup(Long activityId) {
        DynamicObject dyn = HomCommonRepository.queryDynamicObjectByPk("hom_collect", "", activityId);
        saveCollectGroupStatus(dyn);
        DynamicObject collectGroupDyn = HomCommonRepository.queryDynamicObject("hom_collectgroupstatus", "",
                new QFilter("collectactivity", "=",
                        dyn.getLong("id")));
        return collectGroupDyn.getDynamicObjectCollection("infogroupentry").stream().filter(dynamicObject -> InfoGroupStatusEnum.COMPLETE.getStatus().equals(dynamicObject.get("infogroupstatus"))).count();
    }

    /**
     * A general form of the methods above: the caller chooses the status applied to every listed
     * group.
     */
    @Override
    public void setCollectGroupStatus(List<Long> unCompleteInfoGroupId, Long activityId, InfoGroupStatusEnum statusEnum) {
        DynamicObject dyn = HomCommonRepository.queryDynamicObjectByPk("hom_collect", "", activityId);
        saveCollectGroupStatus(dyn);
        DynamicObject collectGroupDyn = HomCommonRepository.queryDynamicObject("hom_collectgroupstatus", "",
                new QFilter("collectactivity", "=",
                        dyn.getLong("id")));
        collectGroupDyn.getDynamicObjectCollection("infogroupentry").forEach(dynamicObject -> {
            if (unCompleteInfoGroupId.contains(dynamicObject.getLong("infogroup.id"))) {
                dynamicObject.set("infogroupstatus", statusEnum.getStatus());
            }
        });
        HomCommonRepository.updateDynamicObject("hom_collectgroupstatus", collectGroupDyn);
    }

    /**
     * Reads the record directly, without calling saveCollectGroupStatus, so an activity without a
     * record is only logged. Every REJECT entry is changed, not just selected groups.
     */
    @Override
    public void setActiveStatusCompleted(final String onbrdBillId,final Long activityId) {
        final QFilter activityFilter = new QFilter("collectactivity", "=",activityId);
        final DynamicObject query = HomCommonRepository.queryDynamicObject("hom_collectgroupstatus", "",activityFilter);
        if (HRObjectUtils.isEmpty(query)) {
            logger.warn("collect group status is empty");
            return;
        }
        final DynamicObjectCollection dynamicObjectCollection = query.getDynamicObjectCollection("infogroupentry");
        // rejected info groups are switched to complete
        for (final DynamicObject object: dynamicObjectCollection){
            if (InfoGroupStatusEnum.REJECT.getStatus().equals(object.getString("infogroupstatus"))) {
                object.set("infogroupstatus", InfoGroupStatusEnum.COMPLETE.getStatus());
            }
        }
        HomCommonRepository.updateDynamicObject("hom_collectgroupstatus", query);
    }

}
