/*
 * Drives the guide detail page through field edits, a rich text change event and picture uploads,
 * and checks that the preview controls follow the model before the guide is saved and reloaded.
 * setUp opens a fresh page in ADDNEW status for each test, and tearDown restores the data store
 * snapshot. The mobile preview test shows that viewpage stores the guide and opens a QR code child
 * form pointing at the stored id.
 */
package kd.hr.hom.formplugin.web.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;

/**
 * An onboarding guide is written on its configuration page (OnbrdGuideConfigEdit), previewed and saved.
 */
public class OnbrdGuideConfigEditTest {

    /**
     * HTML body sent URL-encoded in the editor event and expected, decoded, in both the preview
     * and the stored tag content.
     */
    private static final String CONTENT = "<p>第一天请携带身份证到前台报到。</p>";

    private Object snapshot;
    private FormView view;
    private IDataModel model;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        // Opened new, so every test starts from an empty guide; model is kept for direct setValue
        // and getValue calls.
        view = FormHost.open("hom_guidedetail", OperationStatus.ADDNEW);
        model = view.getModel();
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    @Test
    public void writesGuideWithPreviewAndSavesIt() throws Exception {
        model.setValue("number", "GUIDE01");
        model.setValue("name", "新员工报到指引");
        model.setValue("abstracttitle", "欢迎加入华南科技");
        model.setValue("author", "人力资源部");
        // Background presets chosen by number: abstract preset 3 and banner preset 2 give the two
        // image paths checked below.
        model.setValue("bakimageabstract", "3");
        model.setValue("bakimagerad", "2");
        // the rich text editor hands its content to the page encoded
        view.getPluginProxy().fireCustomEvent(new CustomEventArgs(view.getControl("richtexteditorap"),
            "richtexteditorap", "change", java.net.URLEncoder.encode(CONTENT, "UTF-8")));

        // The preview labels copy the title and author from the model.
        assertEquals("欢迎加入华南科技", this.<Label>control("mailtitleap").getText());
        assertEquals("人力资源部", this.<Label>control("authorap").getText());
        // The preview holds decoded HTML equal to CONTENT, although the event carried it
        // URL-encoded.
        assertEquals(CONTENT, this.<Html>control("htmlap").getConent());
        assertEquals("/images/mobile/banner/peitu3_108_68.png", this.<Image>control("abstractbackgroundap").getUrl());
        assertEquals("/images/mobile/banner/hr_defaultbg2_1080_421.png", this.<Image>control("backgroundap").getUrl());

        // Saving closes the page; the stored guide keeps the decoded content in guidecontent_tag
        // and the same image paths the previews show.
        view.invokeOperation("save");
        assertTrue(view.isClosed());
        DynamicObject guide = BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(),
            "hom_guidedetail");
        assertEquals("GUIDE01", guide.getString("number"));
        assertEquals(CONTENT, guide.getString("guidecontent_tag"));
        assertEquals("/images/mobile/banner/peitu3_108_68.png", guide.getString("selectabstractpicture"));
        assertEquals("/images/mobile/banner/hr_defaultbg2_1080_421.png", guide.getString("selectcustompicture"));
    }

    @Test
    public void uploadedPicturesBecomeTheBackgrounds() {
        // upload takes an array of file paths; each upload switches its preset field to "5" and
        // stores the full URL that HRImageUrlUtil builds from the path.
        this.<Control>control("cuspicture").upload(new Object[] {"tenant/guide/office.png"});
        this.<Control>control("abstractpicturelabel").upload(new Object[] {"tenant/guide/logo.png"});

        assertEquals("5", model.getValue("bakimagerad"));
        assertEquals(HRImageUrlUtil.getImageFullUrl("tenant/guide/office.png"), model.getValue("selectcustompicture"));
        assertEquals(HRImageUrlUtil.getImageFullUrl("tenant/guide/office.png"),
            this.<Image>control("backgroundap").getUrl());
        assertEquals("5", model.getValue("bakimageabstract"));
        assertEquals(HRImageUrlUtil.getImageFullUrl("tenant/guide/logo.png"), model.getValue("selectabstractpicture"));
    }

    @Test
    public void mobilePreviewSavesAndShowsTheQrCodeOfTheSavedGuide() {
        model.setValue("number", "GUIDE02");
        model.setValue("abstracttitle", "入职第一周");
        // viewpage leaves the page open but stores the guide, whose id is passed to the QR code
        // form.
        view.invokeOperation("viewpage");

        assertFalse(view.isClosed());
        Object id = model.getDataEntity().getPkValue();
        assertNotNull(BusinessDataServiceHelper.loadSingle(id, "hom_guidedetail"));
        FormView qrCode = FormHost.child(view, "hom_configviewqrcode");
        assertEquals("hom_guidedetail", qrCode.getFormShowParameter().getCustomParam("entityid"));
        assertEquals(id, qrCode.getFormShowParameter().getCustomParam("id"));
        // entityid and id name the stored guide; type is "1" for this page.
        assertEquals("1", qrCode.getFormShowParameter().getCustomParam("type"));

        // the saved guide opens again with its texts in the preview
        BillView again = FormHost.openBill("hom_guidedetail", id, OperationStatus.EDIT);
        // The title label shows the saved title when the guide is reopened in EDIT status.
        assertEquals("入职第一周", ((Label) again.getControl("abstracttitleap")).getText());
    }

    @SuppressWarnings("unchecked")
    private <T extends Control> T control(String key) {
        // Unchecked cast: the caller picks the control type, and a wrong pick fails with
        // ClassCastException where the caller uses the result.
        return (T) view.getControl(key);
    }
}
