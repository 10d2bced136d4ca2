/*
 * Picks a collect template for a collect activity by passing the onboarding bill to the rule
 * engine scene for template matching, keyed by the bill's org number. The engine result is
 * resolved to a hom_infocollectconfig row, and a disabled template ends the match. For an enabled
 * template, its id and version id are stored on the activity. The activity is then saved twice:
 * first with the template link, then with the submitpro value computed from the template's info
 * groups. Last, the group status record is initialised. True is returned only when this whole path
 * finishes; an empty result, a disabled template or any exception returns false.
 */
package kd.hr.hom.business.domain.service.impl.collect;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.collect.ICollectGroupStatusService;
import kd.hr.hom.business.domain.service.collect.ICollectMatchTemplateService;
import kd.hr.hom.business.domain.service.collect.ICollectService;
import kd.hr.hom.business.domain.service.common.IHomRuleEngineService;
import kd.hr.hom.common.entity.InfoGroupConfigEntity;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;

public class CollectMatchTemplateServiceImpl implements ICollectMatchTemplateService {
    private static final Log LOGGER = LogFactory.getLog(CollectMatchTemplateServiceImpl.class);

    @Override
    public boolean matchCollectTemplate(Long onboardId, Long activityId) {
        DynamicObject onbrdbillDyn = HomCommonRepository.queryDynamicObjectByPk("hom_onbrdbilltpl", "",
                onboardId);
        DynamicObject activityDynamicObject = HomCommonRepository.queryDynamicObjectByPk("hom_collect", "",
                activityId);
        IHomRuleEngineService service = ServiceFactory.getService(IHomRuleEngineService.class);
        // The bill is handed to the engine under the key "onbrdbill".
        Map<String, Object> map = new HashMap<>();
        map.put("onbrdbill", onbrdbillDyn);
        try {
            Map<String, Object> resultResp = service.callRuleEngineResult(RuleEngineSceneNumberEnum.RULE_COLLECT_TEMPLATE.getSceneNumber(), onbrdbillDyn.getString("org.number"),
                    map);
            if (HRObjectUtils.isEmpty(resultResp)) {
                return false;
            }
            Object result = resultResp.get("result");
            DynamicObject dynamicObject;
            // the rule engine returns either the template object or its number
            if (HRObjectUtils.isEmpty(result) || !(result instanceof DynamicObject)) {
                // Both branches reload the template from hom_infocollectconfig, so enable, id and
                // vid come from the stored row whichever form the engine returned.
                dynamicObject = HomCommonRepository.queryDynamicObjectByNumber("hom_infocollectconfig", "", result);
            } else {
                dynamicObject = (DynamicObject) result;
                dynamicObject = HomCommonRepository.queryDynamicObjectByPk("hom_infocollectconfig", "", dynamicObject.getLong("id"));
            }

            // Enablement is the string "1"; any other value, including null, counts as disabled.
            if (!"1".equals(dynamicObject.getString("enable"))) {
                LOGGER.warn(result + "template is not enable");
                return false;
            }
            activityDynamicObject.set("collectconfig", dynamicObject.getLong("id"));
            // saveCollectGroupStatus reads collectconfighis.id from the stored activity, so this
            // field must be saved before that call; with it unset, no status record is created.
            activityDynamicObject.set("collectconfighis", dynamicObject.getLong("vid"));
            activityDynamicObject.set("templateresult", "1");
            // This first save persists the template link; submitpro is then computed from the
            // template's info groups and onboarding bill, and saved by the second update.
            HomCommonRepository.updateDynamicObject("hom_collect", activityDynamicObject);
            InfoGroupConfigEntity infoGroupConfigEntity = ServiceFactory.getService(ICollectService.class).transferDynToEntity(dynamicObject);
            activityDynamicObject.set("submitpro", ServiceFactory.getService(ICollectService.class).getSubmitPro(infoGroupConfigEntity, onboardId));
            HomCommonRepository.updateDynamicObject("hom_collect", activityDynamicObject);
            // Only the activity's id is used here, since the status service reloads the activity
            // itself.
            ServiceFactory.getService(ICollectGroupStatusService.class).saveCollectGroupStatus(activityDynamicObject);
            return true;
        } catch (Exception e) {
            LOGGER.error("invoke rule engine error", e);
            return false;
        }


    }
}
