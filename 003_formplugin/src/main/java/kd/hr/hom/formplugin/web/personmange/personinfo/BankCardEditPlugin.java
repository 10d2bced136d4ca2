/*
 * Drives a dialog for adding, viewing or editing one bank card of an onboarding candidate, stored
 * in hcf_canbankcard. When the form opens it either loads the matching row from the candidate's
 * cards or sets a default relation for a new one. While editing, an uploaded card image can fill
 * the account number by OCR, and the account is checked on change and before saving. A successful
 * save writes the row, sets a page-cache flag so closing is not blocked, refreshes the parent form
 * and closes the dialog. Closing otherwise releases the onboarding bill lock.
 */
package kd.hr.hom.formplugin.web.personmange.personinfo;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.cvp.IHomToCvpAppService;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.impl.extension.PersonInfoExService;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.domain.service.common.IBaseDataDomainService;
import kd.hr.hom.common.constant.BaseDataIdConstants;
import kd.hr.hom.common.entity.ocr.AlgoResultData;
import kd.hr.hom.common.util.PutValueToModelUtils;
import kd.hr.hom.formplugin.web.base.HomDataBaseEdit;
import kd.sdk.hr.hom.business.personinfo.IBankCardService;

/**
 * @Description 入职办理-候选人-编辑银行卡信息表单插件
 */
public class BankCardEditPlugin extends HomDataBaseEdit {

  private static final Log LOGGER = LogFactory.getLog(CanFamilyEditPlugin.class);

  private static final String BTN_SAVE = "btn_save";
  // 银行卡属性
  private String CANBANK_PROPERTIES = "name,account,bankdeposit,socialrel,description,cardface,purposemulbase";

  @Override
  public void afterCreateNewData(EventObject e) {
    // 设置查看状态隐藏保存按钮
    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    // The save button is hidden in view mode, but the card is still loaded below so its values can
    // be displayed.
    String status = formShowParameter.getStatus().name();
    if (HRStringUtils.equals(status, "VIEW")) {
      this.getView().setVisible(Boolean.FALSE, new String[] {BTN_SAVE});
    }
    Long candidateId = HRJSONUtils
        .getLongValOfCustomParam(formShowParameter.getCustomParam("candidateid"));
    this.getView().getModel().setValue("candidate", candidateId);
    // A non-empty id means an existing card is opened; without one the form is a new card and only
    // gets the default relation.
    Long maidId = (Long) formShowParameter.getCustomParam("id");
    if (!HRObjectUtils.isEmpty(maidId)) {
      Set<String> exFields = PersonInfoExService.getExFields(this.getView());
      if (!CollectionUtils.isEmpty(exFields)) {
        // Extension fields configured for the view are appended so they are loaded and copied
        // along with the standard fields.
        this.CANBANK_PROPERTIES += "," + String.join(",", exFields);
      }
      Map<String, String> entityFields = new HashMap<>(2);
      HRPluginProxy<IBankCardService> hrPluginProxy = HRPlugInProxyFactory.create(null,
          IBankCardService.class, "kd.sdk.hr.hom.business.personinfo.IBankCardService", null);
      // 扩展插件返回的属性串替换默认属性
      hrPluginProxy.callReplace(service -> service.getExtProperties()).forEach(e1 -> {
        this.CANBANK_PROPERTIES = e1;
      });
      entityFields.put("hcf_canbankcard", this.CANBANK_PROPERTIES);
      Map<String, DynamicObjectCollection> map = IHomToHcfAppService.getInstance()
          .getCandidate(candidateId, entityFields, 0L);
      DynamicObjectCollection canFamilyCollection = map.get("hcf_canbankcard");
      for (DynamicObject obj : canFamilyCollection) {
        if (obj.getLong("id") == maidId.longValue()) {
          PutValueToModelUtils.putValueToModel(this.getView(), obj,
              CANBANK_PROPERTIES.split(","));
          // A stored card with no relation gets the same default base-data relation that a new
          // card receives.
          if (this.getModel().getValue("socialrel") == null) {
            this.getModel().setValue("socialrel",
                IBaseDataDomainService.getInstance().getBaseDataInfoById("hbss_payrollacrelation",
                    BaseDataIdConstants.HBSS_PAYROLLACRELATION_1010, "number"));
          }
          break;
        }
      }
    } else {
      this
          .getModel().setValue("socialrel",
              IBaseDataDomainService.getInstance().getBaseDataInfoById("hbss_payrollacrelation",
                  BaseDataIdConstants.HBSS_PAYROLLACRELATION_1010, "number"));
    }

  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    String name = e.getProperty().getName();
    switch (name) {
      case "cardface":
        // 通过ocr识别图片获取银行卡号
        if (e.getChangeSet() != null && e.getChangeSet().length > 0) {
          Object newValObj = e.getChangeSet()[0].getNewValue();
          if (!HRObjectUtils.isEmpty(newValObj)) {
            String newValStr = newValObj.toString();
            if (IHomToCvpAppService.getInstance().isEnableOcr(this.getView())) {
              setBankOcr(newValStr);
            }
          }
        }
        break;
      case "account":
        // The account is checked each time it changes; a failed check only shows a tip and leaves
        // the typed value in place.
        if (!HRStringUtils.isEmpty(this.getModel().getDataEntity().getString("account"))) {
          String account = this.getModel().getDataEntity().getString("account"); // 校验银行卡号
          Optional<String> accoutOp = IOnbrdCommonAppService.getInstance().checkAccount(account);
          if (accoutOp.isPresent()) {
            this.getView().showTipNotification(accoutOp.get());
          }
        }
        break;
    }
  }
  
