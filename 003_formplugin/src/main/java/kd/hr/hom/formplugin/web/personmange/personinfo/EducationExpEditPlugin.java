/*
 * Runs the form where a candidate's single education-experience record, its education certificates
 * and their attachments are entered or edited. When the form opens with a record id, it loads that
 * record and its certificates from the candidate data into the model. It also caches each
 * certificate's id in the page cache under its certificate-type id, which later steps read back.
 * Choosing a college country rebuilds the certificate entry rows and their attachments, and newly
 * uploaded diploma or degree files are sent to OCR, whose callback fills the fields. A successful
 * btnsave validates, saves the record, certificates and attachments, clears other highest-degree
 * flags, then refreshes the parent view and closes.
 */
package kd.hr.hom.formplugin.web.personmange.personinfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.cvp.IHomToCvpAppService;
import kd.hr.hom.business.application.extension.IEducationExpService;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.impl.extension.PersonInfoExService;
import kd.hr.hom.business.application.impl.page.EduPageServiceImpl;
import kd.hr.hom.business.application.onbrd.IAttachmentAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.application.page.IEduPageService;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.base.IUploadConfigDomainService;
import kd.hr.hom.business.domain.service.common.IBaseDataDomainService;
import kd.hr.hom.business.domain.service.common.IHomDataMutexService;
import kd.hr.hom.common.constant.BaseDataConstants;
import kd.hr.hom.common.constant.BaseDataIdConstants;
import kd.hr.hom.common.entity.ocr.CertificateOfDegreeResult;
import kd.hr.hom.common.entity.ocr.DiplomaResult;
import kd.hr.hom.common.enums.AttachmentTypeEnum;
import kd.hr.hom.common.util.DateUtils;
import kd.hr.hom.common.util.PutValueToModelUtils;
import kd.hr.hom.formplugin.common.OcrToBusinessUtils;
import kd.hr.hom.formplugin.web.base.HomDataBaseEdit;

/**
 * 教育经历填写/编辑页面
 */
public class EducationExpEditPlugin extends HomDataBaseEdit implements UploadListener, AttachmentDownloadListener {

    private static final Log logger = LogFactory.getLog(EducationExpEditPlugin.class);

    /**
     * Comma-separated field names used both to read the stored record into the model and to copy
     * model values into the record being saved. The field is an instance field and not final,
     * because afterCreateNewData appends extension field names to it when editing, and
     * setPersonEduDy later reads the extended list.
     */
    private String EDUCATION_PROPERTIES =
        "admissiondate,gradutiondate,graduateschool,collegecountry,major,"
            + "secondmajor,educationid,degreeid,faculty,isoverseasexp,isfulltime,ishighestdegree,schoolrecord";

    /**
     * Certificate fields requested from hcf_educertificate when an existing record is loaded;
     * extension proxies may add more.
     */
    private static final String EDUCERT_PROPERTIES = "certtype,number,certnumber,edu,candidate,iscertification";

    private static final String CERTTYPE = "certtype";

    /**
     * Model field names that OCR results write to; they follow the "number" + certificate-type-id
     * pattern that getEduCertificates and setValueEduCert also build.
     */
    private static final String NUMBER_1010 = "number1010";
    private static final String NUMBER_1020 = "number1020";

    /**
     * Operation key that triggers the save chain in afterDoOperation; it is also the value stored
     * under CACHEKEY_CHECKCHANGEOP.
     */
    private static final String BTN_SAVE = "btnsave";
    private static final String BAR_SAVE = "bar_save";
    private static final String EDUCATIONATTACH = "educationattach";
    private static final String DEGREEATTACH = "degreeattach";
    /**
     * Yes/no fields stored as Boolean on the record but shown as "1"/"0" on the form;
     * setModelValue(DynamicObject) converts them in this order.
     */
    private static final List<String> FIELDLIST = new ArrayList<>();

    /**
     * Property path on a certificate row that links it to the education record's id.
     */
    private static final String EDUID = "edu.id";

    /**
     * Page cache key whose value btnsave marks a completed save, so beforeClosed skips the
     * unsaved-change check.
     */
    private static final String CACHEKEY_CHECKCHANGEOP = "checkchangeop";

