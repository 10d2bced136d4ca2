/*
 * Builds the modal hom_approverejectview form used to reject marked fields of a collect bill. It
 * needs the calling page's id in params, finds that view in the current session, and reads the
 * marked fields from its page cache under "approveList". Each of these steps raises a
 * KDBizException when its value is missing. The bill's collect-config history record is then
 * loaded, and ICollectService converts it into an InfoGroupConfigEntity, which is passed to the
 * form along with the mark list, bill id and parent page id.
 */
package kd.hr.hom.business.application.impl.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.repository.config.CollectConfigRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.collect.ICollectService;
import kd.hr.hom.business.domain.service.common.IBuildShowFormStrategyService;
import kd.hr.hom.common.entity.InfoGroupConfigEntity;

import org.apache.commons.collections.MapUtils;

public class BuildApproveRejectFormStrategy implements IBuildShowFormStrategyService {

    private static final String APPROVE_LIST = "approveList";

    @Override
    public FormShowParameter buildFormShowParameter(Long billId, Map<String, Object> params) {
        if (MapUtils.isEmpty(params) || HRObjectUtils.isEmpty(params.get("pageId"))) {
            throw new KDBizException(ResManager.loadKDString("缺少参数：pageId", "BuildApproveRejectFormStrategy_1",
                    "hr-hom-business", new Object[0]));
        }
        // Concatenating with "" turns the stored pageId into a String, whatever its type.
        String pageId = "" + params.get("pageId");

        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (HRObjectUtils.isEmpty(view)) {
            throw new KDBizException(ResManager.loadKDString("pageId有误", "BuildApproveRejectFormStrategy_2",
                    "hr-hom-business", new Object[0]));
        }
        // An empty cache entry means no fields were marked, so the popup is refused.
        String approveStr = view.getPageCache().get(APPROVE_LIST);
        if (HRStringUtils.isEmpty(approveStr)) {
            throw new KDBizException(ResManager.loadKDString("请先标记需要驳回的字段", "BuildApproveRejectFormStrategy_0",
                    "hr-hom-business", new Object[0]));
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hom_approverejectview");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam(APPROVE_LIST, approveStr);
        formShowParameter.setCustomParam("id", billId);
        formShowParameter.setCustomParam("bizParentViewId", pageId);
        // Only the collectconfighis field is loaded, and its id is then read through the dotted
        // path collectconfighis.id.
        DynamicObject dy = HomCommonRepository.queryDynamicObjectByPk("hom_collect", "collectconfighis",
            billId);
        long collectConfigHisId = dy.getLong("collectconfighis.id");
        DynamicObject dataEntity =
            CollectConfigRepository.queryCollectConfigHisById("", collectConfigHisId);
        InfoGroupConfigEntity infoGroupConfigEntity =
            ServiceFactory.getService(ICollectService.class).transferDynToEntity(dataEntity);
        formShowParameter.setCustomParam("infoGroupConfig", infoGroupConfigEntity);
        return formShowParameter;
    }

}
