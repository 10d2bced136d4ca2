/*
 * Edits one family member of a candidate and writes it back to the candidate's hcf_canfamily
 * records. On open it sets the candidate from the custom parameters. When an id is given, it loads
 * that member's row using a comma-separated property list that extension fields can widen and
 * extension plugins can replace. A save is cancelled when the onboarding bill is enrolled or an
 * identical member already exists. A successful save rebuilds the record, submits it, refreshes
 * the opening form and closes. Unsaved changes block a close, and outside VIEW status closing
 * releases the onboarding bill lock and the data mutex.
 */
package kd.hr.hom.formplugin.web.personmange.personinfo;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.extension.ICanFamilyService;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.impl.extension.PersonInfoExService;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.domain.service.common.IHomDataMutexService;
import kd.hr.hom.common.util.PutValueToModelUtils;
import kd.hr.hom.formplugin.web.base.HomDataBaseEdit;

public class CanFamilyEditPlugin extends HomDataBaseEdit {
    private static final Log logger = LogFactory.getLog(CanFamilyEditPlugin.class);
    /**
     * Comma-separated property list used both for the query and for copying values into the model.
     * It is an instance field because afterCreateNewData extends or replaces it for each form.
     */
    private String CANFAMILY_PROPERTIES = "name,familymembship,mobilephone,contactaddr,country,workunit";
    private static final String BTN_SAVE = "btnsave";
    private static final String KEY_NAME = "name";
    private static final String KEY_FAMILYMEMBSHIP = "familymembship";
    private static final String KEY_MOBILEPHONE = "mobilephone";
    private static final String KEY_CONTACTADDR = "contactaddr";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_WORKUNIT = "workunit";

    public CanFamilyEditPlugin() {
    }

    /**
     * VIEW status hides the save button. Without an id custom parameter the form holds a new
     * record, and only the candidate is set.
     */
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String status = formShowParameter.getStatus().name();
        if (HRStringUtils.equals(status, "VIEW")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btnsave"});
        }