    /**
     * Entry grid with one row per certificate type shown for the chosen country; updateEntry
     * rebuilds it.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    static {
        // These three fields are filled by setModelValue rather than putValueToModel, so the
        // Boolean to "1"/"0" conversion happens.
        FIELDLIST.add("isfulltime");
        FIELDLIST.add("isoverseasexp");
        FIELDLIST.add("ishighestdegree");
    }

    /**
     * Registers btnsave so its click reaches the form's operation handling.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(BTN_SAVE);
    }

    /**
     * Prepares the new form: view-mode locking, candidate binding, and either loading an existing
     * record (custom param id set) or defaulting the country for a new one. Certificate ids must
     * be cached before the final updateViewWithCountry call, because that call looks up each row's
     * attachments by those ids.
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // Both fields start hidden; setGraduateVisible and setFieldVisibleAndCleanVal decide later
        // whether either is shown.
        this.getView().setVisible(Boolean.FALSE, "schoolrecord");
        this.getView().setVisible(Boolean.FALSE, "otherschool");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String status = formShowParameter.getStatus().name();
        // In VIEW status the save bar is hidden and both attachment controls are disabled, so the
        // form cannot be changed.
        if (HRStringUtils.equals(status,"VIEW")) {
            this.getView().setVisible(Boolean.FALSE, BAR_SAVE);
            this.getView().setEnable(Boolean.FALSE, EDUCATIONATTACH);
            this.getView().setEnable(Boolean.FALSE, DEGREEATTACH);
        }

        // Only a Boolean false preselects ishighestdegree as "1". A true value, a missing value or
        // a non-Boolean value leaves the field untouched.
        if (formShowParameter.getCustomParam("isexistdegree") instanceof Boolean) {
            Boolean flag = (Boolean)formShowParameter.getCustomParam("isexistdegree");
            if (!flag) {
                setModelValue(Boolean.TRUE, "ishighestdegree");
            }
        }
        // The candidate id goes into the model's candidate field; updateOrSaveEduInfo later reads
        // it back as a DynamicObject for the saved record.
        Long candidateId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("candidateid"));
        this.getView().getModel().setValue("candidate", candidateId);
        // The "id" custom param is cast straight to Long, so a value of another type would throw
        // ClassCastException. Null or empty selects the new-record branch.
        Long maidId = (Long)formShowParameter.getCustomParam("id");
        IEduPageService service = new EduPageServiceImpl();

        // Two extension proxies, one for the internal interface and one for the SDK interface, are
        // called in turn at each hook so that both can contribute.
        HRPluginProxy<IEducationExpService> hrPluginProxy = HRPlugInProxyFactory.create(null,
            IEducationExpService.class, IEducationExpService.class.getName(), null);
        HRPluginProxy<kd.sdk.hr.hom.business.personinfo.IEducationExpService> hrPluginProxySdk = HRPlugInProxyFactory
            .create(null, kd.sdk.hr.hom.business.personinfo.IEducationExpService.class,
                kd.sdk.hr.hom.business.personinfo.IEducationExpService.class.getName(), null);

        // Builds the property lists for both entities. Each list is the base list plus what both
        // proxies return. The list returned by the first proxy is appended to, so it must be
        // mutable.
        if (!HRObjectUtils.isEmpty(maidId)) { // 编辑已有记录时从候选人数据中加载
            Map<String, String> entityFields = new HashMap<>(2);
            List<String> eduExpProperties = hrPluginProxy.callReplace(proxyTarget -> {
                return proxyTarget.getExtPropertiesForExp();
            });
            Set<String> exFields = PersonInfoExService.getExFields(this.getView());
            if (!CollectionUtils.isEmpty(exFields)) {
                // Example: extension fields {x, y} turn the list into "...,schoolrecord,x,y".
                // Because the field is modified in place, setPersonEduDy also copies x and y on
                // save.
                EDUCATION_PROPERTIES += "," + String.join(",", exFields);
            }
            eduExpProperties.add(EDUCATION_PROPERTIES);
            eduExpProperties.addAll(hrPluginProxySdk.callReplace(proxyTarget -> {
                return proxyTarget.getExtPropertiesForExp();
            }));
            // Maps each entity name to the comma-joined properties that getCandidate should return
            // for it.
            entityFields.put("hcf_caneduexp", String.join(",", eduExpProperties));

            List<String> eduCertProperties = hrPluginProxy.callReplace(proxyTarget -> {
                return proxyTarget.getExtPropertiesForCert();
            });
            eduCertProperties.add(EDUCERT_PROPERTIES);
            eduCertProperties.addAll(hrPluginProxySdk.callReplace(proxyTarget -> {
                return proxyTarget.getExtPropertiesForCert();
            }));
            entityFields.put("hcf_educertificate", String.join(",", eduCertProperties));

            Map<String, DynamicObjectCollection> map =
                IHomToHcfAppService.getInstance().getCandidate(candidateId, entityFields, 0L);
            DynamicObjectCollection eduCollection = map.get("hcf_caneduexp");
            DynamicObject currentEduInfo = null;
            // Scans the candidate's education rows for the one whose id equals maidId; the Long is
            // unboxed for the comparison. If no row matches, currentEduInfo stays null and is
            // passed as null to the extension init.
            for (DynamicObject obj : eduCollection) {
                if (obj.getLong("id") != maidId) {
                    continue;
                }
                // Visibility and date limits are set from the stored row before its values are
                // written into the model.
                setGraduateVisible(obj);
                setEduDate(obj);
                PutValueToModelUtils.putValueToModel(this.getView(), obj, EDUCATION_PROPERTIES.split(","));
                // Converts the stored Boolean flags into the "1"/"0" values the form fields
                // expect.
                setModelValue(obj);

                // For a high-school education, the text stored in schoolrecord is shown in
                // otherschool; setPersonEduDy does the reverse when saving.
                if (service.checkEduIsHighSchool(obj)) {
                    this.getView().getModel().setValue("otherschool", obj.getString("schoolrecord"));
                }

                // Runs after the values are loaded. For high school it hides and clears the
                // university fields but keeps otherschool. Otherwise it clears otherschool and
                // shows the university fields.
                setFieldVisibleAndCleanVal(!service.checkEduIsHighSchool(obj), this.getModel().getDataEntity());

                // 记录当前教育经历，供扩展插件初始化使用
                currentEduInfo = obj;
                break;
            }

            // Collects the certificates that belong to this record so the extension init receives
            // them with the record.
            DynamicObjectCollection currentEduCertInfos = new DynamicObjectCollection();

            DynamicObjectCollection certCollection = map.get("hcf_educertificate");
            for (DynamicObject obj : certCollection) {
                // Keeps only certificates whose linked record id equals maidId. For each one it
                // fills the number fields and caches its id under the certificate-type id, for
                // example "1010" → its certificate id.
                if (obj.getLong(EDUID) == maidId) {
                    setValueEduCert(obj);
                    putCertIdToPageCache(obj.getString("certtype.id"), obj.getLong("id"));
                    currentEduCertInfos.add(obj);
                }
            }
            // Effectively-final copy, so the lambdas below can capture it.
            DynamicObject finalCurrentEduInfo = currentEduInfo;
            // Extension init runs only after all base values and certificate fields are in the
            // model, so it can read or override them.
            hrPluginProxy.callReplace(proxyTarget -> {
                proxyTarget.initViewForExt(this.getView(), finalCurrentEduInfo, currentEduCertInfos);
                return null;
            });
            hrPluginProxySdk.callReplace(proxyTarget -> {
                proxyTarget.initViewForExt(this.getView(), finalCurrentEduInfo, currentEduCertInfos);
                return null;
            });
        } else {
            // A new record defaults the college country to China; if that base data is not found,
            // 0L is set.
            DynamicObject bdCountry =
                IBaseDataDomainService.getInstance().getBaseDataInfoById("bd_country",
                    BaseDataConstants.BD_COUNTRY_ID_CHINA, "number");
            this.getModel().setValue("collegecountry", bdCountry == null ? 0L : bdCountry.getLong("id"));
        }
        // Runs in both branches so that the certificate entry matches the country in the model.
        updateViewWithCountry();
    }

    /**
     * Certificate ids are shared between load, entry rebuild and save through the page cache,
     * keyed by certificate-type id.
     */
    private void putCertIdToPageCache(String certtypeNumber, Long certificateId) {
        this.getView().getPageCache().put(certtypeNumber, certificateId.toString());
    }

    /**
     * Returns 0 when nothing is cached or the cached value is zero. Callers treat 0 as "no
     * certificate yet": getEduCertificates creates one, setAttachmentfield clears the row, and
     * saveAttachmentfieldToPanel skips it.
     */
    private long getCertIdFromPageCache(String certtypeNumber) {
        Long certificateId = HRJSONUtils.getLongValOfCustomParam(this.getView().getPageCache().get(certtypeNumber));
        return (certificateId == null || certificateId == 0L) ? 0 : certificateId;
    }

