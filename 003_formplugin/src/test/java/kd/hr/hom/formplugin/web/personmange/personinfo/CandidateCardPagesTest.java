/*
 * Opens each record card of the candidate's person body through card(), the way its list shows it,
 * runs the card's edit, view and delete operations, and reads the talent-file rows and the bill
 * back through the HomTestData fixture. The fixture built with "2" supplies the candidate and bill
 * ids and helpers to add and read hcf rows. setUp seeds a payroll-account relation and two
 * credential types, then opens the body that every card is shown from. Confirms are answered Yes
 * through answerYes, and tearDown closes the fixture.
 */
package kd.hr.hom.formplugin.web.personmange.personinfo;

import static kd.hr.hom.formplugin.HomTestData.last;
import static kd.hr.hom.formplugin.HomTestData.lastMessage;
import static kd.hr.hom.formplugin.HomTestData.parameter;
import static kd.hr.hom.formplugin.HomTestData.save;
import static kd.hr.hom.formplugin.HomTestData.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.ViewMessage;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hom.formplugin.HomTestData;

/**
 * The record cards of the person body (bank card, emergency contact, certificate), each opened as its list
 * in the body shows it, and their edit pages: what they save lands in the candidate's talent file.
 */
public class CandidateCardPagesTest {

    private static final String ID_CARD = "440305199003071236";

    private HomTestData fixture;
    private FormView body;

