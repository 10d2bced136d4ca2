/*
 * Loads and saves a new hire's personal basic information in a form embedded in a parent view.
 * When the form is created it reads the hcf_canbaseinfo row of the candidate named by the
 * candidateid custom parameter into the model, and two plugin proxies add their own fields. Before
 * any operation the English and pinyin names are checked and normalized and the localized name is
 * trimmed; a failed check cancels the operation. After a successful save the row is rebuilt from
 * the model and saved. The contact page is then opened in the parent view if nationality changed,
 * and name, gender and nationality are synced to the onboarding bill given by the id custom
 * parameter.
 */
package kd.hr.hom.formplugin.web.personmange.personinfo;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hom.business.application.extension.IBaseInfoService;
import kd.hr.hom.business.application.extension.IHcfInfoPageService;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.impl.extension.PersonInfoExService;
import kd.hr.hom.business.domain.service.hcf.IHcfDataDomainService;
import kd.hr.hom.common.enums.HomPageToHcfPageEnum;
import kd.hr.hom.common.enums.OnbrdPanelBtnParamsEnum;
import kd.hr.hom.common.util.DateUtils;
import kd.hr.hom.common.util.PutValueToModelUtils;

/**
 * Every candidate and onboarding bill id is read from this form's show-parameter custom params, so
 * the parent has to open this form with candidateid and id set.
 */
public class PersonBaseInfoPlugin extends HRDynamicFormBasePlugin {
    private static final Log LOGGER = LogFactory.getLog(PersonBaseInfoPlugin.class);

