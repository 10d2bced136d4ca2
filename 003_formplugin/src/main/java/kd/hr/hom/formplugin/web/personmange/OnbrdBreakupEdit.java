/*
 * Handles the OK button of the breakup dialog. The bill ids passed in the custom parameter,
 * together with the dialog's entity, are validated by the breakup app service, and any results are
 * shown as one notification. Only when validation returns nothing does it run the breakup with the
 * dialog's type, reason and remarks. It then returns the boolean outcome to the parent page and
 * closes.
 */
package kd.hr.hom.formplugin.web.personmange;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hom.business.application.onbrd.IOnbrdBreakupAppService;
import kd.sdk.hr.common.entity.ValidResult;
import kd.sdk.hr.common.enums.TipTypeEnum;

/**
 * 入职单终止（放弃入职）页面插件：校验放弃类型、原因后终止所选入职单，结果返回打开本页的页面
 */
public class OnbrdBreakupEdit extends HRDataBaseEdit {

    private static final String BTN_OK = "btnok";

    private static final String BREAKUP_ONBRD_PERSON_IDS = "breakup_onbrd_person_ids";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control && BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            doBreakup();
        }
    }

    /**
     * 校验不通过时提示校验信息；通过则终止入职单，把是否成功返回父页面并关闭本页
     */
    private void doBreakup() {
        // The parent must pass the ids under this custom parameter; the same list goes to
        // validation and to the breakup.
        List<Object> onbrdIds = this.getView().getFormShowParameter().getCustomParam(BREAKUP_ONBRD_PERSON_IDS);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        IOnbrdBreakupAppService breakupAppService = IOnbrdBreakupAppService.getInstance();
        Map<Long, ValidResult> validResults = breakupAppService.validateBreakupData(onbrdIds, dataEntity);
        // An empty map means every bill passed. Any entry, whether error or tip, stops the
        // breakup.
        if (!validResults.isEmpty()) {
            // Duplicate messages are dropped and the rest are joined with no separator, in the
            // map's iteration order.
            String message = validResults.values().stream().map(ValidResult::getMessage).distinct()
                    .collect(Collectors.joining());
            // A single ERROR-type result makes the whole joined text an error notification;
            // otherwise it is shown as a tip.
            if (validResults.values().stream().anyMatch(result -> TipTypeEnum.ERROR.getName().equals(result.getTipType()))) {
                this.getView().showErrorNotification(message);
            } else {
                this.getView().showTipNotification(message);
            }
            return;
        }
        boolean success = breakupAppService.doSomethingsWithBreakup(onbrdIds, dataEntity.getDynamicObject("breakuptype"),
                dataEntity.getDynamicObject("breakupreason"), dataEntity.getString("breakupremarks"), this);
        // The parent receives the boolean even when it is false, and the dialog closes in both
        // cases.
        this.getView().returnDataToParent(success);
        this.getView().close();
    }
}
