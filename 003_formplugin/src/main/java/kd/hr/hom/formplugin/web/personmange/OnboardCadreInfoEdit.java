/*
 * Links the dispatch number on a re-onboarding form to an existing appointment/removal record.
 * When "appdispatchnum" changes, the feature switch is on and the view type is AGAIN, it looks up
 * the employee's matching record. If a parameter demands confirmation, it caches a flag and the
 * record id and shows an OK/Cancel prompt. Otherwise it writes the id into "appremoverel" at once.
 * While the flag is cached, beforeDoOperation cancels one save or submit. confirmCallBack writes
 * the cached id on Yes and clears the flag either way.
 */
package kd.hr.hom.formplugin.web.personmange;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hom.business.application.hrpi.IHomToHrpiAppService;
import kd.hr.hom.common.enums.ViewTypeEnum;
import kd.sdk.hr.hpfs.business.config.repository.DevParamConfigRepository;

import org.apache.commons.lang3.StringUtils;

public class OnboardCadreInfoEdit extends HRDataBaseEdit {
    /**
     * 发文文号变更时弹窗确认
     */
    private static final String APP_DISPATCH_NUM_CHANGE = "prop_change_save";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        final String operateKey = formOperate.getOperateKey();
        // Only these three operation keys are held back; any other operation runs even while a
        // prompt is pending.
        if ("save".equals(operateKey) || "submit".equals(operateKey)
                || "submiteffect".equals(operateKey)) {
            String appNumChange = getPageCache().get(APP_DISPATCH_NUM_CHANGE);
            // The flag is removed as the operation is cancelled, so only one attempt is blocked. A
            // second click saves even if the prompt was never answered.
            if (StringUtils.isNotBlank(appNumChange)) {
                args.setCancel(true);
                getPageCache().remove(APP_DISPATCH_NUM_CHANGE);
            }
        }
    }

    public Boolean enableSihc(){
        // Asks the "soecs" SystemConfigMService for "enableSihc" through the HR service helper and
        // casts the reply to Boolean.
        Boolean enableSihc = (Boolean)HRMServiceHelper.invokeHRMPService("soecs", "SystemConfigMService", "enableSihc");
        return enableSihc;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        // Only a change to the dispatch number field is handled; every other property change just
        // goes to the parent class.
        if (HRStringUtils.equals(name, "appdispatchnum")) {
            if(!enableSihc()){
                return;
            }
            String viewType = this.getModel().getDataEntity().getString("viewtype");
            // Ordinary onboarding forms skip the lookup; only the AGAIN view type triggers it.
            if(HRStringUtils.equals(viewType, ViewTypeEnum.AGAIN.getCode())){
                // Only the first entry of the change set is passed on.
                appDispatchNumChange(e.getChangeSet()[0]);
            }
        }
    }

    private void appDispatchNumChange(ChangeData changeData) {
        String newDispatchNum = (String) changeData.getNewValue();
        // A blank new value, for example a cleared field, leaves "appremoverel" untouched.
        if (StringUtils.isNotBlank(newDispatchNum)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            long employeeId = dataEntity.getLong("personfield.id");
            // The lookup key is read back from the data entity rather than taken from changeData.
            String appDispatchNum = dataEntity.getString("appdispatchnum");
            DynamicObject appointRemoveRelObj = getAppointRemoveRelObj(appDispatchNum, employeeId);
            // A null here means no match or more than one match, and in both cases nothing is set.
            if (appointRemoveRelObj != null) {
                long appRemRelId = appointRemoveRelObj.getLong("id");
                boolean needConfirmAppointmentWritten = needConfirmAppointmentWritten();
                if (needConfirmAppointmentWritten) {
                    // Both cache entries are written before the prompt opens, because
                    // confirmCallBack reads the id from the cache when the prompt closes.
                    getPageCache().put(APP_DISPATCH_NUM_CHANGE, "1");
                    getPageCache().put("appremoverel", String.valueOf(appRemRelId));
                    // 弹出确认窗口
                    String tipContent = getAppDispatchNumChangeTip(appointRemoveRelObj, dataEntity);
                    // The callback id "appremoverel" is the value confirmCallBack checks to
                    // recognise this prompt.
                    ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("appremoverel", this);
                    this.getView().showConfirm(tipContent, MessageBoxOptions.OKCancel, confirmCallBack);
                } else {
                    // 不用确认，直接设置
                    this.getModel().setValue("appremoverel", appRemRelId);
                }
            }
        }
    }

    /**
     * Builds the prompt text: the localized question filled with the person's name and dispatch
     * number, a CRLF, the label, then the non-blank company, admin org and position names joined
     * by "/". For example, company "A", blank org and position "P" give "A/P".
     */
    private String getAppDispatchNumChangeTip(DynamicObject appointRemoveRelObj, DynamicObject dataEntity) {
        StringBuilder tipContent = new StringBuilder();
        String personName = dataEntity.getString("personfield.person.name");
        String appDispatchNum = dataEntity.getString("appdispatchnum");
        tipContent.append(ResManager
                .loadKDString("检测到员工[{0}]已存在发文文号[{1}]的任命信息，是否确认根据该任命信息进行入职申请？", "OnboardCadreInfoEdit_0",
                        "hr-hom-formplugin", new Object[]{personName, appDispatchNum}));
        tipContent.append("\r\n");
        tipContent.append(ResManager
                .loadKDString("任命信息：", "OnboardCadreInfoEdit_1",
                        "hr-hom-formplugin"));
        List<String> appointRemoveInfoList = Lists.newArrayListWithExpectedSize(3);
        String companyName = appointRemoveRelObj.getString("company.name");
        if (StringUtils.isNotBlank(companyName)) {
            appointRemoveInfoList.add(companyName);
        }
        String adminOrgName = appointRemoveRelObj.getString("adminorgvid.name");
        if (StringUtils.isNotBlank(adminOrgName)) {
            appointRemoveInfoList.add(adminOrgName);
        }
        String positionName = appointRemoveRelObj.getString("positionvid.name");
        if (StringUtils.isNotBlank(positionName)) {
            appointRemoveInfoList.add(positionName);
        }
        tipContent.append(String.join("/", appointRemoveInfoList));
        return tipContent.toString();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Other confirmations on the form are left to the parent class.
        if ("appremoverel".equals(messageBoxClosedEvent.getCallBackId())) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Only Yes applies the record; any other result leaves "appremoverel" as it was.
            if (MessageBoxResult.Yes == result) {
                String appRemRelIdStr = getPageCache().get("appremoverel");
                long appRemRelId = Long.parseLong(appRemRelIdStr);
                this.getModel().setValue("appremoverel", appRemRelId);
            }
            // Runs for every result, so after the prompt closes the next save is no longer
            // cancelled.
            getPageCache().remove(APP_DISPATCH_NUM_CHANGE);
        }
    }

    private DynamicObject getAppointRemoveRelObj(String appDispatchNum, long employeeId) {
        // Queries by employee id and dispatch number through the HRPI application service.
        DynamicObject[] dynamicObjects = IHomToHrpiAppService.getInstance().queryAppointRemovErels(employeeId, appDispatchNum);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }
        // The record is used only when exactly one match exists.
        if (dynamicObjects.length > 1) {
            // 存在多条就不处理
            return null;
        }
        return dynamicObjects[0];
    }

    /**
     * 是否需要确认已存在的任命信息
     */
    private static boolean needConfirmAppointmentWritten() {
        // Reads the parameter stored under business key "confirm_appointment_written" and returns
        // its "businessvalue" flag.
        DynamicObject paramConfig = DevParamConfigRepository.queryConfigByBusinessKey("confirm_appointment_written");
        return paramConfig.getBoolean("businessvalue");
    }
}