    /**
     * Validation runs for every operation key, not only btnsave, and can cancel it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        checkDataValidate(args);
    }

    /**
     * Only a successful btnsave saves. The order matters: updateOrSaveEduInfo puts "eduid" in the
     * page cache, updateHighDegree reads it, and updateView closes the form last.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
        if (success && BTN_SAVE.equals(afterDoOperationEventArgs.getOperateKey())) {
            // Set before the form closes so beforeClosed sees it and skips the data-change prompt.
            this.getPageCache().put(CACHEKEY_CHECKCHANGEOP, BTN_SAVE);
            updateOrSaveEduInfo();
            updateHighDegree();
            updateView();
        }

    }

    /**
     * Reacts to edits: country rebuilds the certificate entry, the dates bound each other, the
     * school and education fields toggle visibility, and new attachments start OCR.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String name = evt.getProperty().getName();
        DynamicObject dyo = this.getModel().getDataEntity();
        IEduPageService service = new EduPageServiceImpl();
        switch (name) {
            case "collegecountry":
                // The country-driven rebuild runs in the model's init mode, between beginInit and
                // endInit.
                this.getModel().beginInit();
                updateViewWithCountry();
                this.getModel().endInit();
                break;
            case "admissiondate": // 处理日期
            // Either date changing recomputes both picker limits from the current entity.
            case "gradutiondate":
                setEduDate(dyo);
                break;
            case "graduateschool":
                setGraduateVisible(dyo);
                break;
            case "educationid":
                // True for any education that checkEduIsHighSchool does not flag, which shows the
                // university fields.
                setFieldVisibleAndCleanVal(!service.checkEduIsHighSchool(dyo), dyo);
                break;
            // Only the first change entry is used. Its row gives the certificate type, and the
            // upload user and time are refreshed before OCR. If the new value is empty, the method
            // stops after clearing that row's upload info.
            case "attachmentfield":
                ChangeData[] changeDatas = evt.getChangeSet();
                // An empty change set returns from propertyChanged entirely.
                if (HRArrayUtils.isEmpty(changeDatas)) {
                    return;
                }
                int rowIndex = changeDatas[0].getRowIndex();
                DynamicObject certType = (DynamicObject)getModel().getValue(CERTTYPE, rowIndex);
                DynamicObjectCollection newObjects = (DynamicObjectCollection)changeDatas[0].getNewValue();
                refreshEntryRow(rowIndex, newObjects);
                if (CollectionUtils.isEmpty(newObjects)) {
                    return;
                }
                DynamicObjectCollection oldObjects = (DynamicObjectCollection)changeDatas[0].getOldValue();
                // Collects uids of attachments present before the change; entries without base
                // data are skipped.
                Set<String> oldUidSet = oldObjects.stream()
                    .filter(oldObject -> oldObject.getDynamicObject("fbasedataid") != null)
                    .map(oldObject -> oldObject.getDynamicObject("fbasedataid").getString("uid"))
                    .collect(Collectors.toSet());
                DynamicObjectCollection ocrFlashDys = new DynamicObjectCollection();
                for (DynamicObject newObject : newObjects) {
                    DynamicObject basedata = newObject.getDynamicObject("fbasedataid");
                    // Example: old uids {u1} and new uids {u1, u2} send only u2's attachment to
                    // OCR, so files already present are not recognised again.
                    if (oldUidSet.contains(basedata.getString("uid"))) {
                        continue;
                    }
                    ocrFlashDys.add(newObject);
                }
                // OCR only starts for certificate types "1010" and "1020"; other types are ignored
                // there.
                ocrWithAttachmentfield(certType, ocrFlashDys);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the university fields when visible is true and otherschool when it is false. It clears
     * whichever side gets hidden, so stale values are not saved with the record.
     */
    private void setFieldVisibleAndCleanVal(Boolean visible, DynamicObject dy) {
        this.getView().setVisible(visible, "graduateschool");
        this.getView().setVisible(visible, "collegecharact");
        this.getView().setVisible(visible, "major");
        this.getView().setVisible(visible, "secondmajor");
        this.getView().setVisible(visible, "degreeid");
        this.getView().setVisible(visible, "faculty");
        if (visible) {
            // When shown, the schoolrecord field additionally depends on the selected graduate
            // school.
            setGraduateVisible(dy);
        }
        this.getView().setVisible(!visible, "otherschool");
        if (!visible) { // 隐藏的话全部字段要清理掉
            this.getView().getModel().setValue("graduateschool", null);
            this.getView().getModel().setValue("major", "");
            this.getView().getModel().setValue("secondmajor", "");
            this.getView().getModel().setValue("degreeid", null);
            this.getView().getModel().setValue("faculty", "");
            this.getView().getModel().setValue("schoolrecord", "");
        } else {
            this.getView().getModel().setValue("otherschool", "");
        }
    }

    /**
     * Receives OCR results from the client callback; the event names match those passed in
     * ocrWithAttachmentfield.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent event) {
        List<Object> results = IHomToCvpAppService.getInstance().getOcrResult(event, this.getView(), "PC");
        switch (event.getName()) {
            case "OPM-Diploma":
                setDiplomaResult(results);
                break;
            case "OPM-CertificateOfDegree":
                setDegreeResult(results);
                break;
            default:
                break;
        }
    }

    /**
     * Each result is turned into the typed result through a JSON round trip. Names are matched to
     * base data by exact name, and when nothing matches the field is left as is. With several
     * results, later ones overwrite earlier values.
     */
    private void setDegreeResult(List<Object> results) {
        for (Object object : results) {
            CertificateOfDegreeResult certificateOfDegreeResult =
                JSON.parseObject(JSON.toJSONString(object), CertificateOfDegreeResult.class);
            // 编号
            String degreeCertificationId = certificateOfDegreeResult.getDegreeCertificationId();
            // Degree number goes to the 1020 number field.
            setFieldValueWithOcr(NUMBER_1020, degreeCertificationId);

            // 学历
            String education = certificateOfDegreeResult.getEducation();
            DynamicObject diplomaObject =
                HomCommonRepository.queryDynamicObject("hbss_diploma", "id", new QFilter[] {new QFilter("name", "=",
                    education)});
            if (diplomaObject != null) {
                // Education, degree and school are stored by id, so only OCR text equal to a
                // base-data name takes effect.
                setFieldValueWithOcr("educationid", diplomaObject.getLong("id"));
            }
            // 专业
            String discipline = certificateOfDegreeResult.getDiscipline();
            setFieldValueWithOcr("major", discipline);

            // 学位名称
            String degree = certificateOfDegreeResult.getDegree();
            DynamicObject degreeObject =
                HomCommonRepository.queryDynamicObject("hbss_degree", "id", new QFilter[] {new QFilter("name", "=",
                    degree)});
            if (degreeObject != null) {
                setFieldValueWithOcr("degreeid", degreeObject.getLong("id"));
            }
            // 学校
            String school = certificateOfDegreeResult.getSchool();
            DynamicObject schoolObject =
                HomCommonRepository.queryDynamicObject("hbss_college", "id", new QFilter[] {new QFilter("name", "=",
                    school)});
            if (schoolObject != null) {
                setFieldValueWithOcr("graduateschool", schoolObject.getLong("id"));
            }
        }

    }

    /**
     * Works like setDegreeResult but fills the 1010 number field and the admission and graduation
     * dates; there is no degree field.
     */
    private void setDiplomaResult(List<Object> results) {
        for (Object object : results) {
            DiplomaResult diplomaResult = JSON.parseObject(JSON.toJSONString(object), DiplomaResult.class);
            // 编号
            String DiplomaId = diplomaResult.getDiplomaId();
            setFieldValueWithOcr(NUMBER_1010, DiplomaId);
            // 入学时间
            String startYear = diplomaResult.getStartYear();
            // The OCR year text is converted to a Date by DateUtils.parseDate before it is set.
            setFieldValueWithOcr("admissiondate", DateUtils.parseDate(startYear));
            // 毕业时间
            String endYear = diplomaResult.getEndYear();
            setFieldValueWithOcr("gradutiondate", DateUtils.parseDate(endYear));
            // 专业
            String discipline = diplomaResult.getDiscipline();
            setFieldValueWithOcr("major", discipline);
            // 学历
            String education = diplomaResult.getEducation();
            DynamicObject diplomaObject =
                HomCommonRepository.queryDynamicObject("hbss_diploma", "id", new QFilter[] {new QFilter("name", "=",
                    education)});
            if (diplomaObject != null) {
                setFieldValueWithOcr("educationid", diplomaObject.getLong("id"));
            }
            // 学校
            String school = diplomaResult.getSchool();
            DynamicObject schoolObject =
                HomCommonRepository.queryDynamicObject("hbss_college", "id", new QFilter[] {new QFilter("name", "=",
                    school)});
            if (schoolObject != null) {
                setFieldValueWithOcr("graduateschool", schoolObject.getLong("id"));
            }

        }

    }