  private void setBankOcr(String newValStr) {
    this.getView().showLoading(ResManager.getLocaleString("OCR文本识别中…", "InfoGroupDynViewMobilePlugin_10", "hr-hom-formplugin"));

    try {
      // Every outcome shows a notification: a non-zero error code shows the service description,
      // or a generic tip if it is empty. A zero code with no data or no cardNo shows the same
      // generic tip.
      AlgoResultData resData =  IHomToCvpAppService.getInstance().distinguishOcrImage("hcf_canbankcard", "OPM-BankCard", newValStr);

      LOGGER.info("===resData.errorCode:{}===",resData.getErrorCode());
      LOGGER.info("===resData.description:{}==",resData.getDescription());

      this.getView().hideLoading();
      if (resData.getErrorCode() != 0) {
        if (HRStringUtils.isEmpty(resData.getDescription())) {
          this.getView().showTipNotification(ResManager.loadResFormat("暂未识别到文本信息，请重新上传或手动输入。", "Ocrcomn_4", "hr-hom-formplugin"));
        } else {
          this.getView().showTipNotification(resData.getDescription());
        }
      } else {
        if (resData.getData() == null) {
          this.getView().showTipNotification(ResManager.loadResFormat("暂未识别到文本信息，请重新上传或手动输入。", "Ocrcomn_4", "hr-hom-formplugin"));
        } else {
          JSONObject obj = (JSONObject)resData.getData();
          if (!HRStringUtils.isEmpty(obj.getString("cardNo"))) {

            this.getView().showSuccessNotification(ResManager.loadResFormat("银行卡内容识别成功！", "Bankcard_11", "hr-hom-formplugin"));
            // Recognition only fills an empty account, so a number the user typed is never
            // overwritten; spaces are removed first, so "6222 0000 1111" becomes "622200001111".
            if (HRStringUtils.isEmpty(this.getModel().getDataEntity().getString("account"))) {
              String cardNo = obj.getString("cardNo").replaceAll(" ", "");
              this.getModel().setValue("account", cardNo);
            }

          } else {
            this.getView().showTipNotification(ResManager.loadResFormat("暂未识别到文本信息，请重新上传或手动输入。", "Ocrcomn_4", "hr-hom-formplugin"));
          }
        }
      }
    } catch (Exception exp) {
      LOGGER.error("===ocr bankcard err ===", exp);
      this.getView().showTipNotification(ResManager.loadResFormat("orc识别银行卡号失败", "Bankcard_6", "hr-hom-formplugin"));
    }
  }
  
  @Override
  public void beforeClosed(BeforeClosedEvent e) {
    super.beforeClosed(e);
    String isAlreadyClose = this.getPageCache().get("isalreadyclose");
    // The isalreadyclose flag is set by updateCanBankView after a save, which lets that close go
    // through without asking again about unsaved changes.
    if (this.getModel().getDataChanged() && HRStringUtils.isEmpty(isAlreadyClose)) {
      // 引入弹窗接口后，这里阻止窗口关闭，通过是否保存弹窗来重新判断是否关闭
      e.setCancel(true);
      // The close is cancelled and a save prompt is opened instead; its answer decides whether the
      // dialog closes again.
      this.clickCancelChanged("cancel");
    } else {
      // 是否是查看状态
      OperationStatus status = this.getView().getFormShowParameter().getStatus();
      // View mode returns early, so it releases no lock on the onboarding bill.
      if (HRStringUtils.equalsIgnoreCase(status.name(), "VIEW")) {
        return;
      }
      Long onbrdBillId = HRJSONUtils
          .getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
      boolean flag = IOnbrdCommonAppService.getInstance().releaseLockWithOnbrdBill(onbrdBillId,
          "hom_bankcard_edit");
      if (!flag) {
        LOGGER.info("release DataMutex fail {}", onbrdBillId);
      }
    }
  }

  @Override
  public void registerListener(EventObject eventObject) {
    super.registerListener(eventObject);
    // The click listener on the save button is registered here.
    this.addClickListeners(new String[] {BTN_SAVE});
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    // Validation runs before every operation, and it may cancel the operation.
    checkDataValidate(args);
  }