    @Before
    public void setUp() {
        fixture = new HomTestData("2");
        // The bank-card edit page is expected to show this relation (1010) as socialrel, although
        // the card row does not set it.
        save("hbss_payrollacrelation", "id", 1010L, "number", "1010", "name", "工资卡");
        save("hbss_credentialstype", "id", 1010L, "number", "1010", "name", "中国居民身份证");
        save("hbss_credentialstype", "id", 1080L, "number", "1080", "name", "军官证");
        body = fixture.openBody();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void bankCardEditedFromItsCardIsCheckedAndSaved() {
        // The values passed to card() repeat the stored row, as the list would pass them.
        long id = fixture.hcfRow("hcf_canbankcard", "name", "张三", "account", "6222021234567890123",
            "bankdeposit", "工商银行");
        FormView card = card("hom_bankcard_view", "hom_bankcard_show", id, "name", "张三",
            "account", "6222021234567890123", "bankdeposit", "工商银行");
        assertEquals("工商银行", ((Label) card.getControl("bankdeposit")).getText());

        card.invokeOperation("btn_edit");
        FormView edit = FormHost.child(card, "hom_bankcard_edit");
        assertEquals("6222021234567890123", edit.getModel().getValue("account"));
        assertEquals(1010L, ((DynamicObject) edit.getModel().getValue("socialrel")).getLong("id"));
        // A dash and only 8 digits break the 13-19 digit rule, so the edit page stays open.
        edit.getModel().setValue("account", "6222-0212");
        edit.invokeOperation("btn_save");
        assertEquals("银行卡号错误，应为13-19位数字", lastMessage(edit));
        assertFalse(edit.isClosed());

        // 19 digits pass, and fields that were not edited, such as bankdeposit, keep their stored
        // values.
        edit.getModel().setValue("account", "6222021234567890999");
        edit.invokeOperation("btn_save");
        assertTrue(edit.isClosed());
        DynamicObject saved = fixture.hcfRows("hcf_canbankcard")[0];
        assertEquals("6222021234567890999", saved.getString("account"));
        assertEquals("工商银行", saved.getString("bankdeposit"));
    }

    @Test
    public void emergencyContactCardShowsAndDeletesTheContact() {
        long id = fixture.hcfRow("hcf_cancontact", "emrgname", "李四", "emrgphone", "13912345678");
        FormView card = card("hom_emergencycontact_view", "hom_emergencycontact_show", id, "emrgname", "李四",
            "emrgrelation", "父子", "emrgphone", "13912345678", "index", 1);
        // The card shows the name with the relation in brackets and a title built from index 1.
        assertEquals("李四(父子)", card.getModel().getValue("emrgname"));
        assertEquals("紧急联系人1", card.getModel().getValue("emrgcontactitle"));

        card.invokeOperation("btn_del");
        // The row is removed only after the confirm is answered.
        answerYes(card);
        assertEquals("删除成功！", lastMessage(card));
        assertEquals(0, fixture.hcfRows("hcf_cancontact").length);
    }

    @Test
    public void idCardEditedFromItsCardIsCheckedAndGoesToTheBill() {
        long id = fixture.hcfRow("hcf_cancre", "credentialstype", 1010L, "number", ID_CARD, "ismajor", true);
        // Here the id is passed as a string and the major flag as ismajora.
        FormView card = card("hom_cancreshow", "hom_cancreinfo_view", String.valueOf(id),
            "candidate", fixture.candidate, "credentialstype", 1010L, "number", ID_CARD, "ismajora", true);
        card.invokeOperation("donothing_edit");
        FormView edit = FormHost.child(card, "hom_cancreinfo_edit");
        assertEquals(ID_CARD, edit.getModel().getValue("number"));

        // This number fails the ID-number check, and the stored credential is left unchanged.
        edit.getModel().setValue("number", "110101199003071234");
        edit.invokeOperation("donothing_save");
        assertEquals("身份证号码校验不通过", lastMessage(edit));
        assertEquals(ID_CARD, fixture.hcfRows("hcf_cancre")[0].getString("number"));

        // An accepted number goes both to the credential and to the bill's certificatenumber.
        edit.getModel().setValue("number", "110101199003071233");
        edit.invokeOperation("donothing_save");
        assertTrue(edit.isClosed());
        assertEquals("110101199003071233", fixture.hcfRows("hcf_cancre")[0].getString("number"));
        assertEquals("110101199003071233",
            BusinessDataServiceHelper.loadSingle(fixture.bill, "hom_onbrdinfo").getString("certificatenumber"));
    }

    @Test
    public void officerCardShowsItsImageAndOnlyTheMinorCertificateIsDeleted() {
        long idCard = fixture.hcfRow("hcf_cancre", "credentialstype", 1010L, "number", ID_CARD, "ismajor", true);
        long officer = fixture.hcfRow("hcf_cancre", "credentialstype", 1080L, "number", "军字第001号");
        FormView major = card("hom_cancreshow", "hom_cancreinfo_view", String.valueOf(idCard),
            "candidate", fixture.candidate, "credentialstype", 1010L, "number", ID_CARD, "ismajora", true);
        // Deleting the major credential is refused at once, without a confirm.
        major.invokeOperation("donothing_delete");
        assertEquals("主证件无法删除", lastMessage(major));

        FormView card = card("hom_cancreshow", "hom_cancreinfo_view", String.valueOf(officer),
            "candidate", fixture.candidate, "credentialstype", 1080L, "number", "军字第001号", "ismajora", false);
        // Viewing opens the same edit form; for type 1080 it shows the page label and the matching
        // card background image.
        card.invokeOperation("donothing_view");
        FormView view = FormHost.child(card, "hom_cancreinfo_edit");
        assertEquals("内容页", ((Label) view.getControl("facelabel")).getText());
        assertEquals("/images/pc/cardbackground/hr_jgz_200_128.png",
            ((Map<?, ?>) view.getControlMetadata("faceimage").get("item")).get("bgik"));

        // The minor credential is deleted after a confirm, the card closes, and only the major ID
        // card is left.
        card.invokeOperation("donothing_delete");
        answerYes(card);
        assertTrue(card.isClosed());
        DynamicObject[] left = fixture.hcfRows("hcf_cancre");
        assertEquals(1, left.length);
        assertEquals(idCard, left[0].getLong("id"));
    }

    /** A card of one record, opened in the list of the person body as the list shows it. */
    private FormView card(String listId, String formId, Object id, Object... values) {
        // The values become the form's parameters; the record, candidate and bill ids are added as
        // custom params, and the form is shown from the list's child of the body.
        FormShowParameter parameter = parameter(formId, OperationStatus.VIEW, values);
        parameter.setCustomParam("id", id);
        parameter.setCustomParam("candidateid", fixture.candidate);
        parameter.setCustomParam("onbrdid", fixture.bill);
        return show(FormHost.child(body, listId), parameter);
    }

    private static void answerYes(FormView view) {
        // Fails unless the last message is a confirm.
        ViewMessage confirmation = last(view);
        assertEquals(ViewMessage.Kind.CONFIRM, confirmation.getKind());
        view.answerConfirm(confirmation, MessageBoxResult.Yes);
    }
}

