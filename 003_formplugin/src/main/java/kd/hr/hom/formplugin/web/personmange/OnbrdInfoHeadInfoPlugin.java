/*
 * Fills a header form for an existing onboarding bill. After data creation it loads the bill by
 * the id custom parameter through the domain service. If the bill is found, it shows panel B and
 * fills its personal, organization, date and status labels; if not, it only fills the new-bill
 * labels. Its status badge adds a wait-to-start case, and the portrait field is locked when the
 * enroll status is HAS_ONBRD or BREAK_UP. Changing the portrait may run face detection and saves
 * the new value straight back to the bill.
 */
package kd.hr.hom.formplugin.web.personmange;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.cvp.IHomFaceDetectService;
import kd.hr.hom.business.application.cvp.IHomToCvpAppService;
import kd.hr.hom.business.domain.repository.OnbrdBillRepository;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.entity.ocr.FaceDetectResult;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.util.ComboPropValueUtils;
import kd.hr.hom.common.util.FileServiceUtils;
import kd.hr.hom.formplugin.web.activity.AbstractOnbrdHeadPlugin;

public class OnbrdInfoHeadInfoPlugin extends AbstractOnbrdHeadPlugin {
    private static final Log logger = LogFactory.getLog(OnbrdHeadInfoPlugin.class);

    private static final String PANEL_VIEWB = "panel_viewb";

