/*
 * Fills the onboarding bill header form once its data is created. It reads the bill id from the
 * form's custom parameters and loads the selected bill fields through the onboarding bill domain
 * service. If no bill is found it shows the new-bill panel with placeholder values; otherwise it
 * shows the two view panels filled from the loaded bill. The view-A filler drives the status badge
 * through setLabelStyle, which picks one status label to show and returns its key so the text
 * lands on the visible one. The portrait field is disabled on an existing bill and enabled again
 * after the modify operation; each change to it may be checked by face detection and is written
 * straight back to the bill.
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
import kd.bos.form.control.QRCode;
import kd.bos.form.events.AfterDoOperationEventArgs;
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
import kd.hr.hom.common.enums.ViewTypeEnum;
import kd.hr.hom.common.util.ComboPropValueUtils;
import kd.hr.hom.common.util.FileServiceUtils;
import kd.hr.hom.formplugin.web.activity.AbstractOnbrdHeadPlugin;

public class OnbrdHeadInfoPlugin extends AbstractOnbrdHeadPlugin {
    private static final Log logger = LogFactory.getLog(OnbrdHeadInfoPlugin.class);

    /**
     * Keys of the three header panels; afterCreateNewData shows either the new panel alone or the
     * two view panels together.
     */
    private static final String PANEL_NEW = "panel_new";
    private static final String PANEL_VIEWA = "panel_viewa";
    private static final String PANEL_VIEWB = "panel_viewb";

    /**
     * Field list loaded by findOnbrdBill in afterCreateNewData; the view fillers read these fields
     * and names reached through the listed references, for example org.name and gender.name.
     */
    private static final String PROPERTIES_SELECTED =
            "billno,creator,createtime,name,onbrdtype,org,enrollstatus,gender,laborrelstatus,phone,peremail,validuntil,starttime,effectdate,"
                    + "processstatus,candidate.number,onbrdtype.name,picturefield,nationality,viewtype";

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);

        IFormView formView = getView();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        // The id custom parameter is converted to a Long by HRJSONUtils and used as an equality
        // filter on the bill's primary key.
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("id"));
        QFilter qFilter = new QFilter("id", "=", onbrdId);
        String viewType = (String) formShowParameter.getCustomParam("viewtype");
        // A viewtype parameter equal to the AGAIN code puts that enum's description into the
        // viewtypename label; any other value leaves the label untouched.
        if (ViewTypeEnum.AGAIN.getCode().equals(viewType)) {
            this.setLabelText("viewtypename", ViewTypeEnum.AGAIN.getDesc());
        }
        DynamicObject onbrdBillInfo = IOnbrdBillDomainService.getInstance().findOnbrdBill(PROPERTIES_SELECTED, new QFilter[] {qFilter});
        // No bill found for the id: only the new panel is shown, and it is filled from the show
        // parameters and the current user rather than from stored data.
        if (HRObjectUtils.isEmpty(onbrdBillInfo)) {
            logger.info("Can not find OnbrdBill By the PkId " + onbrdId);
            formView.setVisible(Boolean.TRUE, PANEL_NEW);
            formView.setVisible(Boolean.FALSE, PANEL_VIEWA, PANEL_VIEWB);
            setFieldValueWithPanelNew();

        } else {
            onbrdBillInfo.getString("enrollstatus");

            // A loaded bill hides the new panel, shows both view panels, fills them, and locks the
            // portrait field until the modify operation enables it.
            formView.setVisible(Boolean.FALSE, PANEL_NEW);
            formView.setVisible(Boolean.TRUE, PANEL_VIEWA, PANEL_VIEWB);
            setFieldValueWithPanelViewA(onbrdBillInfo);
            setFieldValueWithPanelViewB(onbrdBillInfo);
            formView.setEnable(Boolean.FALSE, "picturefield");
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only the modify operation reopens the portrait field that afterCreateNewData disabled.
        if ("modify".equals(afterDoOperationEventArgs.getOperateKey())) {
            // 可修改
            this.getView().setEnable(Boolean.TRUE, new String[] {"picturefield"});
        }
    }

    /**
     * Reacts only to picturefield changes. When OCR is enabled and the stored path is not empty,
     * the full image URL goes through face detection, and a tip is shown if no face is recognised.
     * Whether or not detection ran, the first entry of the change set is then saved to the bill.
     */
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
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

            // The bill id comes from the raw custom parameter, and a partial object is built with
            // only id and picturefield set before it is saved.
            if (args.getChangeSet().length > 0) {
                Object newValue = args.getChangeSet()[0].getNewValue();
                Object id = this.getView().getFormShowParameter().getCustomParams().get("id");
                DynamicObject dyo = new OnbrdBillRepository().generateDynamicObject(id, "picturefield");
                dyo.set("id", id);
                dyo.set("picturefield", newValue);
                IOnbrdBillDomainService.getInstance().saveOnbrdBillInfo(dyo);
            }

        }

    }

    /**
     * Values for the new panel: the bill number from the billno custom parameter, the current
     * user's name, and today's date as yyyy-MM-dd.
     */
    private void setFieldValueWithPanelNew() {
        setLabelText("new_billno", (String) getView().getFormShowParameter().getCustomParam("billno"));
        setLabelText("new_creator", RequestContext.get().getUserName());
        setLabelText("new_createtime", HRDateTimeUtils.format(new Date(), "yyyy-MM-dd"));
    }

    /**
     * Fills panel A: the portrait goes into the model, the name is shortened, the header labels
     * are set, a QR code carries the bill number, and the status badge and onboarding source text
     * are filled.
     */
    private void setFieldValueWithPanelViewA(DynamicObject onbrdBillInfo) {
        getModel().setValue("picturefield", onbrdBillInfo.getString("picturefield"));
        String name = onbrdBillInfo.getString("name");
        // Names longer than 50 characters are cut to their first 50 and end with an ellipsis, so a
        // 60-character name shows as 53 characters.
        if (HRStringUtils.isNotEmpty(name) && name.length() > 50) {
            name = name.substring(0, 50) + "...";
        }
        setLabelText("view_name", name);

        String billNo = onbrdBillInfo.getString("billno");
        setLabelText("view_billno", billNo);

        setLabelText("view_org", onbrdBillInfo.getString("org.name"));
        setLabelText("view_creator", onbrdBillInfo.getString("creator.name"));
        // A missing create time leaves the label empty instead of formatting null.
        Date createTime = onbrdBillInfo.getDate("createtime");
        setLabelText("view_createtime",
            createTime != null ? HRDateTimeUtils.format(createTime, "yyyy-MM-dd") : "");

        // The bill number serves as both the QR code's url and its value.
        final QRCode code = this.getView().getControl("barcode");
        code.setUrl(billNo);
        code.setValue(billNo);

        // setLabelStyle shows the badge for this status and returns its key; the status's dropdown
        // display name is then written into that same badge.
        String enrollStatus = onbrdBillInfo.getString("enrollstatus");
        String key = setLabelStyle(enrollStatus);
        setLabelText(key,
            ComboPropValueUtils.getDropdownListNameByCode("hom_onbrdbilltpl", "enrollstatus", enrollStatus));
        // 入职来源
        String resource = onbrdBillInfo.getString("viewtype");
        // The viewtype code is turned into its display name from the hom_onbrdbilltpl dropdown for
        // the source label.
        String viewTypeName = ComboPropValueUtils.getDropdownListNameByCode("hom_onbrdbilltpl", "viewtype", resource);
        setLabelText("viewtype", viewTypeName);
    }

    /**
     * Fills panel B: each detail is written to its label or model field, and the surrounding panel
     * is hidden when the value is blank, null or empty, so absent data leaves no empty row.
     */
    private void setFieldValueWithPanelViewB(DynamicObject onbrdBillInfo) {
        String name = onbrdBillInfo.getString("name");
        if (HRStringUtils.isNotEmpty(name) && name.length() > 50) {
            name = name.substring(0, 50) + "...";
        }
        setLabelText("name", name);
        setLabelText("candidatenumber", onbrdBillInfo.getString("candidate.number"));
        if (StringUtils.isBlank(onbrdBillInfo.getString("candidate.number"))) {
            getView().setVisible(false, "flexpanelap211");
        }

        if (StringUtils.isBlank(onbrdBillInfo.getString("gender.name"))) {
            getView().setVisible(false, "genderpanelap");
        }
        setLabelText("gender", onbrdBillInfo.getString("gender.name"));

        if (StringUtils.isBlank(onbrdBillInfo.getString("onbrdtype.name"))) {
            getView().setVisible(false, "onbrdtypename");
        }
        setLabelText("onbrdtypename", onbrdBillInfo.getString("onbrdtype.name"));

        if (StringUtils.isBlank(onbrdBillInfo.getString("phone"))) {
            getView().setVisible(false, "phonepanelap");
        }
        this.getModel().setValue("phone", onbrdBillInfo.getString("phone"));
        this.getModel().setValue("email", onbrdBillInfo.getString("peremail"));
        if (HRStringUtils.isEmpty(onbrdBillInfo.getString("peremail"))) {
            getView().setVisible(false, "emailpanelap");
        }

        // Nationality is read as a referenced object; its localized name is shown only when the
        // object is not empty.
        DynamicObject nationality = onbrdBillInfo.getDynamicObject("nationality");
        if (HRObjectUtils.isEmpty(nationality)) {
            getView().setVisible(false, "nationalitypanelap");
        } else {
            setLabelText("nationality", nationality.getLocaleString("name").getLocaleValue());
        }

        // Each date is formatted as yyyy-MM-dd or left as an empty string, and its panel is hidden
        // when the date is null.
        Date validtime = onbrdBillInfo.getDate("validuntil");
        setLabelText("validtime", validtime != null ? HRDateTimeUtils.format(validtime, "yyyy-MM-dd") : "");
        if (validtime == null) {
            getView().setVisible(false, "flexpanelap21");
        }

        Date starttime = onbrdBillInfo.getDate("starttime");
        setLabelText("starttime", starttime != null ? HRDateTimeUtils.format(starttime, "yyyy-MM-dd") : "");
        if (starttime == null) {
            getView().setVisible(false, "flexpanelap22");
        }

        // Process status, like enroll status, shows the dropdown display name for its stored code.
        setLabelText("processstatus",
            ComboPropValueUtils.getDropdownListNameByCode("hom_onbrdbilltpl", "processstatus",
                onbrdBillInfo.getString("processstatus")));
        Date effectdate = onbrdBillInfo.getDate("effectdate");
        setLabelText("effectdate", effectdate != null ? HRDateTimeUtils.format(effectdate, "yyyy-MM-dd") : "");
        if (effectdate == null) {
            getView().setVisible(false, "flexpanelap23");
        }

    }

    /**
     * Writes text only when the view has a control under this key, so keys with no control are
     * skipped.
     */
    private void setLabelText(String key, String value) {
        Label label = this.getView().getControl(key);
        if (label != null) {
            label.setText(value);
        }
    }

    /**
     * Chooses the status badge: HAS_ONBRD shows view_has, BREAK_UP shows view_break, and any other
     * status shows the generic view_enrollstatus. The other badges, including view_exception, are
     * hidden in every branch, and the shown key is returned for the caller to fill.
     */
    private String setLabelStyle(String key) {
        if (key.equals(OnbrdStatusEnum.HAS_ONBRD.toString())) {
            getView().setVisible(false, "view_enrollstatus");
            getView().setVisible(false, "view_break", "view_exception");
            getView().setVisible(true, "view_has");
            return "view_has";
        } else {
            if (key.equals(OnbrdStatusEnum.BREAK_UP.toString())) {
                getView().setVisible(false, "view_has", "view_exception");
                getView().setVisible(false, "view_enrollstatus");
                getView().setVisible(true, "view_break");
                return "view_break";
            } else {
                getView().setVisible(false, "view_break");
                getView().setVisible(false, "view_has", "view_exception");
                getView().setVisible(true, "view_enrollstatus");
                return "view_enrollstatus";
            }
        }

    }

}
