/*
 * Builds the show parameters for a modal hom_approvefailpop form, whose close callback is routed
 * to CollectApprovingPlugin under the action key "approvefail".
 */
package kd.hr.hom.business.application.impl.common;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hom.business.domain.service.common.IBuildShowFormStrategyService;

public class BuildApproveFailFormStrategy implements IBuildShowFormStrategyService {

    @Override
    public FormShowParameter buildFormShowParameter(Long billId,Map<String, Object> params) {
        FormShowParameter formShowParameter = new FormShowParameter();
        // The plugin is named by class string, so closing the popup calls back into that plugin
        // with "approvefail".
        formShowParameter.setCloseCallBack(new CloseCallBack(
                "kd.hr.hom.formplugin.web.activity.CollectApprovingPlugin", "approvefail"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("hom_approvefailpop");

        return formShowParameter;
    }

}