    /**
     * Comma-separated hcf_canbaseinfo field keys that setBaseInfo requests and copies into the
     * model; setBaseInfo appends extension field keys to it, and pushPersonBaseData writes the
     * same ten base fields back.
     */
    private String BASE_INFO_PROPERTIES = "name,gender,nameen,engname,birthday,nationality,folk,nativeplace,marriagestatus,beginservicedate";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 出错阻断操作
        this.checkValid(args);
        // 姓名各语言值左右去空格
        ILocaleString name = this.getModel().getDataEntity().getLocaleString("name");
        // This runs even when checkValid has cancelled the operation; each language value is
        // trimmed, so ' Li Lei ' becomes 'Li Lei', and the whole locale string is then set back on
        // the model.
        if (name != null && !name.isEmpty()) {
            if (name.getLocaleValue() != null) {
                for (Map.Entry<String, String> stringStringEntry : name.entrySet()) {
                    name.setItem(stringStringEntry.getKey(), stringStringEntry.getValue().trim());
                }

                this.getModel().setValue("name", name);
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        // 设置基本信息原始值
        this.setBaseInfo();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only a successful save starts the write-back, so other operation keys and failed saves
        // leave the candidate row alone. The contact page opens only when updatePersonBaseInfo
        // reports a nationality change, while the onboarding sync runs after every successful
        // save.
        if (afterDoOperationEventArgs.getOperationResult().isSuccess()
                && "save".equals(afterDoOperationEventArgs.getOperateKey())) {
            // 更新人员基本信息
            if (updatePersonBaseInfo()) {
                // 显示联系方式页面
                showEmbedPage(HomPageToHcfPageEnum.CONTACT_AP.getHomPageNumberView(),
                        HomPageToHcfPageEnum.CONTACT_AP.getTargetKey());
            }
            // 招聘基本信息同步入职
            this.hcfSyncHom();
        }
    }

    /**
     * 招聘基本信息同步入职
     */
    private void hcfSyncHom() {
        // The id custom parameter carries the onboarding bill id; if it is missing or not
        // positive, nothing is synced.
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
        LOGGER.info("===hcfSyncHom:{}===");
        if (onbrdId != null && onbrdId > 0) {
            LOGGER.info("===hcfSyncHom:{}===", onbrdId.toString());
            // Only these three keys go to saveHcfToHom, and each takes the current model value.
            Map<String, Object> param = new HashMap<>(4);
            // 姓名
            param.put("name", this.getModel().getValue("name"));
            // 性别
            param.put("gender", this.getModel().getValue("gender"));
            // 国籍/地区
            param.put("nationality", this.getModel().getValue("nationality"));
            // 保存招聘基本信息到入职基本信息
            IHcfDataDomainService.getInstance().saveHcfToHom(onbrdId, param);
        }
    }

    /**
     * 显示插件中的页面
     */
    private void showEmbedPage(String pageNumber, String targetKey) {
        // Both ids are passed on from this form's own parameters so the contact page opens for the
        // same onboarding bill and candidate.
        Long onbrdBillId = HRJSONUtils
                .getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
        Long candidateId = HRJSONUtils
                .getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("candidateid"));
        FormShowParameter formShowParameter = new FormShowParameter();
        // InContainer with the target key puts the page inside a container of the parent view, and
        // VIEW status opens it for reading rather than editing.
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetKey);
        formShowParameter.setCustomParam("id", onbrdBillId);
        formShowParameter.setCustomParam("candidateid", candidateId);
        formShowParameter.setCustomParam("hom_personbasicinfo", "hom_personbasicinfo");
        formShowParameter.setFormId(pageNumber);
        formShowParameter.setStatus(OperationStatus.VIEW);
        // The parent's contact panel buttons are switched to match a page in VIEW status: modify
        // is shown, and save and close are hidden.
        this.getView().getParentView().setVisible(Boolean.TRUE,
                new String[] {OnbrdPanelBtnParamsEnum.CONTACT.getBtnModify()});
        this.getView().getParentView().setVisible(Boolean.FALSE, new String[] {
                OnbrdPanelBtnParamsEnum.CONTACT.getBtnSave(), OnbrdPanelBtnParamsEnum.CONTACT.getBtnClose()});
        this.getView().getParentView().showForm(formShowParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Here validation only shows a tip; blocking is done by checkValid before an operation. A
        // valid value is also rewritten in place by the validator, so a pinyin name ' zhang   san'
        // becomes 'zhang san'.
        switch (name) {
            case "nameen":
                if (!this.validateNameEn()) {
                    this.showTip(ResManager.loadKDString("拼音名只能为英文字母组成，请参考示例", "PersonBaseInfoPlugin_1",
                            "hr-hom-formplugin", new Object[0]));
                }
                break;
            case "engname":
                if (!this.validateEngName()) {
                    this.showTip(
                            ResManager.loadKDString("英文名只能为英文字母组成，且单词首字母需为大写，请参考示例", "PersonBaseInfoPlugin_0",
                                    "hr-hom-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Both checks always run and either one may cancel. When both fail, the pinyin message is set
     * last and is the cancel message that remains.
     */
    private void checkValid(BeforeDoOperationEventArgs args) {
        if (!this.validateEngName()) {
            args.setCancelMessage(ResManager.loadKDString("英文名只能为英文字母组成，且单词首字母需为大写，请参考示例", "PersonBaseInfoPlugin_0",
                    "hr-hom-formplugin", new Object[0]));
            args.setCancel(true);
        }
        if (!this.validateNameEn()) {
            args.setCancelMessage(
                    ResManager.loadKDString("拼音名只能为英文字母组成，请参考示例", "PersonBaseInfoPlugin_1", "hr-hom-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * <p>英文名只允许英文字母、空格和点。每个单词首字母转为大写，其余字母转为小写。</p>
     * English names only contain letters, spaces and dots. The first letter of each word is converted to uppercase,
     * the remaining letters to lowercase.
     */
    private boolean validateEngName() {
        String engName = (String) this.getModel().getValue("engname");
        // An empty English name is allowed and is left unchanged.
        if (HRStringUtils.isEmpty(engName)) {
            return true;
        }
        // Only letters, whitespace and dots may appear. A value made only of whitespace also
        // matches and becomes an empty string below.
        String regStr = "^[a-zA-Z\\s.]*$";
        Pattern pattern = Pattern.compile(regStr);
        if (pattern.matcher(engName).matches()) {
            // Trims the value, collapses runs of whitespace, then capitalizes each word. For
            // example, '  jOHN   smith ' becomes 'John Smith', and 'j.R.' becomes 'J.r.' because
            // only the first character is uppercased and the rest is lowercased.
            String engNameStr = engName.trim().replaceAll("\\s+", " ");
            String[] engNames = engNameStr.split(" ");
            StringBuilder stringBuilder = new StringBuilder();
            for (String name : engNames) {
                // 仅含空白时切分结果为空串
                if (name.isEmpty()) {
                    continue;
                }
                String first = name.substring(0, 1).toUpperCase(Locale.ROOT);
                stringBuilder.append(first);
                // A one-letter word such as 'a' has an empty remainder, so only 'A' is appended.
                if (StringUtils.isNotBlank(name.substring(1))) {
                    String after = name.substring(1).toLowerCase(Locale.ROOT);
                    stringBuilder.append(after);
                }
                stringBuilder.append(' ');
            }
            // Writing the result back is a side effect of validation, so each call from
            // propertyChanged or checkValid can change engname; trim removes the space appended
            // after the last word.
            this.getModel().setValue("engname", stringBuilder.toString().trim());
            return true;
        }
        return false;
    }

    private void showTip(String description) {
        // The form is embedded, so the tip is shown in the parent view, and sendFormAction sends
        // the parent's queued actions so the notification is displayed.
        this.getView().getParentView().showTipNotification(description);
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * <p>拼音名只能为英文字母组成，请参考示例</p> 只包含英文和空格 ^[a-zA-Z\s]*$ 正则
     */
    private boolean validateNameEn() {
        String nameEn = (String) this.getModel().getValue("nameen");
        if (HRStringUtils.isEmpty(nameEn)) {
            return true;
        }
        // Unlike the English name, dots are rejected and letter case is kept; the only change is
        // trimming the ends and collapsing inner whitespace to one space.
        String regStr = "^[a-zA-Z\\s]*$";
        Pattern checkPattern = Pattern.compile(regStr);
        if (checkPattern.matcher(nameEn).matches()) {
            this.getModel().setValue("nameen", nameEn.trim().replaceAll("\\s+", " "));
            return true;
        }
        return false;
    }

    /**
     * 更新人员基本信息
     * 
     * @return
     *         true : 国籍/地区发生变化
     *         false : 国籍/地区未发生变化
     */
    private boolean updatePersonBaseInfo() {
        // Reads the candidate's current hcf_canbaseinfo row before saving so the old nationality
        // can be compared with the new one.
        Long candidateId = HRJSONUtils
                .getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("candidateid"));
        this.getView().getModel().setValue("candidate", candidateId);
        /*
         * hcf候选人服务
         */
        IHomToHcfAppService homToHcfService = IHomToHcfAppService.getInstance();
        // If a row exists, its boid is copied to the new row so the save targets that candidate's
        // record; with no row, boid stays null.
        DynamicObject personBaseDy = homToHcfService.getSingleRowEntity(candidateId, "hcf_canbaseinfo");
        boolean flag = true;
        // 与原来的国籍/地区是否发生变化
        long nationalityNew = this.getModel().getDataEntity().getLong("nationality.id");
        // With no existing row the old nationality counts as 0, so any chosen nationality returns
        // true; for example, a first save with nationality id 1001 compares 1001 with 0.
        long nationalityOld = HRObjectUtils.isEmpty(personBaseDy) ? 0L : personBaseDy.getLong("nationality.id");
        if (nationalityNew == nationalityOld) {
            flag = false;
        }
        // 需要保存的个人基本信息
        DynamicObject personBaseDyNew =
                new DynamicObject(MetadataServiceHelper.getDataEntityType("hcf_canbaseinfo"));
        // 将已有ID值取出放入新DynamicObject对象中
        personBaseDyNew.set("boid",
                HRObjectUtils.isEmpty(personBaseDy) ? null : personBaseDy.getLong("boid"));
        // 设置候选人信息
        this.getView().getModel().setValue("candidate", candidateId);
        personBaseDyNew.set("candidate", this.getView().getModel().getValue("candidate"));
        // 设置多语言标准姓名
        personBaseDyNew.set("name",
                HRObjectUtils.isEmpty(personBaseDy) ? null : personBaseDy.getLocaleString("name"));
        // 推送到个人基本信息表
        pushPersonBaseData(personBaseDyNew);
        // 扩展字段赋值
        PersonInfoExService.setExFieldValue(this.getView(), personBaseDyNew);
        // 二开tab获取值，写入新BO对象
        // 插件替换
        HRPluginProxy<IBaseInfoService> hrPluginProxy = HRPlugInProxyFactory.create(null, IBaseInfoService.class,
                "kd.hr.hom.business.application.extension.IBaseInfoService", null);
        // Extension fields and both plugin hooks run after the standard fields are copied onto
        // personBaseDyNew, so values they set override those. The extension-package
        // IBaseInfoService hook runs before the SDK one.
        hrPluginProxy.callReplace(
                service -> {
                    ((IBaseInfoService) service).setValueBeforeSave(this.getView(), personBaseDyNew);
                    return null;
                });
        HRPluginProxy<kd.sdk.hr.hom.business.personinfo.IBaseInfoService> hrPluginProxySdk =
                HRPlugInProxyFactory.create(null,
                        kd.sdk.hr.hom.business.personinfo.IBaseInfoService.class,
                        "kd.sdk.hr.hom.business.personinfo.IBaseInfoService", null);
        hrPluginProxySdk.callReplace(
                service -> {
                    ((kd.sdk.hr.hom.business.personinfo.IBaseInfoService) service)
                            .setValueBeforeSave(this.getView(), personBaseDyNew);
                    return null;
                });
        /*
         * 保存个人基本信息
         */
        Map<Long, DynamicObject> personMap = new HashMap(2);
        // 候选人id与对象放入map
        personMap.put(candidateId, personBaseDyNew);
        // The map holds one entry, the candidate id mapped to the new row. The result map has a
        // success flag and, when the save fails, a message.
        Map<String, Object> result = homToHcfService.saveHisSingleRowEntity(personMap, "hcf_canbaseinfo");
        // A failed save is shown in the parent view and logged, but flag is still returned, so
        // afterDoOperation may still open the contact page and still runs the onboarding sync.
        if (!(Boolean) result.get("success")) {
            this.getView().getParentView().showErrorNotification(result.get("message").toString());
            LOGGER.error("Person Base Info Save Fail, ", result.get("message").toString());
        }
        return flag;
    }

    /**
     * 设置基本信息原始值
     */
    private void setBaseInfo() {
        Long candidateId = HRJSONUtils
                .getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("candidateid"));
        // Without a candidate id the form stays empty, and the birthday limit below is not set
        // either.
        if (candidateId == null || 0 == candidateId) {
            return;
        }
        // 获取插件代理
        HRPluginProxy<IBaseInfoService> hrPluginProxy = HRPlugInProxyFactory.create(null, IBaseInfoService.class,
                "kd.hr.hom.business.application.extension.IBaseInfoService", null);
        HRPluginProxy<kd.sdk.hr.hom.business.personinfo.IBaseInfoService> hrPluginProxySdk =
                HRPlugInProxyFactory.create(null,
                        kd.sdk.hr.hom.business.personinfo.IBaseInfoService.class,
                        "kd.sdk.hr.hom.business.personinfo.IBaseInfoService", null);

        // The field list sent to the candidate service joins, with commas, the extension
        // properties from both plugin proxies, the base properties and any extension fields.
        List<String> properties = hrPluginProxy.callReplace(given0 ->
                ((IHcfInfoPageService) given0).getExtProperties());
        properties.addAll(hrPluginProxySdk.callReplace(given0 ->
                ((kd.sdk.hr.hom.business.personinfo.IHcfInfoPageService) given0).getExtProperties()));
        // 个人信息补全，获取扩展字段属性
        Set<String> exFields = PersonInfoExService.getExFields(this.getView());
        if (!CollectionUtils.isEmpty(exFields)) {
            // The extension fields are appended to BASE_INFO_PROPERTIES itself, so putValueToModel
            // below copies them into the model as well.
            BASE_INFO_PROPERTIES += "," + String.join(",", (CharSequence[]) exFields.toArray(new String[] {}));
        }
        properties.add(BASE_INFO_PROPERTIES);
        String propertiesStr = String.join(",", (CharSequence[]) properties.toArray(new String[] {}));
        Map<String, String> entityFields = new HashMap(2);
        entityFields.put("hcf_canbaseinfo", propertiesStr);
        Map<String, DynamicObjectCollection> candidate =
                IHomToHcfAppService.getInstance().getCandidate(candidateId, entityFields, null);
        DynamicObjectCollection baseObjs = candidate.get("hcf_canbaseinfo");
        // Only the first returned row is used. The model receives the BASE_INFO_PROPERTIES fields,
        // and the plugins' own properties are applied by their initViewForExt calls.
        if (baseObjs != null && baseObjs.size() != 0) {
            // 数据填充到视图数据模型
            PutValueToModelUtils.putValueToModel(this.getView(), baseObjs.get(0),
                    BASE_INFO_PROPERTIES.split(","));
            // 扩展信息，设置原始值
            hrPluginProxy.callReplace(service -> {
                ((IBaseInfoService) service).initViewForExt(this.getView(), baseObjs.get(0));
                return null;
            });
            hrPluginProxySdk.callReplace(service -> {
                ((kd.sdk.hr.hom.business.personinfo.IBaseInfoService) service)
                        .initViewForExt(this.getView(), baseObjs.get(0));
                return null;
            });
        }

        // 出生日期最大可选昨天
        DateEdit birthDayEdit = this.getView().getControl("birthday");
        // An offset of -1 from the current date gives the day before today, so today and later
        // dates cannot be picked.
        birthDayEdit.setMaxDate(DateUtils.selDay(new Date(), -1));
    }

    /**
     * 推送到个人基本信息表
     */
    private void pushPersonBaseData(DynamicObject personBaseDyNew) {
        // 姓名
        personBaseDyNew.set("name", this.getModel().getValue("name"));
        // 性别
        personBaseDyNew.set("gender", this.getModel().getValue("gender"));
        // 拼音名
        personBaseDyNew.set("nameen", this.getModel().getValue("nameen"));
        // 英文名
        personBaseDyNew.set("engname", this.getModel().getValue("engname"));
        // 出生日期
        personBaseDyNew.set("birthday", this.getModel().getValue("birthday"));
        // 国籍地区
        personBaseDyNew.set("nationality", this.getModel().getValue("nationality"));
        // 民族
        personBaseDyNew.set("folk", this.getModel().getValue("folk"));
        // 籍贯
        personBaseDyNew.set("nativeplace", this.getModel().getValue("nativeplace"));
        // 婚姻状况
        personBaseDyNew.set("marriagestatus", this.getModel().getValue("marriagestatus"));
        // 参加工作时间
        Date beginServiceDate = HRDateTimeUtils.truncateDate((Date) this.getModel().getValue("beginservicedate"));
        // Only the work start date goes through HRDateTimeUtils.truncateDate before it is stored;
        // birthday and the other fields are copied as read from the model.
        personBaseDyNew.set("beginservicedate", beginServiceDate);
    }
}
