/*
 * Makes bills take effect as personnel changes through the IHPFSNewChgService of the hpfs app.
 * saveHPFSEffectMessage runs each bill through setPreProperty and then setBillProperty. It then
 * makes one remote call that builds PerChgBizInfoNew objects for the whole batch, lets the
 * subclass add custom entities, asks the service to apply them, and finally calls saveEntryFields.
 * Subclasses supply the four abstract steps. isNewChgAction is a separate static switch read from
 * a dev parameter.
 */
package kd.hr.hom.business.domain.service.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hom.business.application.hpfs.IDevParamConfigExternalService;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;

/**
 * 业务单据生效人员异动（新版变动操作）的模板：单据补全异动参数、由人员档案服务生成异动信息、补充自定义实体后生效
 */
public abstract class HPFSTemplatePropertyHandler {

    private static final Log LOGGER = LogFactory.getLog(HPFSTemplatePropertyHandler.class);

    /**
     * The app and service names sent with both remote calls.
     */
    private static final String APP_HPFS = "hpfs";
    private static final String SERVICE_NEW_CHG = "IHPFSNewChgService";

    /**
     * 是否启用新版变动操作
     *
     * @param businessKey 人员档案开发参数的业务标识，如 "hom_onbrd_hpfs_new"
     */
    public static boolean isNewChgAction(String businessKey) {
        String businessValue = IDevParamConfigExternalService.getInstance().getValueByKey(businessKey);
        // parseBoolean gives true only for "true" in any case. A null, empty or other value gives
        // false.
        return Boolean.parseBoolean(businessValue);
    }

    /**
     * 生效单据的人员异动
     *
     * @param bills 完整单据
     */
    public void saveHPFSEffectMessage(DynamicObject[] bills) {
        // A null or empty array returns before any subclass hook or remote call.
        if (HRArrayUtils.isEmpty(bills)) {
            return;
        }
        // Every bill is prepared before the single batch build call below.
        for (DynamicObject bill : bills) {
            setPreProperty(bill);
            setBillProperty(bill);
        }
        // The entity name comes from the first bill alone, so the whole array is sent under that
        // bill's entity type.
        String billEntity = bills[0].getDataEntityType().getName();
        List<PerChgBizInfoNew> perChgBizInfoNews = toPerChgBizInfoNews(HRMServiceHelper.invokeHRService(APP_HPFS,
            SERVICE_NEW_CHG, "buildPerChgBizInfos", new Object[] {billEntity, bills}));
        // With nothing built, buildCustomPersonParams and the effect call are skipped, but
        // saveEntryFields still runs.
        if (perChgBizInfoNews.isEmpty()) {
            LOGGER.info("saveHPFSEffectMessage: no person change built, billEntity:{}", billEntity);
        } else {
            // Reached only with a non-empty list, which toPerChgBizInfoNews always creates as an
            // ArrayList. The subclass therefore gets a mutable list, never the immutable empty
            // one.
            buildCustomPersonParams(perChgBizInfoNews, bills);
            HRMServiceHelper.invokeHRService(APP_HPFS, SERVICE_NEW_CHG, "effectPerChgBizInfos",
                new Object[] {perChgBizInfoNews});
        }
        // Runs on both branches, after the effect call when there is one.
        saveEntryFields(bills);
    }

    /**
     * 异动前的单据参数（人员、生效日期等）
     */
    public abstract void setPreProperty(DynamicObject bill);

    /**
     * 单据字段转为异动实体字段
     */
    public abstract void setBillProperty(DynamicObject bill);

    /**
     * 补充异动中需单独生成的自定义实体
     */
    public abstract void buildCustomPersonParams(List<PerChgBizInfoNew> perChgBizInfoNews, DynamicObject[] bills);

    /**
     * 保存补全了异动参数的单据
     */
    public abstract void saveEntryFields(DynamicObject[] bills);

    /**
     * Normalizes the remote result. A Map is replaced by its "data" entry, and anything that is
     * not then a List gives an empty list. List items of other types are dropped, so {"data":
     * [info, "x"]} gives [info], and a null result gives an empty list.
     */
    private List<PerChgBizInfoNew> toPerChgBizInfoNews(Object result) {
        Object data = result instanceof Map ? ((Map<?, ?>) result).get("data") : result;
        if (!(data instanceof List)) {
            return Collections.emptyList();
        }
        List<PerChgBizInfoNew> perChgBizInfoNews = new ArrayList<>();
        for (Object item : (List<?>) data) {
            if (item instanceof PerChgBizInfoNew) {
                perChgBizInfoNews.add((PerChgBizInfoNew) item);
            }
        }
        return perChgBizInfoNews;
    }
}
