/*
 * Tests for the person body's base-information card. Each test builds its own fixture with an
 * onboarding status, seeds rows in the talent file, and opens the body. It then presses the body's
 * modify and save buttons and checks three things: the rows in `hcf_canbaseinfo`, the bill's
 * `name`, and the messages shown. The fixture field is shared only with `tearDown`, which closes
 * it after every test.
 */
package kd.hr.hom.formplugin.web.personmange.personinfo;

import static kd.hr.hom.formplugin.HomTestData.lastMessage;
import static kd.hr.hom.formplugin.HomTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hom.formplugin.HomTestData;

/** The candidate's basic information, edited in the person body; it lands in the talent file and the bill. */
public class PersonBaseInfoPluginTest {

    private HomTestData fixture;

    @After
    public void tearDown() {
        // Every test assigns `fixture` as its first statement, so it is set by the time this runs.
        fixture.close();
    }

    @Test
    public void editedBaseInfoIsSavedToTheTalentFileAndTheBill() {
        fixture = new HomTestData("2");
        // The nationality is saved as base data so that its id can be put on the edit form and
        // compared with the saved `nationality.id`.
        long china = save("hbss_nationality", "number", "CN", "name", "中国").getLong("id");
        fixture.hcfRow("hcf_canbaseinfo", "name", "张三", "nameen", "zhang san", "birthday", new Date(0));
        FormView body = fixture.openBody();
        FormView shown = FormHost.child(body, "hom_personbasicinfo");
        assertEquals("zhang san", shown.getModel().getValue("nameen"));

        body.invokeOperation("btn_personinfomodify");
        FormView edit = FormHost.child(body, "hom_personbasicinfo");
        // Pressing modify replaces the display view under the same form id with a new view in EDIT
        // status, so the child is looked up again.
        assertNotSame(shown, edit);
        assertEquals(OperationStatus.EDIT, edit.getStatus());
        edit.getModel().setValue("name", "张叁");
        edit.getModel().setValue("engname", "san  ZHANG");
        edit.getModel().setValue("nationality", china);
        body.invokeOperation("btn_personinfosave");

        DynamicObject saved = fixture.hcfRows("hcf_canbaseinfo")[0];
        // Exactly one row after the save shows that the existing talent-file row was updated
        // rather than a second one added.
        assertEquals(1, fixture.hcfRows("hcf_canbaseinfo").length);
        assertEquals("张叁", saved.getString("name"));
        assertEquals("San Zhang", saved.getString("engname"));
        assertEquals(china, saved.getLong("nationality.id"));
        assertEquals("张叁", BusinessDataServiceHelper.loadSingle(fixture.bill, "hom_onbrdinfo").getString("name"));
        // a new nationality asks for other contact details: the contact card is shown again
        List<FormShowParameter> shownForms = body.getShownForms();
        // The edit form's show parameter is found in the body's list of shown forms, and the entry
        // right after it must be the contact card.
        int editing = shownForms.indexOf(edit.getFormShowParameter());
        assertEquals("hom_cancontactinfo", shownForms.get(editing + 1).getFormId());
    }

    /** Base info is saved for a candidate who has none in the talent file yet. */
    @Test
    public void baseInfoIsSavedForACandidateWithoutAny() {
        fixture = new HomTestData("2");
        FormView body = fixture.openBody();
        body.invokeOperation("btn_personinfomodify");
        FormHost.child(body, "hom_personbasicinfo").getModel().setValue("name", "张三");
        body.invokeOperation("btn_personinfosave");

        // With no earlier row in the talent file, the save inserts exactly one.
        DynamicObject[] saved = fixture.hcfRows("hcf_canbaseinfo");
        assertEquals(1, saved.length);
        assertEquals("张三", saved[0].getString("name"));
    }

    @Test
    public void aPinyinNameWithDigitsIsRefused() {
        fixture = new HomTestData("2");
        fixture.hcfRow("hcf_canbaseinfo", "name", "张三", "nameen", "zhang san");
        FormView body = fixture.openBody();
        body.invokeOperation("btn_personinfomodify");
        FormView edit = FormHost.child(body, "hom_personbasicinfo");
        // The bad pinyin is refused as soon as it is set, with the message on the body, and again
        // on save, with the message on the edit view. The stored `nameen` stays as seeded.
        edit.getModel().setValue("nameen", "zhang3");
        assertEquals("拼音名只能为英文字母组成，请参考示例", lastMessage(body));

        body.invokeOperation("btn_personinfosave");
        assertEquals("拼音名只能为英文字母组成，请参考示例", lastMessage(edit));
        assertEquals("zhang san", fixture.hcfRows("hcf_canbaseinfo")[0].getString("nameen"));
    }

    @Test
    public void anOnboardedCandidatesBaseInfoCannotBeModified() {
        // Status "3" is what makes modify refuse with the message that onboarded or terminated
        // data cannot be changed.
        fixture = new HomTestData("3");
        fixture.hcfRow("hcf_canbaseinfo", "name", "张三");
        FormView body = fixture.openBody();
        // The shown-form count is taken before modify, so that an unchanged count proves no edit
        // form was opened.
        int opened = body.getShownForms().size();
        body.invokeOperation("btn_personinfomodify");
        assertEquals("不可操作入职状态=已入职/入职终止的数据，请仔细核对", lastMessage(body));
        assertEquals(opened, body.getShownForms().size());
    }
}