    /**
     * This list also loads the assigned position, standard position, position type, company, admin
     * org and job; these are read for the org labels and passed to the inherited position setters.
     */
    private static final String PROPERTIES_SELECTED =
            "billno,creator,createtime,name,onbrdtype,org,enrollstatus,gender,laborrelstatus,phone,peremail,validuntil,starttime,effectdate,"
                    + "processstatus,candidate.number,onbrdtype.name,picturefield,aposition,stdposition,apositiontype,acompany.name,aadminorg.name,nationality,ajob.name,viewtype";

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);

        IFormView formView = getView();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("id"));
        QFilter qFilter = new QFilter("id", "=", onbrdId);
        DynamicObject onbrdBillInfo = IOnbrdBillDomainService.getInstance().findOnbrdBill(PROPERTIES_SELECTED, new QFilter[] {qFilter});
        // Without a bill only the new-bill labels are filled; this method changes no panel
        // visibility in that case.
        if (HRObjectUtils.isEmpty(onbrdBillInfo)) {
            logger.info("Can not find OnbrdBill By the PkId " + onbrdId);
            setFieldValueWithPanelNew();
        } else {
            // A found bill makes panel B visible before it is filled.
            formView.setVisible(Boolean.TRUE, PANEL_VIEWB);
            setFieldValueWithPanelViewB(onbrdBillInfo);
        }
    }

    /**
     * Face detection runs only for a non-empty portrait path with OCR enabled, and it only warns.
     * The first change-set value is saved back whenever the set is not empty.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (StringUtils.equals(name, "picturefield")) {
            // 人像照片字段触发，OCR识别人像
            String relativeUrl = getModel().getDataEntity().getString("picturefield");
            if (HRStringUtils.isNotEmpty(relativeUrl)) {
                // 文件服务器中资源全路径
                String imageUrl = FileServiceUtils.getImageFullUrl(relativeUrl);
                if (IHomToCvpAppService.getInstance().ocrIsEnable()) {
                    // OCR识别人像
                    FaceDetectResult faceDetectResult =
                        IHomFaceDetectService.getInstance().detectFaceImage(imageUrl);
                    logger.info("===faceDetectResult.errorCode:{}===", faceDetectResult.getErrorCode());
                    logger.info("===faceDetectResult.description:{}==", faceDetectResult.getDescription());
                    if (!faceDetectResult.isRightFacePhoto()) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("未识别到人像内容，请确保上传人像图片。", "OnbrdInfoEdit_7", "hr-hom-formplugin"));
                    }
                }
            }

            // Saving builds a partial bill object with only id and picturefield set, keyed by the
            // raw id parameter.
            if (e.getChangeSet().length > 0) {
                Object newValue = e.getChangeSet()[0].getNewValue();
                Object id = this.getView().getFormShowParameter().getCustomParams().get("id");
                DynamicObject dyo = new OnbrdBillRepository().generateDynamicObject(id, "picturefield");
                dyo.set("id", id);
                dyo.set("picturefield", newValue);
                IOnbrdBillDomainService.getInstance().saveOnbrdBillInfo(dyo);
            }

        }
    }

    private void setFieldValueWithPanelNew() {
        setLabelText("new_billno", (String) getView().getFormShowParameter().getCustomParam("billno"));
        setLabelText("new_creator", RequestContext.get().getUserName());
        setLabelText("new_createtime", HRDateTimeUtils.format(new Date(), "yyyy-MM-dd"));
    }

    /**
     * Fills panel B and hides each row whose value is blank or null. It also sets the portrait,
     * the assigned company and org rows, the position and the status badge visibility.
     */
    private void setFieldValueWithPanelViewB(DynamicObject onbrdBillInfo) {
        getModel().setValue("picturefield", onbrdBillInfo.getString("picturefield"));
        String name = onbrdBillInfo.getString("name");
        // Names over 50 characters keep the first 50 plus an ellipsis, so 60 characters become 53.
        if (HRStringUtils.isNotEmpty(name) && name.length() > 50) {
            name = name.substring(0, 50) + "...";
        }
        setLabelText("name", name);
        setLabelText("candidatenumber", onbrdBillInfo.getString("candidate.number"));
        if (StringUtils.isBlank(onbrdBillInfo.getString("candidate.number"))) {
            this.getView().setVisible(false, "flexpanelap2112");
        }

        if (StringUtils.isBlank(onbrdBillInfo.getString("gender.name"))) {
            this.getView().setVisible(false, "sexpanelap");
        }
        setLabelText("sex", onbrdBillInfo.getString("gender.name"));

        if (StringUtils.isBlank(onbrdBillInfo.getString("onbrdtype.name"))) {
            this.getView().setVisible(false, "onbrdtypename");
        }
        setLabelText("onbrdtypename", onbrdBillInfo.getString("onbrdtype.name"));

        if (StringUtils.isBlank(onbrdBillInfo.getString("phone"))) {
            this.getView().setVisible(false, "phonepanelap");
        }
        this.getModel().setValue("phone", onbrdBillInfo.getString("phone"));
        this.getModel().setValue("email", onbrdBillInfo.getString("peremail"));
        if (HRStringUtils.isEmpty(onbrdBillInfo.getString("peremail"))) {
            this.getView().setVisible(false, "emailpanelap");
        }

        DynamicObject nationality = onbrdBillInfo.getDynamicObject("nationality");
        if (HRObjectUtils.isEmpty(nationality)) {
            this.getView().setVisible(false, "nationalitypanelap");
        } else {
            setLabelText("nationality", nationality.getLocaleString("name").getLocaleValue());
        }

        // The aadminorgname label receives acompany.name and the acompanyname label receives
        // aadminorg.name; each row is hidden when the value it shows is blank.
        setLabelText("aadminorgname", onbrdBillInfo.getString("acompany.name"));
        if (StringUtils.isBlank(onbrdBillInfo.getString("acompany.name"))) {
            this.getView().setVisible(false, "flexpanelap231");
        }
        setLabelText("acompanyname", onbrdBillInfo.getString("aadminorg.name"));
        if (StringUtils.isBlank(onbrdBillInfo.getString("aadminorg.name"))) {
            this.getView().setVisible(false, "flexpanelap232");
        }
        // A null date leaves its label empty and hides its row.
        Date validtime = onbrdBillInfo.getDate("validuntil");
        setLabelText("validtime", validtime != null ? HRDateTimeUtils.format(validtime, "yyyy-MM-dd") : "");
        if (validtime == null) {
            getView().setVisible(false, "flexpanelap21");
        }

        Date starttime = onbrdBillInfo.getDate("starttime");
        setLabelText("starttime", starttime != null ? HRDateTimeUtils.format(starttime, "yyyy-MM-dd") : "");
        if (starttime == null) {
            this.getView().setVisible(false, "flexpanelap22");
        }

        setLabelText("processstatus",
                ComboPropValueUtils.getDropdownListNameByCode("hom_onbrdbilltpl", "processstatus",
                    onbrdBillInfo.getString("processstatus")));

        // The returned badge key is ignored here, so this call sets only which badge is visible,
        // not its text.
        setLabelStyle(onbrdBillInfo.getString("enrollstatus"));

        String status = onbrdBillInfo.getString("enrollstatus");
        // The portrait field is locked only for HAS_ONBRD or BREAK_UP; for any other status it
        // keeps its current enabled state.
        boolean lockFlag = HRStringUtils.equals(status, OnbrdStatusEnum.HAS_ONBRD.toString())
            || HRStringUtils.equals(status, OnbrdStatusEnum.BREAK_UP.toString());
        if (lockFlag) {
            this.getView().setEnable(Boolean.FALSE, "picturefield");
        }
        // Inherited helpers receive the bill together with the labelap1911 control key and the
        // aposition field key.
        setNameByPositionType(onbrdBillInfo, "labelap1911");
        setValueByPositionType(onbrdBillInfo, "aposition");//岗位
        // 入职来源
        String resource = onbrdBillInfo.getString("viewtype");
        // Source display name from the viewtype dropdown code.
        String viewTypeName = ComboPropValueUtils.getDropdownListNameByCode("hom_onbrdbilltpl", "viewtype", resource);
        setLabelText("viewtype", viewTypeName);

    }

    /**
     * Skips keys with no control in the view.
     */
    private void setLabelText(String key, String value) {
        Label label = this.getView().getControl(key);
        if (label != null) {
            label.setText(value);
        }
    }

    /**
     * Four-way badge choice: HAS_ONBRD, BREAK_UP and WAIT_START each show their own badge, and any
     * other status shows view_enrollstatus. Every branch hides the other four keys, including
     * view_exception, and returns the shown key.
     */
    private String setLabelStyle(String key) {
        if (key.equals(OnbrdStatusEnum.HAS_ONBRD.toString())) {
            getView().setVisible(false, "view_enrollstatus");
            getView().setVisible(false, "view_break", "view_exception", "view_waitstart");
            getView().setVisible(true, "view_has");
            return "view_has";
        } else {
            if (key.equals(OnbrdStatusEnum.BREAK_UP.toString())) {
                getView().setVisible(false, "view_has", "view_exception");
                getView().setVisible(false, "view_enrollstatus", "view_waitstart");
                getView().setVisible(true, "view_break");
                return "view_break";
            } else {
                if (key.equals(OnbrdStatusEnum.WAIT_START.toString())) {
                    getView().setVisible(false, "view_break", "view_has", "view_enrollstatus", "view_exception");
                    getView().setVisible(true, "view_waitstart");
                    return "view_waitstart";
                } else {
                    getView().setVisible(false, "view_break");
                    getView().setVisible(false, "view_has", "view_exception", "view_waitstart");
                    getView().setVisible(true, "view_enrollstatus");
                    return "view_enrollstatus";
                }

            }
        }

    }

}
