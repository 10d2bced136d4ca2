/*
 * Drives the mobile collection page through FormHost against the DataStore. setUp snapshots the
 * store and seeds an app, an org, a candidate with an onboarding bill, and three information
 * groups: a single-row contact group, a family list group and a bank card group flagged for OCR.
 * It also seeds their fields, a collection template, a collection in status "10" and one existing
 * family row. tearDown restores the snapshot and clears the two system properties the face test
 * sets. Tests open the page, open a group card by row, fill controls named "field" plus the field
 * id, and check records, statuses and messages.
 */
package kd.hr.hom.formplugin.mobile.collect;

import static kd.hr.hom.formplugin.HomTestData.only;
import static kd.hr.hom.formplugin.HomTestData.options;
import static kd.hr.hom.formplugin.HomTestData.save;
import static kd.hr.hom.formplugin.HomTestData.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hom.business.application.cvp.IHomFaceDetectService;
import kd.hr.hom.common.constant.CollectConfigConstant;
import kd.hr.hom.common.constant.InfoGroupFieldConstants;
import kd.hr.hom.common.entity.ocr.FaceDetectResult;

/**
 * The new hire fills the collection groups on the phone (a single-row group, a list group), saves them to the
 * talent file and submits; recognition (OCR) stays off as its licence refuses, and the face check asks the
 * detection server that the run names.
 */
public class CollectActivityMobilePluginTest {

    /**
     * Field ids are held as constants because the detail forms name their controls "field" plus
     * the id.
     */
    private static final long PHONE = InfoGroupFieldConstants.CONTACT_PHONE;
    private static final long EMAIL = InfoGroupFieldConstants.CONTACT_PEREMAIL;
    private static final long FAMILY_NAME = 1249298803484942336L;
    private static final long FAMILY_PHONE = InfoGroupFieldConstants.CANFAMILY_PHONE;
    private static final long CARD_FACE = InfoGroupFieldConstants.BANK_CARDFACE;
    private static final long ACCOUNT = InfoGroupFieldConstants.BANK_ACCOUNT;