  @Override
  public void beforeBindData(EventObject eventObject) {
    super.beforeBindData(eventObject);
    if (!IHomToCvpAppService.getInstance().isEnableOcr()) {
      this.getView().setVisible(Boolean.FALSE, new String[] {"ocrtip"});
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
    if (success) {
      if (BTN_SAVE.equals(afterDoOperationEventArgs.getOperateKey())) {
        // Only a successful btn_save writes the card, and the write comes before the refresh and
        // close, so the parent shows the saved data.
        updateOrSaveCanBankInfo();
        updateCanBankView();
      }
    }

  }

  /**
   * 检查数据
   */
  public void checkDataValidate(BeforeDoOperationEventArgs args) {
    // 锁定入职办理单校验
    Long onbrdId = HRJSONUtils
        .getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("onbrdid"));
    // If the onboarding bill is already enrolled, a tip is shown and the operation is cancelled
    // before any field is checked.
    if (IOnbrdCommonAppService.getInstance().isEnrolledWithTip(getView(), onbrdId)) {
      args.setCancel(true);
      return;
    }
    DynamicObject dyo = this.getModel().getDataEntity();
    String errMsg = "";
    if (Objects.isNull(dyo)) {
      errMsg = ResManager.loadKDString("数据不存在", "Bankcard_3", "hr-hom-formplugin");
      this.getView().showErrorNotification(errMsg);
      // The operation is cancelled, but the checks go on, so a missing entity is still tested
      // below as an empty account.
      args.setCancel(true);
    }
    String account = "";
    if (Objects.isNull(dyo) || Objects.isNull(dyo.getString("account"))) {
    } else {
      account = dyo.getString("account");
    }
    // An empty or missing account is passed as "" so the account check decides whether it is
    // accepted.
    Optional<String> accoutOp = IOnbrdCommonAppService.getInstance().checkAccount(account);
    if (accoutOp.isPresent()) {
      this.getView().showTipNotification(accoutOp.get());
      args.setCancel(true);
    }
  }

  /**
   * 保存成功后，刷新父页面数据并关闭当前页面
   */
  private void updateCanBankView() {
    // The flag must be set before close() so that beforeClosed treats the close as already
    // handled.
    this.getPageCache().put("isalreadyclose", "1");
    // When the hom_bankcard_show parameter equals its own key, the card form was opened through an
    // extra layer, so the grandparent view is refreshed instead of the direct parent.
    if (HRStringUtils.equals("hom_bankcard_show",
        (String) this.getView().getFormShowParameter().getCustomParam("hom_bankcard_show"))) {
      this.getView().getParentView().getParentView().updateView();
      this.getView().sendFormAction(this.getView().getParentView().getParentView());
      this.getView().close();
    } else {
      this.getView().getParentView().updateView();
      this.getView().sendFormAction(this.getView().getParentView());
      this.getView().close();
    }
  }

  /**
   * 保存或更新银行卡信息
   */
  private void updateOrSaveCanBankInfo() {
    DynamicObject personBaseDy =
        new DynamicObject(MetadataServiceHelper.getDataEntityType("hcf_canbankcard"));
    Long id = HRJSONUtils
        .getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("id"));
    // Without an id from the show parameters, a new id is generated, so the save inserts a new
    // row; with one, the same id is written back.
    id = Optional.ofNullable(id).orElseGet(() -> ORM.create().genLongId("hcf_canbankcard"));
    personBaseDy.set("id", id);
    personBaseDy.set("candidate", this.getView().getModel().getValue("candidate"));
    personBaseDy.set("cardface", this.getView().getModel().getValue("cardface"));
    personBaseDy.set("name", this.getView().getModel().getValue("name"));
    personBaseDy.set("account", this.getView().getModel().getValue("account"));
    personBaseDy.set("bankdeposit", this.getView().getModel().getValue("bankdeposit"));
    personBaseDy.set("socialrel", this.getView().getModel().getValue("socialrel"));
    personBaseDy.set("description", this.getView().getModel().getValue("description"));
    personBaseDy.set("purposemulbase", this.getView().getModel().getValue("purposemulbase"));
    PersonInfoExService.setExFieldValue(this.getView(), personBaseDy);
    HRPluginProxy<IBankCardService> hrPluginProxy =
        HRPlugInProxyFactory.create(null, IBankCardService.class,
            "kd.sdk.hr.hom.business.personinfo.IBankCardService", null);
    // Extension plugins get the built row and the model and can change the row before it is saved.
    hrPluginProxy.callReplace(service -> {
      service.setDataModel(personBaseDy, this.getView().getModel());
      return null;
    });
    Map<Long, DynamicObjectCollection> entities = Maps.newHashMapWithExpectedSize(1);
    DynamicObjectCollection collection = new DynamicObjectCollection();
    collection.add(personBaseDy);
    // The save map is keyed by the candidate id and holds this single row, so only this card is
    // passed to the save service.
    entities.put(personBaseDy.getLong("candidate.id"), collection);

    // 调用保存服务
    IHomToHcfAppService.getInstance().saveMultiRowEntityWithoutDelete(entities,
        "hcf_canbankcard");
  }
}