        Long candidateId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("candidateid"));
        this.getView().getModel().setValue("candidate", candidateId);
        Long maidId = (Long)formShowParameter.getCustomParam("id");
        if (!HRObjectUtils.isEmpty(maidId)) {

            // Extension fields are appended before the plugins run, so a plugin that returns a
            // non-empty list discards them along with the defaults.
            Set<String> exFields = PersonInfoExService.getExFields(this.getView());
            if (!CollectionUtils.isEmpty(exFields)) {
                this.CANFAMILY_PROPERTIES = this.CANFAMILY_PROPERTIES + "," + String.join(",", exFields);
            }

            Map<String, String> entityFields = new HashMap(2);
            // extension plugins may replace the whole property list to query
            HRPluginProxy<ICanFamilyService> hrPluginProxy = HRPlugInProxyFactory.create(null, ICanFamilyService.class, "kd.hr.hom.business.application.extension.ICanFamilyService", null);
            // Each non-empty result overwrites the list, so among several results the last
            // non-empty one wins. The SDK proxy below runs afterwards and overrides this one in
            // the same way.
            hrPluginProxy.callReplace((given0) -> {
                return ((ICanFamilyService)given0).getCanFamilyExtProperties();
            }).forEach((properties) -> {
                if (HRStringUtils.isNotEmpty(properties)) {
                    this.CANFAMILY_PROPERTIES = properties;
                }

            });
            HRPluginProxy<kd.sdk.hr.hom.business.personinfo.ICanFamilyService> hrPluginProxySdk = HRPlugInProxyFactory.create(null, kd.sdk.hr.hom.business.personinfo.ICanFamilyService.class, "kd.sdk.hr.hom.business.personinfo.ICanFamilyService", null);
            hrPluginProxySdk.callReplace((given0) -> {
                return ((kd.sdk.hr.hom.business.personinfo.ICanFamilyService)given0).getCanFamilyExtProperties();
            }).forEach((properties) -> {
                if (HRStringUtils.isNotEmpty(properties)) {
                    this.CANFAMILY_PROPERTIES = properties;
                }

            });
            // The same list drives the query and the later split into model fields, so every
            // queried property is also copied into the model.
            entityFields.put("hcf_canfamily", this.CANFAMILY_PROPERTIES);
            Map<String, DynamicObjectCollection> map = IHomToHcfAppService.getInstance().getCandidate(candidateId, entityFields, 0L);
            DynamicObjectCollection canFamilyCollection = map.get("hcf_canfamily");
            // Only the first row whose id matches is copied into the model. If none matches, the
            // form stays empty apart from the candidate.
            Iterator iterator = canFamilyCollection.iterator();

            while(iterator.hasNext()) {
                DynamicObject dynamicObject = (DynamicObject)iterator.next();
                if (dynamicObject.getLong("id") == maidId) {
                    PutValueToModelUtils.putValueToModel(this.getView(), dynamicObject, this.CANFAMILY_PROPERTIES.split(","));
                    break;
                }
            }
        }

    }

    /**
     * A close with unsaved changes is cancelled and handed to clickCancelChanged, unless
     * updateCanFamilyView has set isalreadyclose after a save. VIEW status returns early without
     * releasing anything. Otherwise the onboarding bill lock under hom_canfamily_edit and the data
     * mutex on the parent view are released, and a failed mutex release is only logged.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String isAlreadyClose = this.getPageCache().get("isalreadyclose");
        if (this.getModel().getDataChanged() && HRStringUtils.isEmpty(isAlreadyClose)) {
            e.setCancel(true);
            this.clickCancelChanged("cancel");
        } else {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (HRStringUtils.equalsIgnoreCase(status.name(), "VIEW")) {
                return;
            }

            Long onbrdBillId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
            IOnbrdCommonAppService.getInstance().releaseLockWithOnbrdBill(onbrdBillId, "hom_canfamily_edit");
            Long id = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
            boolean flag = IHomDataMutexService.getInstance().releaseLock(this.getView().getParentView());
            if (!flag) {
                logger.info("release DataMutex fail {}", id);
            }
        }

    }

    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(new String[]{"btnsave"});
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        this.checkDataValidate(args);
    }

    /**
     * Only a successful save writes the record. The write comes before updateCanFamilyView because
     * that method closes the form.
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
        if (success && "save".equals(afterDoOperationEventArgs.getOperateKey())) {
            this.updateOrSaveCanFamilyInfo();
            this.updateCanFamilyView();
        }

    }

    /**
     * Two checks cancel the operation: an enrolled onboarding bill, or a duplicate member. The
     * duplicate check is skipped when no relation is chosen, since its filter needs the relation's
     * id.
     */
    public void checkDataValidate(BeforeDoOperationEventArgs args) {
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        if (IOnbrdCommonAppService.getInstance().isEnrolledWithTip(this.getView(), onbrdId)) {
            args.setCancel(true);
        } else {
            DynamicObject dyo = this.getModel().getDataEntity();
            String name = dyo.getString("name");
            DynamicObject relation = dyo.getDynamicObject("familymembship");
            String mobilephone = dyo.getString("mobilephone");
            String errMsg = "";
            if (relation != null && this.validateSameFamily(name, relation, mobilephone)) {
                errMsg = ResManager.loadKDString("此家庭成员数据已存在，请勿重复添加", "CanFamilyEdit_3", "hr-hom-formplugin", new Object[0]);
                this.getView().showErrorNotification(errMsg);
                args.setCancel(true);
            }

        }
    }

    /**
     * A duplicate is another hcf_canfamily row of the same candidate with the same name, relation
     * id and mobile phone. The current id custom parameter is excluded so an unchanged record does
     * not match itself. Example: editing record 5 with the same three values as record 7 finds
     * record 7 and returns true.
     */
    private boolean validateSameFamily(String name, DynamicObject relation, String mobilephone) {
        Long candidateId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("candidateid"));
        QFilter filter = (new QFilter("name", "=", name)).and("familymembship", "=", relation.get("id")).and("mobilephone", "=", mobilephone).and("id", "!=", this.getView().getFormShowParameter().getCustomParams().get("id"));
        DynamicObjectCollection entity = IHomToHcfAppService.getInstance().getHisMultiRowEntity(candidateId, "hcf_canfamily", new QFilter[]{filter});
        return !CollectionUtils.isEmpty(entity);
    }

    /**
     * Setting isalreadyclose first lets beforeClosed skip the unsaved-change check during the
     * close below. When the hom_canfamily_show marker param is present, the view two levels up is
     * refreshed and notified; otherwise the direct parent is.
     */
    private void updateCanFamilyView() {
        this.getPageCache().put("isalreadyclose", "1");
        if (HRStringUtils.equals("hom_canfamily_show", (String)this.getView().getFormShowParameter().getCustomParam("hom_canfamily_show"))) {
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
     * Builds a new hcf_canfamily object from the model rather than saving the form's own entity.
     * When the id matches an existing history row, that row's boid is carried over; a new record,
     * or an id with no row, leaves boid null. The six standard fields are copied first, then
     * extension field values, and then the SDK plugin may change the object from the model. The
     * result is submitted as a list holding one map with one single-item collection.
     */
    private void updateOrSaveCanFamilyInfo() {
        DynamicObject familyDyo = null;
        Long id = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
        Long candidateId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("candidateid"));
        if (!HRObjectUtils.isEmpty(id)) {
            DynamicObjectCollection coll = IHomToHcfAppService.getInstance().getHisMultiRowEntityById(id, candidateId, "hcf_canfamily");
            if (!CollectionUtils.isEmpty(coll)) {
                familyDyo = coll.get(0);
            }
        }

        DynamicObject personBaseDy = new DynamicObject(MetadataServiceHelper.getDataEntityType("hcf_canfamily"));
        if (familyDyo == null) {
            personBaseDy.set("boid", (Object)null);
        } else {
            personBaseDy.set("boid", familyDyo.getLong("boid"));
        }

        personBaseDy.set("candidate", this.getView().getModel().getValue("candidate"));
        personBaseDy.set("name", this.getView().getModel().getValue("name"));
        personBaseDy.set("mobilephone", this.getView().getModel().getValue("mobilephone"));
        personBaseDy.set("contactaddr", this.getView().getModel().getValue("contactaddr"));
        personBaseDy.set("country", this.getView().getModel().getValue("country"));
        personBaseDy.set("familymembship", this.getView().getModel().getValue("familymembship"));
        personBaseDy.set("workunit", this.getView().getModel().getValue("workunit"));
        PersonInfoExService.setExFieldValue(this.getView(), personBaseDy);
        HRPluginProxy<kd.sdk.hr.hom.business.personinfo.ICanFamilyService> hrPluginProxySdk = HRPlugInProxyFactory.create(null, kd.sdk.hr.hom.business.personinfo.ICanFamilyService.class, "kd.sdk.hr.hom.business.personinfo.ICanFamilyService", null);
        hrPluginProxySdk.callReplace((service) -> {
            service.setDataModel(personBaseDy, this.getView().getModel());
            return null;
        });
        DynamicObjectCollection dycCollection = new DynamicObjectCollection();
        dycCollection.add(personBaseDy);
        Map<String, DynamicObjectCollection> map = new HashMap(2);
        map.put("hcf_canfamily", dycCollection);
        List<Map<String, DynamicObjectCollection>> list = new ArrayList(1);
        list.add(map);
        IHomToHcfAppService.getInstance().saveOrUpdateCandidates(list);
    }
}