    /**
     * Taken in setUp and restored in tearDown, so each test starts from the same seeded data.
     */
    private Object snapshot;
    private long candidate;
    private long bill;
    /**
     * Id of the hom_collect record whose collectstatus the tests check.
     */
    private long collect;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        save("bos_devportal_bizapp", "number", "hom", "name", "入职管理");
        long org = save("bos_org", "number", "HN01", "name", "华南科技").getLong("id");
        candidate = save("hcf_candidate", "number", "C001", "name", "李明").getLong("id");
        bill = save("hom_onbrdinfo", "name", "李明", "phone", "13912345678", "org", org, "candidate", candidate,
            "enrollstatus", "2").getLong("id");
        // Contact is a single-row group, family sets multipleentity so its card opens as a list,
        // and bank sets infogroupocr and takes its id from
        // CollectConfigConstant.GROUP_ID_CANBANKCARD.
        DynamicObject contact = save("hom_bdinfogroup", "number", "cancontact", "name", "联系方式");
        DynamicObject family = save("hom_bdinfogroup", "number", "canfamily", "name", "家庭成员", "multipleentity", true);
        DynamicObject bank = save("hom_bdinfogroup", "id", CollectConfigConstant.GROUP_ID_CANBANKCARD,
            "number", "canbankcard", "name", "银行卡", "infogroupocr", true);
        field(PHONE, contact, "手机号码", "phone", "hcf_cancontactinfo", "0");
        field(EMAIL, contact, "个人邮箱", "peremail", "hcf_cancontactinfo", "0");
        field(FAMILY_NAME, family, "姓名", "name", "hcf_canfamily", "0");
        field(FAMILY_PHONE, family, "联系电话", "mobilephone", "hcf_canfamily", "0");
        // Only the card face field has type "1", so field() marks it as the one OCR field.
        field(CARD_FACE, bank, "卡面照片", "cardface", "hcf_canbankcard", "1");
        field(ACCOUNT, bank, "银行账号", "account", "hcf_canbankcard", "0");
        // The order of the group() calls sets the card row order: contact is row 0, family row 1
        // and bank row 2, and openCard relies on that order.
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("hom_infocollectconfighis");
        config.set("name", "标准采集模板");
        // Only the contact group is required, and its fields with it; that is why submit is
        // refused while the group is empty.
        group(config, contact, true, PHONE, EMAIL);
        group(config, family, false, FAMILY_NAME, FAMILY_PHONE);
        group(config, bank, false, CARD_FACE, ACCOUNT);
        save(config);
        // The collection starts in status "10"; the submit test expects it to become "20".
        collect = save("hom_collect", "onboard", bill, "collectconfighis", config.getLong("id"),
            "templateresult", "1", "collectstatus", "10").getLong("id");
        // A family row already in the talent file, which the list test expects to see. Its boid
        // equals its id.
        save("hcf_canfamily", "id", 1001L, "boid", 1001L, "candidate", candidate, "name", "李父", "mobilephone", "13900000000");
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
        // Clearing these keeps later tests from seeing the face test's server address and secret.
        System.clearProperty("hr.algo.ocr.service.ip");
        System.clearProperty("hr.client.secret");
    }

    /** A single-row group is filled and saved to the talent file (and the bill), then the collection is submitted. */
    @Test
    public void fillsAGroupAndSubmits() {
        FormView page = openCollection();
        List<DynamicObject> cards = page.getModel().getDataEntity().getDynamicObjectCollection("infogroupentity");
        assertEquals("联系方式", cards.get(0).getString("infogroupname"));
        assertEquals("1", cards.get(0).getString("mustinput"));
        assertEquals("1", cards.get(1).getString("multiple"));

        FormView detail = openCard(page, 0, "hom_collectinfodetail_h5");
        detail.getModel().setValue("field" + PHONE, "13800001111");
        detail.getModel().setValue("field" + EMAIL, "li@example.com");
        // One save is expected to write the contact row, copy the phone to the bill and record the
        // group as filled in the group status.
        detail.getControl("barsave").click();

        DynamicObject contactInfo = only("hcf_cancontactinfo");
        assertEquals("13800001111", contactInfo.getString("phone"));
        assertEquals("li@example.com", contactInfo.getString("peremail"));
        // The bill's phone now follows the phone typed in the group, not the number seeded in
        // setUp.
        assertEquals("13800001111", BusinessDataServiceHelper.loadSingle(bill, "hom_onbrdinfo").getString("phone"));
        DynamicObject groupStatus = only("hom_collectgroupstatus");
        assertEquals("1", groupStatus.getDynamicObjectCollection("infogroupentry").get(0).getString("infogroupstatus"));

        page.getControl("submit").click();

        assertTrue(texts(page).contains("信息提交成功"));
        // Submit moves the collection from "10" to "20".
        assertEquals("20", BusinessDataServiceHelper.loadSingle(collect, "hom_collect").getString("collectstatus"));
        // opened again, the page shows each group once
        assertEquals(3, openCollection().getModel().getDataEntity().getDynamicObjectCollection("infogroupentity").size());
    }

    /** A list group shows the rows already in the talent file and adds one. */
    @Test
    public void listsAndAddsRowsOfAListGroup() {
        FormView list = openCard(openCollection(), 1, "hom_multiplelist_h5");
        List<DynamicObject> rows = list.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        // Exactly the seeded row; its remark joins the list-shown fields with " | ".
        assertEquals(1, rows.size());
        assertEquals("李父 | 13900000000", rows.get(0).getString("remark"));

        // The add button opens a detail form as a child of the list, found through FormHost.child.
        list.getControl("mbaritemap").click();
        FormView add = FormHost.child(list, "hom_collectinfodetail_h5");
        add.getModel().setValue("field" + FAMILY_NAME, "李母");
        add.getModel().setValue("field" + FAMILY_PHONE, "13900000001");
        add.getControl("barsave").click();

        // Names are sorted so the check does not depend on load order; both the seeded row and the
        // new row belong to the candidate.
        List<String> names = Arrays.stream(BusinessDataServiceHelper.load("hcf_canfamily", "name",
            new QFilter[] {new QFilter("candidate", "=", candidate)})).map(row -> row.getString("name")).sorted()
            .collect(Collectors.toList());
        assertEquals(Arrays.asList("李母", "李父"), names);
    }

    /** Submitting while a required group is empty is refused, naming the group. */
    @Test
    public void refusesSubmitWithARequiredGroupEmpty() {
        FormView page = openCollection();

        page.getControl("submit").click();

        // The refusal names only the empty required group, and the status stays "10".
        assertTrue(texts(page).contains("以下信息组内存在必填信息为空，请补充：联系方式"));
        assertEquals("10", BusinessDataServiceHelper.loadSingle(collect, "hom_collect").getString("collectstatus"));
    }

    /** A new hire adds a certificate ticked as the major one and a language chosen as a working language. */
    @Test
    public void addsAMajorCertificateAndAWorkingLanguage() {
        long certType = InfoGroupFieldConstants.CERT_TYPE;
        long certNumber = InfoGroupFieldConstants.CERT_NUMBER;
        long isMajor = InfoGroupFieldConstants.ISMAJOR_CERT;
        long working = 1249298440937807879L;
        DynamicObject cert = save("hom_bdinfogroup", "number", "cancre", "name", "证件信息", "multipleentity", true);
        DynamicObject language = save("hom_bdinfogroup", "number", "canlgability", "name", "语言能力", "multipleentity", true);
        field(certType, cert, "证件类型", "credentialstype", "hcf_cancre", "0");
        field(certNumber, cert, "证件号码", "number", "hcf_cancre", "0");
        field(isMajor, cert, "主证件", "ismajor", "hcf_cancre", "0");
        field(working, language, "工作语言", "isworkinglanguage", "hcf_canlgability", "0");
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("hom_infocollectconfighis");
        group(config, cert, false, certType, certNumber, isMajor);
        group(config, language, false, working);
        save(config);
        // The stored collection is pointed at a second template holding only the certificate and
        // language groups, which makes them card rows 0 and 1.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(collect, "hom_collect");
        stored.set("collectconfighis", config.getLong("id"));
        save(stored);
        save("hbss_credentialstype", "id", 1010L, "number", "1010", "name", "中国居民身份证");
        save("hcf_canbaseinfo", "candidate", candidate, "name", "李明");

        FormView page = openCollection();
        FormView certs = openCard(page, 0, "hom_multiplelist_h5");
        certs.getControl("mbaritemap").click();
        FormView addCert = FormHost.child(certs, "hom_collectinfodetail_h5");
        addCert.getModel().setValue("field" + certNumber, "440101199005010011");
        // The major flag is set as a Boolean and read back with getBoolean.
        addCert.getModel().setValue("field" + isMajor, true);
        addCert.getControl("barsave").click();
        FormView languages = openCard(page, 1, "hom_multiplelist_h5");
        languages.getControl("mbaritemap").click();
        FormView addLanguage = FormHost.child(languages, "hom_collectinfodetail_h5");
        // The working-language field offers a two-way choice with values "1" and "0", and the test
        // picks "1".
        assertEquals("[1=是, 0=否]", options(addLanguage, "field" + working));
        addLanguage.getModel().setValue("field" + working, "1");
        addLanguage.getControl("barsave").click();

        DynamicObject certificate = only("hcf_cancre");
        assertEquals("440101199005010011", certificate.getString("number"));
        assertTrue(certificate.getBoolean("ismajor"));
        assertEquals("1", only("hcf_canlgability").getString("isworkinglanguage"));
    }

    /** The OCR licence refuses: the card photo is not recognised, the new hire types the account and it is kept. */
    @Test
    public void recognitionIsRefusedAndTheCardIsTypedIn() {
        FormView detail = openCard(openCollection(), 2, "hom_collectinfodetail_h5");
        JSONObject group = JSON.parseObject((String) detail.getFormShowParameter().getCustomParam("infoGroupEntity"));
        // The group reaches the detail form as JSON text, and infoGroupOcr reads false here even
        // though the bank group was saved with infogroupocr on.
        assertFalse(group.getBooleanValue("infoGroupOcr"));

        detail.getModel().setValue("field" + CARD_FACE, "/hom/bankcard.png");

        // Setting the photo leaves enableOcr at "0" in the page cache and shows no
        // recognition-in-progress message, so the account has to be typed in.
        assertEquals("0", detail.getPageCache().get("enableOcr"));
        assertFalse(texts(detail).contains("OCR文本识别中…"));
        detail.getModel().setValue("field" + ACCOUNT, "6222020200112233445");
        detail.getControl("barsave").click();
        // Both the typed account and the photo path are saved on the talent file row.
        DynamicObject card = only("hcf_canbankcard");
        assertEquals("6222020200112233445", card.getString("account"));
        assertEquals("/hom/bankcard.png", card.getString("cardface"));
    }

    /** The face check posts the photo to the detection server named by hr.algo.ocr.service.ip (here this machine). */
    @Test
    public void faceCheckAsksTheDetectionServerOfThisRun() throws Exception {
        // Plain text bytes stand for the photo; the test only checks that they reach the server
        // inside the posted body.
        byte[] photo = "PNG-photo-of-li-ming".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream posted = new ByteArrayOutputStream();
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/photo.png", exchange -> reply(exchange, photo));
        // The detection endpoint records the request body and answers errorCode 0 only when an
        // X-Api-Signature header is present, and 1 otherwise, so a passing result shows the
        // request was signed.
        server.createContext("/face/detect", exchange -> {
            copy(exchange.getRequestBody(), posted);
            boolean signed = exchange.getRequestHeaders().getFirst("X-Api-Signature") != null;
            reply(exchange, ("{\"errorCode\":" + (signed ? 0 : 1) + ",\"faceNum\":1}").getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        // The address is set with a trailing slash, and the secret property is set alongside it
        // for the signing.
        System.setProperty("hr.algo.ocr.service.ip", address + "/");
        System.setProperty("hr.client.secret", "t5-local-secret");
        FaceDetectResult result;
        try {
            result = IHomFaceDetectService.getInstance().detectFaceImage(address + "/photo.png");
        } finally {
            // Stopped in finally so a failed call does not leave the server listening; the later
            // call relies on it being gone.
            server.stop(0);
        }

        // Passing needs the signed answer, errorCode 0 with faceNum 1.
        assertTrue(result.isRightFacePhoto());
        String body = new String(posted.toByteArray(), StandardCharsets.UTF_8);
        // The photo bytes fetched from /photo.png must arrive in a multipart part named
        // image_file.
        assertTrue(body.contains("name=\"image_file\"") && body.contains("PNG-photo-of-li-ming"));
        // the server gone, the check fails instead of throwing
        assertEquals(40000, IHomFaceDetectService.getInstance().detectFaceImage(address + "/photo.png").getErrorCode());
    }

    /**
     * Opens the phone collection page for the seeded bill; each call opens a new view.
     */
    private FormView openCollection() {
        MobileBillShowParameter parameter = new MobileBillShowParameter();
        parameter.setFormId("hom_collectphone_mob");
        parameter.setCustomParam("onbrdid", bill);
        return FormHost.open(parameter);
    }

    /**
     * Clicking the group-name cell of a card row opens that group's form as a child, and formId
     * selects the detail form or the list form.
     */
    private static FormView openCard(FormView page, int row, String formId) {
        ((CardEntry) page.getControl("infogroupentity")).cellClick(row, "infogroupname");
        return FormHost.child(page, formId);
    }

    /**
     * Sends status 200 with the exact body length before writing the body. An IOException is
     * rethrown unchecked because reply declares none.
     */
    private static void reply(HttpExchange exchange, byte[] body) {
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, body.length);
            out.write(body);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads at most 4096 bytes at a time and appends each chunk until read returns 0 or -1.
     */
    private static void copy(InputStream in, ByteArrayOutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Saves one group field. listshow is always true, and fieldocr is true only for type "1".
     */
    private static void field(long id, DynamicObject group, String name, String number, String page, String type) {
        save("hom_infogroupfield", "id", id, "infogroup", group, "fieldname", name, "fieldtype", type,
            "fieldnumber", number, "pageid", page, "listshow", true, "fieldocr", "1".equals(type));
    }

    /**
     * Adds the group as a row of the template. Each of its fields takes the group's mustInput
     * flag, so a required group has only required fields.
     */
    private static void group(DynamicObject config, DynamicObject group, boolean mustInput, long... fields) {
        DynamicObject row = config.getDynamicObjectCollection("infogroupentity").addNew();
        row.set("infogroup", group);
        row.set("infogroupname", group.getString("name"));
        row.set("infogroupmustinput", mustInput);
        for (long field : fields) {
            DynamicObject fieldRow = row.getDynamicObjectCollection("infofieldentity").addNew();
            fieldRow.set("field", field);
            fieldRow.set("fieldmustinput", mustInput);
        }
    }
}