    /**
     * When this record is marked highest (value "1"), every other education row of the candidate
     * is copied with ishighestdegree "0" and id and sourcevid set to 0, then saved. The "eduid"
     * cache entry is removed only when at least one row was saved.
     */
    private void updateHighDegree() {
        // 若当前记录为最高学历，取消其他教育经历的最高学历标记
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Built before the highest-degree check, so "eduid" must already be in the page cache or
        // Long.valueOf throws; updateOrSaveEduInfo puts it there first.
        QFilter filter = new QFilter("id", "!=", Long.valueOf(this.getView().getPageCache().get("eduid")));
        Long candidateId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("candidateid"));
        DynamicObjectCollection coll = new DynamicObjectCollection();
        // The form field holds "1"/"0" text, not a Boolean.
        if ("1".equals(this.getView().getModel().getValue("ishighestdegree"))) {
            DynamicObjectCollection collection =
                IHomToHcfAppService.getInstance().getHisMultiRowEntity(candidateId, "hcf_caneduexp",
                    new QFilter[] {filter});
            for (DynamicObject dyo : collection) {
                DynamicObject eduDyo = new DynamicObject(MetadataServiceHelper.getDataEntityType("hcf_caneduexp"));
                HRDynamicObjectUtils.copy(dyo, eduDyo);
                eduDyo.set("ishighestdegree", "0");
                eduDyo.set("id", 0L);
                eduDyo.set("sourcevid", 0L);
                coll.add(eduDyo);
            }
            if (!CollectionUtils.isEmpty(coll)) {
                Map<String, DynamicObjectCollection> map = new HashMap<>(2);
                map.put("hcf_caneduexp", coll);
                List<Map<String, DynamicObjectCollection>> list = new ArrayList<>(1);
                list.add(map);
                IHomToHcfAppService.getInstance().saveOrUpdateCandidates(list);
                this.getView().getPageCache().remove("eduid");
            }
        }
    }

    /**
     * An enrolled onboarding bill cancels at once and skips the other checks. Each remaining
     * failed check shows its own tip and cancels. Later checks still run, so several tips can
     * appear for one save.
     */
    public void checkDataValidate(BeforeDoOperationEventArgs args) {
        // 入职单已入职时提示并取消操作
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        if(IOnbrdCommonAppService.getInstance().isEnrolledWithTip(this.getView(), onbrdId)) {
            args.setCancel(true);
            return;
        }

        DynamicObject eduDyo = this.getModel().getDataEntity();
        Object degreeObj = eduDyo.get("ishighestdegree");
        Object fulltimeObj = eduDyo.get("isfulltime");
        String errMsg = "";
        if (HRObjectUtils.isEmpty(degreeObj)) {
            errMsg = ResManager.loadKDString("请按要求填写是否最高学历", "EduEdit_1", "hr-hom-formplugin");
            cancelDoOperation(errMsg, args);
        }
        if (HRObjectUtils.isEmpty(fulltimeObj)) {
            errMsg = ResManager.loadKDString("请按要求填写是否全日制", "EduEdit_2", "hr-hom-formplugin");
            cancelDoOperation(errMsg, args);
        }
        if (validateSameEdu(eduDyo)) {
            errMsg = ResManager.loadKDString("此条教育经历信息已存在请勿重复添加", "EduEdit_5", "hr-hom-formplugin");
            cancelDoOperation(errMsg, args);
        }
    }

    /**
     * Shows the message and cancels; it does not stop the caller's remaining checks.
     */
    private void cancelDoOperation(String errMsg, BeforeDoOperationEventArgs args) {
        this.getView().showTipNotification(errMsg);
        args.setCancel(true);
    }

    /**
     * 检查是否存在相同的教育经历
     *
     * @param eduDyo 教育经历单据
     */
    private boolean validateSameEdu(DynamicObject eduDyo) {
        // A duplicate is another row of the candidate with the same admission and graduation
        // dates, the same school text, education and major. The record's own id, from the "id"
        // custom param, is excluded. For high school the text is compared with otherschool,
        // because that is what setPersonEduDy saves into schoolrecord.
        IEduPageService service = new EduPageServiceImpl();
        Date admissionDate = eduDyo.getDate("admissiondate");
        Date gradutionDate = eduDyo.getDate("gradutiondate");
        DynamicObject graduate = eduDyo.getDynamicObject("graduateschool");
        String schoolrecord = service.checkEduIsHighSchool(eduDyo) ? eduDyo.getString("otherschool")
            : eduDyo.getString("schoolrecord");
        DynamicObject education = eduDyo.getDynamicObject("educationid");
        String major = eduDyo.getString("major");
        Long candidateId =
            HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("candidateid"));
        QFilter filter = new QFilter("admissiondate", "=", admissionDate).and("gradutiondate", "=", gradutionDate)
            .and("schoolrecord", "=", schoolrecord).and("educationid", "=", education.get("id"))
            .and("major", "=", major).and("id", "!=", this.getView().getFormShowParameter().getCustomParams().get("id"));
        // Graduate school is added to the filter only when one is selected.
        if (graduate != null) {
            filter.and("graduateschool", "=", graduate.get("id"));
        }
        DynamicObjectCollection entity = IHomToHcfAppService.getInstance().getHisMultiRowEntity(candidateId,
            "hcf_caneduexp", new QFilter[] {filter});
        return !CollectionUtils.isEmpty(entity);
    }

    /**
     * After a successful save the data-change prompt is turned off. In VIEW status nothing is
     * locked, so it returns. Otherwise it releases the onboarding-bill lock and the parent view's
     * data mutex; a failed release is only logged.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        String checkchangeOpKey = this.getPageCache().get(CACHEKEY_CHECKCHANGEOP);
        if (HRStringUtils.equals(checkchangeOpKey, BTN_SAVE)) {
            event.setCheckDataChange(false);
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (HRStringUtils.equalsIgnoreCase(status.name(), "VIEW")) {
            return;
        }
        // 释放工作台锁
        Long onbrdBillId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
        IOnbrdCommonAppService.getInstance().releaseLockWithOnbrdBill(onbrdBillId, "hom_educationexp_edit");
        // 释放数据互斥锁
        Long id =
            HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
        boolean flag = IHomDataMutexService.getInstance().releaseLock(this.getView().getParentView());
        if (!flag) {
            logger.info("release DataMutex fail {}", id);
        }
    }

    /**
     * Clears the changed flag so closing does not prompt. It refreshes the grandparent view when
     * the hom_educationexp_show custom param equals that same string, and the parent view
     * otherwise, then closes.
     */
    private void updateView() {
        this.getModel().setDataChanged(false);
        if (HRStringUtils.equals("hom_educationexp_show",
            (String)this.getView().getFormShowParameter().getCustomParam("hom_educationexp_show"))) {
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
     * An existing id loads the current row only to reuse its boid; a missing id generates a new
     * one. Example: with an existing row found, the record is saved with id 0 and that boid. With
     * a new id N, it is saved with id N and a null boid. Either way "eduid" caches the id, and the
     * certificates link to it.
     */
    private void updateOrSaveEduInfo() {
        // id为空的话就新增，否则更新
        DynamicObject eduDyo = null;
        Long id =
            HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
        Long candidateId =
            HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("candidateid"));
        if (!HRObjectUtils.isEmpty(id)) {
            DynamicObjectCollection coll = IHomToHcfAppService.getInstance()
                .getHisMultiRowEntityById(id, candidateId, "hcf_caneduexp");
            if (!CollectionUtils.isEmpty(coll)) {
                eduDyo = coll.get(0);
            }
        } else {
            id = ORM.create().genLongId("hcf_caneduexp");
        }
        DynamicObject personBaseDy = new DynamicObject(MetadataServiceHelper.getDataEntityType("hcf_caneduexp"));

        // 设置候选人
        DynamicObject canDyo = (DynamicObject)this.getView().getModel().getValue("candidate");
        // Cached for updateHighDegree, which excludes this id when clearing other rows' flags.
        this.getView().getPageCache().put("eduid", id.toString());
        personBaseDy.set("candidate", canDyo);
        if (eduDyo == null) {
            personBaseDy.set("boid", null);
        } else {
            personBaseDy.set("boid", eduDyo.getLong("boid"));
        }
        setPersonEduDy(personBaseDy);
        // If an id was given but no row was found, eduDyo is null, so that id is reused with a
        // null boid.
        personBaseDy.set("id", HRObjectUtils.isEmpty(eduDyo) ? id.longValue() : 0L);

        HRPluginProxy<IEducationExpService> hrPluginProxy = HRPlugInProxyFactory.create(null,
            IEducationExpService.class, IEducationExpService.class.getName(), null);
        // Both extension hooks may change the record after the base values are copied and before
        // it is saved.
        hrPluginProxy.callReplace(proxyTarget -> {
            proxyTarget.setValueBeforeSaveEduExp(this.getView(), personBaseDy);
            return null;
        });
        HRPluginProxy<kd.sdk.hr.hom.business.personinfo.IEducationExpService> hrPluginProxySdk = HRPlugInProxyFactory
            .create(null, kd.sdk.hr.hom.business.personinfo.IEducationExpService.class,
                kd.sdk.hr.hom.business.personinfo.IEducationExpService.class.getName(), null);
        hrPluginProxySdk.callReplace(proxyTarget -> {
            proxyTarget.setValueBeforeSaveEduExp(this.getView(), personBaseDy);
            return null;
        });

        Map<String, DynamicObjectCollection> map = new HashMap<>(2);
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.add(personBaseDy);
        map.put("hcf_caneduexp", collection);
        List<Map<String, DynamicObjectCollection>> candidateData = new ArrayList<>(1);
        candidateData.add(map);
        Map<String, Object> eduMap = IHomToHcfAppService.getInstance().saveOrUpdateCandidates(candidateData);
        // Certificates and attachments are saved only after the education record saves
        // successfully.
        if ((Boolean)eduMap.get("success")) {
            // 保存教育证书信息
            Map<Long, DynamicObjectCollection> entities = new HashMap<>(2);
            // Builds certificate rows from the entry, linked to the education id and the
            // candidate.
            DynamicObjectCollection certCollection = getEduCertificates(candidateId, id);
            entities.put(candidateId, certCollection);
            hrPluginProxy.callReplace(proxyTarget -> {
                proxyTarget.setValueBeforeSaveEduCert(this.getView(), certCollection);
                return null;
            });
            hrPluginProxySdk.callReplace(proxyTarget -> {
                proxyTarget.setValueBeforeSaveEduCert(this.getView(), certCollection);
                return null;
            });
            IHomToHcfAppService.getInstance().saveMultiRowEntityWithoutDelete(entities,
                "hcf_educertificate");
            if ((Boolean)eduMap.get("success")) {
                // Attachments are saved last, using the certificate ids that getEduCertificates
                // has just written to the page cache.
                saveAttachmentfieldToPanel();
            } else {
                IHomToHcfAppService.getInstance().deleteById(id, "hcf_caneduexp");
                logger.info("save eduCert fail {}", id);
            }
        }
    }

    /**
     * Turns each entry row into a certificate record. A cached id means the stored certificate is
     * loaded; otherwise a new one takes a pre-generated id. Example: row 1 with type "1020" and
     * nothing cached gets eduCertIds[1], and certnumber1020, iscertification1020 and number1020
     * are copied.
     */
    private DynamicObjectCollection getEduCertificates(Long candidateId, Long eduId) {
        DynamicObjectCollection certCollection = new DynamicObjectCollection();

        EntryGrid entry = this.getView().getControl(ENTRY_ENTITY);
        // endIndex is used as the row count, and one id is generated per row in bulk.
        int endIndex = entry.getEntryData().getEndIndex();
        long[] eduCertIds = ORM.create().genLongIds("hcf_educertificate", endIndex);
        for (int i = 0; i < endIndex; i++) {
            DynamicObject eduCerDy = null;
            // 遍历分录，获取教育证书信息
            DynamicObject certificateFromPage = this.getModel().getEntryRowEntity(ENTRY_ENTITY, i);
            DynamicObject certType = certificateFromPage.getDynamicObject(CERTTYPE);
            // Rows without a certificate type are skipped; the id generated for them goes unused.
            if (certType == null) {
                logger.info("Cannot save eduCerDy when certType is null");
                continue;
            }

            String certTypeNumber = certType.getString("id");
            // 证书id按证件类型缓存在pageCache中
            long eduCertId = getCertIdFromPageCache(certTypeNumber);
            // 若ID为0，表示从页面添加的，需要保存，否则更新
            if (eduCertId == 0) {
                eduCerDy = new DynamicObject(MetadataServiceHelper.getDataEntityType("hcf_educertificate"));
            } else {
                eduCerDy = IHomToHcfAppService.getInstance().getById(eduCertId, "hcf_educertificate");
            }
            // 新建的证书使用预先生成的id
            eduCertId = eduCerDy.getLong("id");
            if (eduCertId == 0) {
                eduCertId = eduCertIds[i];
                eduCerDy.set("id", eduCertId);
            }

            // Caching the id here lets saveAttachmentfieldToPanel find the new certificate; with 0
            // it would skip the row.
            putCertIdToPageCache(certTypeNumber, eduCertId);

            String fieldSuffix = certTypeNumber; // 证件号码字段后缀
            // 1010毕业证，1020学位证
            if (HRStringUtils.equals(certTypeNumber, "1010")
                || HRStringUtils.equals(certTypeNumber, "1020")) {
                String keyCertnumber = "certnumber" + fieldSuffix;
                eduCerDy.set("certnumber", getView().getModel().getValue(keyCertnumber));
                String keyIscertification = "iscertification" + fieldSuffix;
                eduCerDy.set("iscertification", getView().getModel().getValue(keyIscertification));
            }
            String keyNumber = "number" + fieldSuffix;
            eduCerDy.set("number", getView().getModel().getValue(keyNumber));
            eduCerDy.set(CERTTYPE, certType.getLong("id"));
            eduCerDy.set("edu", eduId);
            eduCerDy.set("candidate", candidateId);

            certCollection.add(eduCerDy);
        }
        return certCollection;
    }

    /**
     * Copies every listed field from the model, including any appended extension fields, then the
     * extension values. For high school it saves otherschool as schoolrecord and uses the enabled,
     * effective, current-version "other school" college as graduateschool. If that college is not
     * found, graduateschool keeps the model value.
     */
    private void setPersonEduDy(DynamicObject personBaseDy) {
        IEduPageService service = new EduPageServiceImpl();
        for (String str : EDUCATION_PROPERTIES.split(",")) {
            personBaseDy.set(str, this.getView().getModel().getValue(str));
        }
        PersonInfoExService.setExFieldValue(this.getView(), personBaseDy);
        // 需要判断是否是高中
        if (service.checkEduIsHighSchool(this.getView().getModel().getDataEntity())) {
            personBaseDy.set("schoolrecord", this.getView().getModel().getValue("otherschool"));
            QFilter filter = new QFilter("id", "=", BaseDataIdConstants.HBSS_COLLEGE_OTHER_SCHOOL)
                .and("enable", "=", "1").and("datastatus", "=", EnumHisDataVersionStatus.EFFECTING.getStatus())
                .and("iscurrentversion", "=", Boolean.TRUE);
            DynamicObject graduateShoolDy =
                HomCommonRepository.queryDynamicObject("hbss_college", "id", new QFilter[] {filter});
            if (graduateShoolDy != null) {
                personBaseDy.set("graduateschool", graduateShoolDy);
            }
        }
    }

    /**
     * Each date bounds the other picker. The admission maximum comes from the graduation date
     * shifted by -1 day through DateUtils.selDay, and the graduation minimum from the admission
     * date shifted by 1. A missing date leaves the other picker's limit unchanged.
     */
    private void setEduDate(DynamicObject obj) {
        Date admissionDate = obj.getDate("admissiondate");
        Date gradutionDate = obj.getDate("gradutiondate");
        DateEdit admissionDateEdit = this.getView().getControl("admissiondate");
        DateEdit gradutionDateEdit = this.getView().getControl("gradutiondate");
        if (gradutionDate != null) {
            admissionDateEdit.setMaxDate(DateUtils.selDay(gradutionDate, -1));
        }
        if (admissionDate != null) {
            gradutionDateEdit.setMinDate(DateUtils.selDay(admissionDate, 1));
        }
    }

    /**
     * schoolrecord is shown only when the chosen school is the "other school" entry and the
     * education is not high school. Otherwise it is hidden and cleared, so no stale text is saved.
     */
    private void setGraduateVisible(DynamicObject obj) {
        Long graduateNum = obj.getLong("graduateschool.id");
        IEduPageService service = new EduPageServiceImpl();
        if (BaseDataIdConstants.HBSS_COLLEGE_OTHER_SCHOOL.equals(graduateNum)
            && !service.checkEduIsHighSchool(obj)) {
            this.getView().setVisible(Boolean.TRUE, "schoolrecord");
        } else {
            this.getView().setVisible(Boolean.FALSE, "schoolrecord");
            this.getModel().setValue("schoolrecord", "");
        }
    }

    /**
     * A certificate with no type is ignored. Iscertification is written as "1"/"0" to match the
     * form field, and the id is cached again under the type id.
     */
    private void setValueEduCert(DynamicObject obj) {
        DynamicObject eduCertDyo = obj.getDynamicObject(CERTTYPE);
        if (eduCertDyo == null) {
            return;
        }
        String certTypeNum = eduCertDyo.getString("id");
        String fieldSuffix = certTypeNum; // 证件号码字段后缀
        if (HRStringUtils.equals(certTypeNum, "1010") || HRStringUtils.equals(certTypeNum, "1020")) {
            String keyCertnumber = "certnumber" + fieldSuffix;
            this.getView().getModel().setValue(keyCertnumber, obj.get("certnumber"));
            String keyIscertification = "iscertification" + fieldSuffix;
            this.getView().getModel().setValue(keyIscertification, obj.getBoolean("iscertification") ? "1" : "0");
        }
        String keyNumber = "number" + fieldSuffix;
        this.getView().getModel().setValue(keyNumber, obj.get("number"));
        putCertIdToPageCache(certTypeNum, obj.getLong("id"));
    }

    /**
     * Values that are not Boolean, such as null, leave the model field unchanged.
     */
    private void setModelValue(DynamicObject obj) {
        for (String str : FIELDLIST) {
            Object tmpObj = obj.get(str);
            if (tmpObj instanceof Boolean) {
                setModelValue((Boolean)tmpObj, str);
            }
        }
    }

    private void setModelValue(Boolean checked, String key) {
        if (checked) {
            this.getView().getModel().setValue(key, "1");
        } else {
            this.getView().getModel().setValue(key, "0");
        }
    }

    /**
     * 根据国家切换展示样式
     */
    private void updateViewWithCountry() {
        // With no country selected, nothing is rebuilt or toggled. China shows the 1010, 1020 and
        // 1040 panels; any other country shows 1050 and 1030.
        DynamicObject collegeCountry = getModel().getDataEntity().getDynamicObject("collegecountry");
        if(HRObjectUtils.isEmpty(collegeCountry)){
            return;
        }
        Long countryId = collegeCountry.getLong("id");
        updateEntry(countryId);
        if (BaseDataConstants.BD_COUNTRY_ID_CHINA.equals(countryId)) {
            this.getView().setVisible(Boolean.TRUE, "panelap1010", "panelap1020", "panelap1040");
            this.getView().setVisible(Boolean.FALSE, "panelap1050", "panelap1030");
        } else {
            this.getView().setVisible(Boolean.FALSE, "panelap1010", "panelap1020", "panelap1040");
            this.getView().setVisible(Boolean.TRUE, "panelap1050", "panelap1030");
        }
    }

    private void updateEntry(Long countryId) {
        // Deletes all certificate rows and rebuilds them for the country. Each row carries its
        // type and the metadata of the first attachment found for the cached certificate id. China
        // gets rows 0–2 for 1010, 1020 and 1040; other countries get rows 0–1 for 1050 and 1030.
        IDataModel dataModel = this.getModel();
        AbstractFormDataModel model = (AbstractFormDataModel)dataModel;
        model.deleteEntryData(ENTRY_ENTITY);
        // 按国家重建教育证书分录
        TableValueSetter vs = new TableValueSetter();

        if (BaseDataConstants.BD_COUNTRY_ID_CHINA.equals(countryId)) {
            Set<Long> certtypeNumSet =
                ImmutableSet.of(BaseDataIdConstants.HBSS_EDUCERTTYPE_1010, BaseDataIdConstants.HBSS_EDUCERTTYPE_1020,
                    BaseDataIdConstants.HBSS_EDUCERTTYPE_1040, BaseDataIdConstants.HBSS_EDUCERTTYPE_1030);
            Map<Long, DynamicObject> certtypeMap = IBaseDataDomainService.getInstance()
                .getBaseDataInfoByIds("hbss_educerttype", certtypeNumSet, null);

            // Attachments are looked up by the cached certificate id, which is 0 for a type with
            // no saved certificate yet.
            List<DynamicObject> edugraduationList = IHomToHcfAppService.getInstance().queryAttach(
                getCertIdFromPageCache("1010"),
                IUploadConfigDomainService.getInstance().getAttachmentType(Long.valueOf(AttachmentTypeEnum.EDUGRADUATION.getId())));
            setTableValue(vs, 0, certtypeMap.get(BaseDataIdConstants.HBSS_EDUCERTTYPE_1010), edugraduationList);

            List<DynamicObject> edudegreeList = IHomToHcfAppService.getInstance().queryAttach(
                getCertIdFromPageCache("1020"),
                IUploadConfigDomainService.getInstance().getAttachmentType(Long.valueOf(AttachmentTypeEnum.EDUDEGREE.getId())));
            setTableValue(vs, 1, certtypeMap.get(BaseDataIdConstants.HBSS_EDUCERTTYPE_1020), edudegreeList);

            List<DynamicObject> edurecordList = IHomToHcfAppService.getInstance().queryAttach(
                getCertIdFromPageCache("1040"),
                IUploadConfigDomainService.getInstance().getAttachmentType(Long.valueOf(AttachmentTypeEnum.EDURECORD.getId())));
            setTableValue(vs, 2, certtypeMap.get(BaseDataIdConstants.HBSS_EDUCERTTYPE_1040), edurecordList);
        } else {
            Set<Long> certtypeNumSet = ImmutableSet.of(BaseDataIdConstants.HBSS_EDUCERTTYPE_1050,
                BaseDataIdConstants.HBSS_EDUCERTTYPE_1030);
            Map<Long, DynamicObject> certtypeMap = IBaseDataDomainService.getInstance()
                .getBaseDataInfoByIds("hbss_educerttype", certtypeNumSet, null);

            List<DynamicObject> edudiplomaList = IHomToHcfAppService.getInstance().queryAttach(
                getCertIdFromPageCache("1050"),
                IUploadConfigDomainService.getInstance().getAttachmentType(Long.valueOf(AttachmentTypeEnum.EDUDIPLOMA.getId())));
            setTableValue(vs, 0, certtypeMap.get(BaseDataIdConstants.HBSS_EDUCERTTYPE_1050), edudiplomaList);

            List<DynamicObject> edudiplomaSeaList = IHomToHcfAppService.getInstance().queryAttach(
                getCertIdFromPageCache("1030"),
                IUploadConfigDomainService.getInstance().getAttachmentType(Long.valueOf(AttachmentTypeEnum.EDUDIPLOMASEA.getId())));
            setTableValue(vs, 1, certtypeMap.get(BaseDataIdConstants.HBSS_EDUCERTTYPE_1030), edudiplomaSeaList);
        }

        // The rows are created in one batch inside the model's init mode.
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
        model.endInit();

        // The grid must be refreshed with the new rows before the attachment values are set per
        // row, because setAttachmentfield addresses rows by index.
        this.getView().updateView(ENTRY_ENTITY);

        // 给不同的证件类型赋值
        if (BaseDataConstants.BD_COUNTRY_ID_CHINA.equals(countryId)) {
            // The row indexes here must match those used in the setTableValue calls above and in
            // saveAttachmentfieldToPanel.
            setAttachmentfield(getCertIdFromPageCache("1010"),
                "attachmentpanelap", 0);
            setAttachmentfield(getCertIdFromPageCache("1020"),
                "attachmentpanelap", 1);
            setAttachmentfield(getCertIdFromPageCache("1040"),
                "attachmentpanelap", 2);
        } else {
            setAttachmentfield(getCertIdFromPageCache("1050"),
                "attachmentpanelap", 0);
            setAttachmentfield(getCertIdFromPageCache("1030"),
                "attachmentpanelap", 1);
        }
    }

    /**
     * 给逻辑记录的模型表格设置值
     *
     * @param vs 附件集合
     * @param indexRow 附件行索引
     * @param certtype 证件类型
     * @param attachmentList 从附件面板copy出的所有附件数据
     */
    private void setTableValue(TableValueSetter vs, int indexRow, DynamicObject certtype,
        List<DynamicObject> attachmentList) {
        // certtype must be non-null, so the base-data lookup has to return every requested type.
        // Only the first attachment is used: its id, its modifier (0 when absent) and its modify
        // time fill the row.
        vs.set(CERTTYPE, certtype.getLong("id"), indexRow);
        if (!CollectionUtils.isEmpty(attachmentList)) {
            vs.set("id", attachmentList.get(0).getLong("id"), indexRow);
            if (!HRObjectUtils.isEmpty(attachmentList.get(0).getDynamicObject("fmodifymen"))) {
                vs.set("uploaduser", attachmentList.get(0).getDynamicObject("fmodifymen").getLong("id"), indexRow);
            } else {
                vs.set("uploaduser", 0L, indexRow);
            }
            vs.set("uploadtime", attachmentList.get(0).getDate("fmodifytime"), indexRow);
        }
    }

    /**
     * 设置附件
     *
     * @param pkId 逻辑记录id
     * @param attachmentPanelName 附件面板标识
     */
    private void setAttachmentfield(Long pkId, String attachmentPanelName, int indexRow) {
        // With no certificate id, the row's attachment field is emptied. Otherwise the panel
        // attachments are converted into attachment-field entries and set on the row. Their uids
        // are added to the "attachmentfield" page cache set, which grows across rows and calls, so
        // saving can spot deletions.
        if(pkId == null || pkId == 0) {
            getModel().setValue("attachmentfield", new Object[0], indexRow);
            return;
        }
        AttachmentEdit attEdit = this.getView().getControl("attachmentfield");
        List<Map<String, Object>> attachmentDataPanels = IAttachmentAppService.getInstance()
            .getAttachments("hcf_educertificate", pkId, attachmentPanelName);

        Set<String> uidFromDBSet = attachmentDataPanels.stream()
            .map(attachmentData -> attachmentData.get("uid").toString()).collect(Collectors.toSet());
        // Null when nothing is cached yet; the set is then just this call's uids.
        Set<String> uidFromDBPreSet = JSONObject.parseObject(this.getPageCache().get("attachmentfield"), Set.class);
        if (!CollectionUtils.isEmpty(uidFromDBPreSet)) {
            uidFromDBSet.addAll(uidFromDBPreSet);
        }
        this.getPageCache().put("attachmentfield", JSONObject.toJSONString(uidFromDBSet));
        // 返回附件表单url
        IAttachmentAppService.getInstance().changeAttachmentPanelUrl(attachmentDataPanels);
        // 转化逻辑附件列表到实体列表
        List<DynamicObject> saveAttachmentFields =
            attEdit.getAttachmentModel().saveAttachments(attEdit.getModel(), this.getView().getPageId(),
                "hcf_educertificate", attachmentDataPanels);

        // If two entries share a uid, the later one wins.
        Map<String, DynamicObject> attachmentFieldMap =
            saveAttachmentFields.stream().collect(Collectors.toMap(attachment -> attachment.getString("uid"),
                attachment -> attachment, (oldValue, newValue) -> newValue));
        // 同步更新创建人和创建时间
        for (Map<String, Object> attachmentDataPanel : attachmentDataPanels) {
            String uid = attachmentDataPanel.get("uid").toString();
            DynamicObject attachmentFieldData = attachmentFieldMap.get(uid);
            Object creator = attachmentDataPanel.get("creator");
            // Creator may be an object or a plain value, so the panel's creator is written as a
            // name or set directly.
            if (attachmentFieldData.get("creator") instanceof DynamicObject) {
                attachmentFieldData.getDynamicObject("creator").set("name", creator);
            } else {
                attachmentFieldData.set("creator", creator);
            }
            attachmentFieldData.set("createtime", attachmentDataPanel.get("createdate"));
        }

        // The row field is set from the ids of the converted entries, in their order.
        Object[] attachmentIds = saveAttachmentFields.stream()
            .map(attachment -> attachment.getLong("id")).toArray(Object[]::new);
        getModel().setValue("attachmentfield", attachmentIds, indexRow);
    }

    /**
     * 保存附件字段到附件面板上
     */
    private void saveAttachmentfieldToPanel() {
        // Saves attachments row by row using the same country layout and row indexes as
        // updateEntry. A missing country saves nothing.
        DynamicObject collegeCountry = getModel().getDataEntity().getDynamicObject("collegecountry");
        if(HRObjectUtils.isEmpty(collegeCountry)){
            return;
        }
        Long countryId = collegeCountry.getLong("id");
        if (BaseDataConstants.BD_COUNTRY_ID_CHINA.equals(countryId)) {
            saveAttachmentfieldToPanel(getCertIdFromPageCache("1010"), 0,
                AttachmentTypeEnum.EDUGRADUATION);
            saveAttachmentfieldToPanel(getCertIdFromPageCache("1020"), 1,
                AttachmentTypeEnum.EDUDEGREE);
            saveAttachmentfieldToPanel(getCertIdFromPageCache("1040"), 2,
                AttachmentTypeEnum.EDURECORD);
        } else {
            saveAttachmentfieldToPanel(getCertIdFromPageCache("1050"), 0,
                AttachmentTypeEnum.EDUDIPLOMA);
            saveAttachmentfieldToPanel(getCertIdFromPageCache("1030"), 1,
                AttachmentTypeEnum.EDUDIPLOMASEA);
        }
    }

    private void saveAttachmentfieldToPanel(Long pkId, int indexRow, AttachmentTypeEnum attachmentTypeEnum) {
        // Example: cached uids {u1, u2}, row uids {u2, u3} and panel uids {u1, u2}. u1 is removed
        // from the certificate. After the panel uids are dropped only u3 remains, and because it
        // is not cached it is saved with the given attachment type. A certificate id of 0 saves
        // nothing.
        if (pkId == 0) {
            logger.info("pkId==0");
            return;
        }
        // 保存基础资料数据到附件面板
        DynamicObject dataFromPageEntry = this.getModel().getEntryRowEntity(ENTRY_ENTITY, indexRow);
        DynamicObjectCollection attachmentFieldData = dataFromPageEntry.getDynamicObjectCollection("attachmentfield");
        // Each row attachment is keyed by its base-data uid; a duplicate uid keeps the later
        // entry.
        Map<String, DynamicObject> attachmentFieldMap = attachmentFieldData.stream().collect(
            Collectors.toMap(attachment -> attachment.getDynamicObject("fbasedataid").getString("uid"),
                attachment -> attachment, (oldValue, newValue) -> newValue));
        logger.info("attachmentFieldMap:{}", attachmentFieldMap);

        // 比较前台页面的附件表格和从数据库查询出来的附件记录之间的uid，如果发现在数据库中附件记录的uid不在前台，说明前台删除了，直接调用api删除
        Set<String> uidFromDBPreSet = JSONObject.parseObject(this.getPageCache().get("attachmentfield"), Set.class);
        // The cached set holds uids from every row, so each uid missing from this row triggers a
        // remove call for this certificate.
        if (!CollectionUtils.isEmpty(uidFromDBPreSet)) {
            uidFromDBPreSet.forEach(uid -> {
                if (attachmentFieldMap.get(uid) == null) {
                    AttachmentServiceHelper.remove("hcf_educertificate", pkId, uid);
                }
            });
        } else {
            logger.info("uidFromDBPreSet == null");
            uidFromDBPreSet = new HashSet<>();
        }

        List<Map<String, Object>> attachmentDataPanel = IAttachmentAppService.getInstance()
            .getAttachments("hcf_educertificate", pkId, "attachmentpanelap");
        logger.info("attachmentDataPanel:{}", attachmentDataPanel);
        // Attachments already stored on the panel are dropped so they are not saved again.
        for (Map<String, Object> attachmentData : attachmentDataPanel) {
            String oldUid = attachmentData.get("uid").toString();
            attachmentFieldMap.remove(oldUid);
        }
        DynamicObjectCollection newAttachFieldData = new DynamicObjectCollection();
        Set<String> finalUidFromDBPreSet = uidFromDBPreSet;
        attachmentFieldMap.entrySet().forEach(entry -> {
            // 已在缓存中的附件不需要再保存
            if (!finalUidFromDBPreSet.contains(entry.getKey())) {
                newAttachFieldData.add(entry.getValue());
            }
        });
        logger.info("newAttachFieldData:{}", newAttachFieldData);
        List<Map<String, Object>> attachemntsList = IAttachmentAppService.getInstance()
            .buildAttachmentDataFromEdit("hcf_educertificate", pkId.toString(), newAttachFieldData);
        logger.info("attachemntsList:{}", attachemntsList);
        IAttachmentAppService.getInstance().saveAttachmentToHcf(attachemntsList, pkId, attachmentTypeEnum.getId());
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The OCR hint is hidden when OCR is not enabled.
        if (!IHomToCvpAppService.getInstance().isEnableOcr()) {
            this.getView().setVisible(Boolean.FALSE, "ocrtip");
        }
    }

    /**
     * Sends the URLs of the newly added files to OCR. The event name chosen here ("OPM-Diploma"
     * for type 1010, "OPM-CertificateOfDegree" for 1020) is what clientCallBack switches on. Other
     * types, a missing type or an empty list do nothing.
     */
    private void ocrWithAttachmentfield(DynamicObject certType, DynamicObjectCollection ocrFlashDys) {
        if (HRObjectUtils.isEmpty(certType) || CollectionUtils.isEmpty(ocrFlashDys)) {
            return;
        }
        Object[] urls = ocrFlashDys.stream()
            .map(ocrFlashDy -> ocrFlashDy.getDynamicObject("fbasedataid").getString("url")).toArray();
        IFormView view = this.getView();
        switch (certType.getString("id")) {
            case "1010":
                OcrToBusinessUtils.ocrWithData(urls, "hcf_caneduexp", "OPM-Diploma", view);
                break;
            case "1020":
                OcrToBusinessUtils.ocrWithData(urls, "hcf_caneduexp", "OPM-CertificateOfDegree", view);
                break;
            default:
                break;
        }
    }

    /**
     * 根据附件面板更新附件表格
     * @param rowIndex
     * @param newAttachDys
     */
    private void refreshEntryRow(int rowIndex, DynamicObjectCollection newAttachDys) {
        // An empty list clears the row's upload user and time. Otherwise both are taken from the
        // first attachment's base data: its creator's id and its modify time.
        if (CollectionUtils.isEmpty(newAttachDys)) {
            getModel().setValue("uploaduser", null, rowIndex);
            getModel().setValue("uploadtime", null, rowIndex);
        } else {
            getModel().setValue("uploaduser", newAttachDys.get(0).getDynamicObject("fbasedataid")
                .getDynamicObject("creator").getLong("id"), rowIndex);
            getModel().setValue("uploadtime",
                newAttachDys.get(0).getDynamicObject("fbasedataid").getDate("modifytime"), rowIndex);
        }

    }

}
