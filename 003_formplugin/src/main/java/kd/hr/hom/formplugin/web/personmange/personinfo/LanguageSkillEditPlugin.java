/*
 * Backs the edit form for one language-skill row of a candidate and copies it to and from the
 * hcf_canlgability entity. When the form opens with an "id" custom param, afterCreateNewData loads
 * the candidate's rows, copies the matching one into the model and binds its attachments; without
 * an id it only sets defaults. The language field gates the certificate field: certificate is
 * disabled until a language is chosen, its F7 list is filtered by that language, and it is cleared
 * when the language changes. beforeDoOperation cancels operations for enrolled onboarding bills or
 * a duplicate language and certificate pair. A successful save builds a new hcf_canlgability
 * object from the model, saves it and its attachments, sets the "isalreadyclose" page-cache flag
 * and closes; beforeClosed reads that flag to skip the unsaved-changes prompt and releases the
 * locks.
 */
package kd.hr.hom.formplugin.web.personmange.personinfo;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.impl.extension.PersonInfoExService;
import kd.hr.hom.business.application.onbrd.IAttachmentAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.domain.service.base.IUploadConfigDomainService;
import kd.hr.hom.business.domain.service.common.IHomDataMutexService;
import kd.hr.hom.common.constant.BaseDataIdConstants;
import kd.hr.hom.common.util.PutValueToModelUtils;
import kd.hr.hom.formplugin.web.base.HomDataBaseEdit;
import kd.sdk.hr.hom.business.personinfo.IBasePeronInfoService;
import kd.sdk.hr.hom.business.personinfo.ILanguageSkillService;

/**
 * @desc 语言技能编辑页 插件
 */
public class LanguageSkillEditPlugin extends HomDataBaseEdit implements BeforeF7SelectListener, UploadListener {

    /**
     * Field list used to read rows on open; it is an instance field that afterCreateNewData
     * extends with extension fields and may overwrite with plugin results.
     */
    private String LANGUAGE_PROPERTIES = "language,certificate,score,readscore,writescore,listenscore,speakscore,signofftime,"
        + "isworkinglanguage,read,write,listen,speak,othercertificate";

    /**
     * Fields copied straight into the model; read, write, listen and speak are left out because
     * langMap copies them under different model names.
     */
    private String LANGUAGE_SHOW_PROPERTIES = "language,certificate,score,readscore,writescore,listenscore,speakscore,signofftime,"
        + "isworkinglanguage,othercertificate";

    private static final String BTN_SAVE = "btnsave";

    private static final String CERTIFICATE = "certificate";
    private static final String LANGUAGETYPE = "languagetype";

    private static final String LANGUAGE = "language";

    /**
     * Attachment type passed to the upload-config lookup when loading and to saveAttachmentToHcf
     * when saving, so both paths use the same type.
     */
    private static final long ATTACH_TYPE = 1057970182745534464L;

    private static final String ATTACHMENT_NAME = "attachmentpanelap";
    /**
     * 最高分值
     */
    public static final String KEY_SCORE = "score";
    /**
     * 阅读打分
     */
    public static final String KEY_READS_CORE = "readscore";

    /**
     * 书写打分
     */
    public static final String KEY_WRITES_CORE = "writescore";

    /**
     * 听力打分
     */
    public static final String KEY_LISTENS_CORE = "listenscore";

    /**
     * 口头打分
     */
    public static final String KEY_SPEAKS_CORE = "speakscore";

    /**
     * 认证时间
     */
    public static final String KEY_SIGNOFFTIME = "signofftime";

    private static final String ISWORKINGLANGUAGE = "isworkinglanguage";

    private static final String OTHERCERTIFICATE = "othercertificate";

    private static final String LISTEN = "listen";

    private static final String SPEAK = "speak";

    private static final String READ = "read";

    private static final String WRITE = "write";


    /**
     * Pairs each model score field with the stored field of the same skill, e.g. listenscore with
     * listen; updateOrSaveLanguageInfo writes the same pairs in reverse.
     */
    Map<String, String> langMap = new ImmutableMap.Builder().put("listenscore", LISTEN).put("speakscore", SPEAK)
            .put("readscore", READ).put("writescore", WRITE).build();

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The F7 listener makes beforeF7Select run for certificate, and the upload listener makes
        // remove run for the attachment panel.
        addClickListeners(BTN_SAVE);

        BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(CERTIFICATE);
        basedataEdit.addBeforeF7SelectListener(this);

        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl(ATTACHMENT_NAME);
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 需先调用基类
        super.beforeClosed(e);
        //如果页面数据以改变，自动拦截并提示保存或直接关闭
        String isAlreadyClose = this.getPageCache().get("isalreadyclose");
        // The flag is set only after a successful save, so closing after a save skips this prompt
        // even if the model still reports changes; any other unsaved close is cancelled and routed
        // to the cancel-changes prompt.
        if (this.getModel().getDataChanged() && HRStringUtils.isEmpty(isAlreadyClose)) {
            e.setCancel(true);
            this.clickCancelChanged("cancel");
        } else {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // View mode returns here, so the release calls below run only for edit-style opens.
            if (HRStringUtils.equalsIgnoreCase(status.name(), OperationStatus.VIEW.name())) {
                return;
            }
            Long onbrdBillId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter()
                    .getCustomParam("onbrdid"));
            // Releases the onboarding-bill lock under this form's key, then the business mutex
            // held by the parent view.
            IOnbrdCommonAppService.getInstance().releaseLockWithOnbrdBill(onbrdBillId, "hom_languageskill_edit");

            //业务互斥锁
            IHomDataMutexService.getInstance().releaseLock(this.getView().getParentView());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Runs for every operation that reaches this handler; the operate key is not checked.
        validateData(args);
    }

    /**
     * 校验数据
     */
    private void validateData(BeforeDoOperationEventArgs args) {
        //已入职时提示并取消操作
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        // An enrolled bill cancels at once, so the duplicate query below is skipped.
        if (IOnbrdCommonAppService.getInstance().isEnrolledWithTip(this.getView(), onbrdId)) {
            args.setCancel(true);
            return;
        }
        DynamicObject dyo =this.getModel().getDataEntity();
        DynamicObject certificateDyo = dyo.getDynamicObject(CERTIFICATE);
        // The language is read from the language field; languagetype is the certificate's own
        // field and is used only in the F7 filter.
        DynamicObject languagetypeDyo = dyo.getDynamicObject(LANGUAGE);
        if (validateSameLangue(certificateDyo,languagetypeDyo)){
            String errMsg = ResManager.loadKDString("此语言证书已存在，请勿重复添加", "LanguageEdit_1", "hr-hom-formplugin",
                    new Object[0]);
            this.getView().showErrorNotification(errMsg);
            args.setCancel(true);
        }

    }

    /**
     * 校验是否有相同语言和语言证书的数据
     */
    private boolean validateSameLangue(DynamicObject certificateDyo, DynamicObject languagetypeDyo) {
        Long candidateId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("candidateid"));
        // If either value is missing, no duplicate can be matched, so the check passes.
        if (certificateDyo == null || languagetypeDyo == null) {
            return false;
        }
        // Matches the same certificate and language but excludes the row whose id is in the custom
        // params, so re-saving an edited row does not match itself.
        QFilter filter = new QFilter(CERTIFICATE, "=",certificateDyo.get("id")).and(new QFilter(LANGUAGE, "=", languagetypeDyo.get("id")))
                .and(new QFilter("id", "!=",this.getView().getFormShowParameter().getCustomParams().get("id")));

        // Any returned row among the candidate's hcf_canlgability rows counts as a duplicate.
        DynamicObjectCollection entity = IHomToHcfAppService.getInstance().getHisMultiRowEntity(candidateId, "hcf_canlgability", new QFilter[]{filter});
        return !CollectionUtils.isEmpty(entity);
    }

    @Override
    public void remove(UploadEvent evt) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Attachments are removed from the row named by the form's "id" param.
        Long maidId = (Long) formShowParameter.getCustomParam("id");
        Object[] urls = evt.getUrls();
        for (Object url : urls) {
            // Only LinkedHashMap entries carry the "uid" key read here; entries of any other type
            // are skipped.
            if (url instanceof LinkedHashMap) {
                AttachmentServiceHelper.remove("hcf_canlgability", maidId, ((LinkedHashMap) url).get("uid"));
            }
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Mirrors propertyChanged, so a form bound without a language opens with certificate
        // locked.
        if (this.getModel().getValue(LANGUAGE) == null) {
            this.getView().setEnable(Boolean.FALSE, CERTIFICATE);
        }

        //清除附件临时缓存
        IPageCache cache = this.getView().getService(IPageCache.class);
        // The key is scoped by page id, so only this page's temporary attachment cache is cleared.
        cache.remove("TampAttCache" + this.getView().getPageId());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //语言证书根据语言类型带出对应数据
        String name = beforeF7SelectEvent.getProperty().getName();
        // Without a language the F7 is cancelled and no list opens; otherwise only certificates
        // whose languagetype equals the chosen language id are offered.
        if (name.equals(CERTIFICATE)) {
            if (this.getModel().getValue(LANGUAGE) != null) {
                QFilter languageFilter = new QFilter(LANGUAGETYPE, "=", ((DynamicObject) this.getModel()
                    .getValue(LANGUAGE)).getLong("id"));
                beforeF7SelectEvent.addCustomQFilter(languageFilter);
            } else {
                beforeF7SelectEvent.setCancel(true);
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        //语言类型选了之后才能设置语言证书
        String name = args.getProperty().getName();
        DynamicObject dyo = this.getModel().getDataEntity();
        if (LANGUAGE.equals(name)) {
            // Enables certificate only when a language is set, then clears it so a certificate
            // from the previous language cannot stay selected.
            this.getView().setEnable((this.getModel().getValue(LANGUAGE) != null),
                    new String[]{CERTIFICATE});
            this.getModel().setValue(CERTIFICATE, null);
        }

        if (HRStringUtils.equals(name, CERTIFICATE)) {
            // Shows or hides othercertificate according to the newly chosen certificate.
            setOtherCertVisible(dyo);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
        // Only a successful save copies data out and closes; failures and other operations leave
        // the form open.
        if(success && "save".equals(afterDoOperationEventArgs.getOperateKey())){
            // 更新或插入语言技能表单模型中的相关字段值
            updateOrSaveLanguageInfo();

            // Set before close() so beforeClosed sees the flag and does not block the close.
            this.getPageCache().put("isalreadyclose", "1");
            this.getView().close();
        }

    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {

        // Hidden by default; setOtherCertVisible shows it only when a loaded row's certificate
        // matches.
        this.getView().setVisible(Boolean.FALSE, new String[]{OTHERCERTIFICATE});

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String status = formShowParameter.getStatus().name();

        // View mode hides save and locks the attachment panel; fields are still filled below.
        if (HRStringUtils.equals(status, OperationStatus.VIEW.name())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{BTN_SAVE});
            this.getView().setEnable(Boolean.FALSE, new String[]{ATTACHMENT_NAME});
        }

        // 查看详情、编辑时，对数据model进行填充
        Long candidateId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("candidateid"));
        // The candidate field is filled on every open, new or existing, and is later copied into
        // the saved object.
        this.getView().getModel().setValue("candidate",candidateId);
        Long maidId = (Long) formShowParameter.getCustomParam("id");
        if (!HRObjectUtils.isEmpty(maidId)) {
            // 如果有扩展属性，需要取出字段
            Set<String> exFields = PersonInfoExService.getExFields(this.getView());
            // Example: extension fields {a, b} append ",a,b" to both lists; because the lists are
            // instance fields, each call appends again.
            if (!CollectionUtils.isEmpty(exFields)) {
                String ex = "," + String.join(",", exFields);
                LANGUAGE_PROPERTIES += ex;
                LANGUAGE_SHOW_PROPERTIES += ex;
            }
            Map<String, String> entityFields = new HashMap<>(2);
            // 获取从hcf下发的语言技能数据
            HRPluginProxy<ILanguageSkillService> hrPluginProxy = HRPlugInProxyFactory.create(null,
                ILanguageSkillService.class, "kd.sdk.hr.hom.business.personinfo.ILanguageSkillService", null);
            // Each returned string overwrites the read list, so the last one wins; if none are
            // returned, the list is kept.
            hrPluginProxy.callReplace(service -> ((IBasePeronInfoService) service).getExtProperties())
                .forEach(fieldStr -> LANGUAGE_PROPERTIES = fieldStr);
            entityFields.put("hcf_canlgability", LANGUAGE_PROPERTIES);
            Map<String, DynamicObjectCollection> map = IHomToHcfAppService.getInstance()
                .getCandidate(candidateId, entityFields,0L);
            // Holds all of the candidate's language rows; the edited one is found by id below.
            DynamicObjectCollection dataCollection = map.get("hcf_canlgability");

            // Scans for the row whose id equals the form's id and stops at the first match; if
            // none matches, the model keeps only the defaults set above.
            for (DynamicObject obj : dataCollection) {
                if (obj.getLong("id") == maidId) {
                    //控制其他语言证书的显示与隐藏
                    setOtherCertVisible(obj);
                    // 拷贝扩展字段
                    hrPluginProxy.callReplace(service -> ((ILanguageSkillService) service).getExtShowField())
                        .forEach(fieldStr -> LANGUAGE_SHOW_PROPERTIES = fieldStr);
                    PutValueToModelUtils.putValueToModel(this.getView(), obj, LANGUAGE_SHOW_PROPERTIES.split(","));
                    PutValueToModelUtils.putValueToModel(this.getView(), obj,langMap);
                    break;
                }
            }

            //查询附件，并模型赋值
            List<DynamicObject> list = IHomToHcfAppService.getInstance().queryAttach(maidId,IUploadConfigDomainService.getInstance().getAttachmentType(ATTACH_TYPE));
            IAttachmentAppService.getInstance().bindAttachmentInfo(list, this.getView(), ATTACHMENT_NAME);

        } else {
            // Only new rows get this default; existing rows take the stored value.
            this.getView().getModel().setValue(ISWORKINGLANGUAGE,"1");
        }
    }

    private void setOtherCertVisible(DynamicObject obj){
        long certNum;
        try{
            // A failed read, such as when no certificate is set, falls back to 0, which cannot
            // equal the constant, so the field is hidden.
            certNum = obj.getLong("certificate.id");
        }catch (Exception e){
            certNum = 0L;
        }
        if (BaseDataIdConstants.HBSS_LANGUAGECERT_1420.equals(certNum)){
            this.getView().setVisible(Boolean.TRUE, new String[]{OTHERCERTIFICATE});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{OTHERCERTIFICATE});
            // Clearing the value when hidden stops text for a different certificate from being
            // saved.
            this.getModel().setValue(OTHERCERTIFICATE,null);
        }
    }

    /**
     * 更新或插入语言技能表单模型中的相关字段值
     */
    private void updateOrSaveLanguageInfo() {
        DynamicObject langDyo = null;

        // 当前编辑的语言技能id
        Long id = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
        // 候选人Id
        Long candidateId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("candidateid"));
        // 更新当前正在编辑的语言技能
        if (!HRObjectUtils.isEmpty(id)) {
            // The edited row is looked up by id and candidate, and the first result is used as the
            // existing record.
            DynamicObjectCollection coll = IHomToHcfAppService.getInstance().getHisMultiRowEntityById(id, candidateId,
                "hcf_canlgability");
            if (!CollectionUtils.isEmpty(coll)) {
                langDyo = coll.get(0);
            }
        } else {
            // New rows get a fresh id here; the attachment save at the end uses it as well.
            id = ORM.create().genLongId("hcf_canlgability");
        }

        // 构造保存到hcf中对应的业务对象
        DynamicObject personBaseDy = new DynamicObject(MetadataServiceHelper.getDataEntityType("hcf_canlgability"));
        // boid is copied from an existing row and left null for a new one.
        if (langDyo == null) {
            personBaseDy.set("boid", null);
        } else {
            personBaseDy.set("boid", langDyo.getLong("boid"));
        }

        // For an existing row, id is set to 0 and only boid links the object to it; for a new row,
        // or an id that found no row, the id from above is used.
        personBaseDy.set("id", HRObjectUtils.isEmpty(langDyo) ? id : 0L);
        personBaseDy.set("candidate",this.getView().getModel().getValue("candidate"));
        personBaseDy.set("certificate", this.getView().getModel().getValue("certificate"));
        personBaseDy.set("language", this.getView().getModel().getValue("language"));
        personBaseDy.set(KEY_SCORE, this.getView().getModel().getValue("score"));
        // Stored listen, read, speak and write fields take the model's *score values, the reverse
        // of langMap.
        personBaseDy.set(LISTEN, this.getView().getModel().getValue("listenscore"));
        personBaseDy.set(READ, this.getView().getModel().getValue("readscore"));
        personBaseDy.set(SPEAK, this.getView().getModel().getValue("speakscore"));
        personBaseDy.set(WRITE, this.getView().getModel().getValue("writescore"));
        personBaseDy.set(KEY_SIGNOFFTIME, this.getView().getModel().getValue("signofftime"));
        personBaseDy.set(ISWORKINGLANGUAGE, this.getView().getModel().getValue("isworkinglanguage"));
        personBaseDy.set(OTHERCERTIFICATE,this.getView().getModel().getValue(OTHERCERTIFICATE));

        // 设置扩展字段
        PersonInfoExService.setExFieldValue(this.getView(), personBaseDy);

        HRPluginProxy<ILanguageSkillService> hrPluginProxy = HRPlugInProxyFactory.create(null,
            ILanguageSkillService.class, "kd.sdk.hr.hom.business.personinfo.ILanguageSkillService", null);
        // Lets plugins adjust the object from the model; the null return is ignored because no
        // result is needed.
        hrPluginProxy.callReplace(service -> {
            ((ILanguageSkillService) service).setDataModel(personBaseDy, this.getView().getModel());
            return null;
        });

        // 将语言技能表单模型的相关字段值保存到hcf中对应的候选人信息中
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.add(personBaseDy);
        Map<String, DynamicObjectCollection> map = new HashMap<>(2);
        map.put("hcf_canlgability", collection);
        List<Map<String, DynamicObjectCollection>> list = new ArrayList<>(1);
        list.add(map);
        IHomToHcfAppService.getInstance().saveOrUpdateCandidates(list);

        //获取附件,并保存到hcf的附件中
        AttachmentPanel attachmentPanelAp = (AttachmentPanel) this.getView().getControl(ATTACHMENT_NAME);
        List<Map<String, Object>> attachmentData = attachmentPanelAp.getAttachmentData();
        // Attachments are keyed by id, which is the edited row's id or the freshly generated one,
        // not the 0 placed on the saved object.
        IAttachmentAppService.getInstance().saveAttachmentToHcf(attachmentData,id,ATTACH_TYPE);
    }
}
