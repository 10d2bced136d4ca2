/*
 * Drives the candidate's multi-row record lists in the person body and their edit pages, using the
 * HomTestData fixture for the candidate, the bill, the body and the talent-file rows. Lists are
 * read from the body's child forms, and the language, patent and previous-work lists put the newer
 * or later row first. Edit pages are reached through a list operation or through addLanguage and
 * newRecord, and each save is checked in the talent file. A duplicate or incomplete record leaves
 * the page open with a message, while a valid save closes it.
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

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.hr.hom.formplugin.HomTestData;

/**
 * The candidate's multi-row records in the person body (language skills, patents, previous work, education,
 * family): listed from the talent file, added or edited in their edit pages, checked for duplicates, deleted.
 */
public class CandidateRecordPagesTest {

    private HomTestData fixture;

    @Before
    public void setUp() {
        fixture = new HomTestData("2");
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void languageAddedFromTheListIsSavedAndListedButNotTwice() {
        long english = save("hbss_language", "number", "EN", "name", "英语").getLong("id");
        long japanese = save("hbss_language", "number", "JA", "name", "日语").getLong("id");
        long cet6 = save("hbss_languagecert", "number", "CET6", "name", "大学英语六级").getLong("id");
        long n1 = save("hbss_languagecert", "number", "N1", "name", "日语一级").getLong("id");
        // createtime 0 makes this the older row.
        fixture.hcfRow("hcf_canlgability", "language", english, "certificate", cet6, "createtime", new Date(0));
        FormView list = FormHost.child(fixture.openBody(), "hom_languageskill_view");
        assertEquals("大学英语六级", list.getModel().getEntryRowEntity("entryentity", 0).getString("certificate"));

        // The same language and certificate as the stored row counts as a duplicate.
        FormView edit = addLanguage(list, english, cet6);
        assertEquals("此语言证书已存在，请勿重复添加", lastMessage(edit));
        assertFalse(edit.isClosed());

        // A new pair saves, and the open list refreshes without being reopened.
        edit = addLanguage(list, japanese, n1);
        assertTrue(edit.isClosed());
        assertEquals(2, fixture.hcfRows("hcf_canlgability").length);
        DynamicObjectCollection rows = list.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        // The newly added row is listed first, with its score as entered.
        assertEquals("日语", rows.get(0).getString("language"));
        assertEquals("150", rows.get(0).getString("score"));
    }

    @Test
    public void patentEditedFromTheListKeepsItsNumberUniqueAndIsDeleted() {
        long first = fixture.hcfRow("hcf_rsmpatinv", "patentname", "一种入职方法", "patentnumber", "ZL001",
            "createtime", new Date(0));
        long second = fixture.hcfRow("hcf_rsmpatinv", "patentname", "另一种方法", "patentnumber", "ZL002",
            "createtime", new Date(1000));
        FormView list = FormHost.child(fixture.openBody(), "hom_rsmpatinv_view");
        // The later createtime lists the second patent first, so index 1 below is the first
        // patent.
        assertEquals(second, list.getModel().getEntryRowEntity("entryentity", 0).getLong("id"));

        list.getModel().setEntryCurrentRowIndex("entryentity", 1);
        list.invokeOperation("donothing_edit");
        FormView edit = FormHost.child(list, "hom_rsmpatinv_edit");
        assertEquals("ZL001", edit.getModel().getValue("patentnumber"));
        // ZL002 clashes with the other patent, so the save is refused.
        edit.getModel().setValue("patentnumber", "ZL002");
        edit.invokeOperation("donothing_save");
        assertEquals("此专利信息数据已存在，请勿重复添加", lastMessage(edit));
        edit.getModel().setValue("patentnumber", "ZL003");
        edit.invokeOperation("donothing_save");
        assertTrue(edit.isClosed());

        // Index 0 is the second patent; deleting it leaves the first patent with its new number
        // ZL003.
        list.getModel().setEntryCurrentRowIndex("entryentity", 0);
        list.invokeOperation("donothing_delete");
        list.answerConfirm(last(list), MessageBoxResult.Yes);
        DynamicObject[] left = fixture.hcfRows("hcf_rsmpatinv");
        assertEquals(1, left.length);
        assertEquals(first, left[0].getLong("id"));
        assertEquals("ZL003", left[0].getString("patentnumber"));
    }

    @Test
    public void previousWorkIsListedLatestFirstAndDeleted() {
        fixture.hcfRow("hcf_canprework", "unitname", "甲公司", "enddate", new Date(0));
        long later = fixture.hcfRow("hcf_canprework", "unitname", "乙公司", "enddate", new Date(100000000L));
        FormView list = FormHost.child(fixture.openBody(), "hom_previousworkexp_view");
        assertEquals("乙公司", list.getModel().getEntryRowEntity("entryentity", 0).getString("unitname"));

        // Index 1 is the earlier job, the one with enddate 0.
        list.getModel().setEntryCurrentRowIndex("entryentity", 1);
        list.invokeOperation("donothing_delete");
        list.answerConfirm(last(list), MessageBoxResult.Yes);
        assertEquals("删除成功！", lastMessage(list));
        assertEquals(later, fixture.hcfRows("hcf_canprework")[0].getLong("id"));
        assertEquals(1, fixture.hcfRows("hcf_canprework").length);
    }

    @Test
    public void newHighestEducationIsSavedWithItsCertificatesAndUnmarksTheOldOne() {
        save("bd_country", "id", 1000001L, "number", "001", "name", "中国");
        // Three certificate types are seeded; the new education page opens with three certificate
        // entry rows, and number1010 fills the row of type 1010.
        for (long certType : new long[] {1010L, 1020L, 1040L}) {
            save("hbss_educerttype", "id", certType, "number", String.valueOf(certType));
        }
        long bachelor = save("hbss_education", "number", "BK", "name", "本科").getLong("id");
        long master = save("hbss_education", "number", "SS", "name", "硕士").getLong("id");
        long college = save("hbss_college", "number", "THU", "name", "清华大学").getLong("id");
        // The existing record is marked as the highest degree.
        long old = fixture.hcfRow("hcf_caneduexp", "educationid", bachelor, "graduateschool", college,
            "ishighestdegree", "1", "isfulltime", "1");
        FormView edit = newRecord("hom_educationexp_view", "hom_educationexp_edit");
        assertEquals(3, edit.getModel().getEntryEntity("entryentity").size());
        edit.getModel().setValue("admissiondate", new Date(0));
        edit.getModel().setValue("gradutiondate", new Date(100000000000L));
        edit.getModel().setValue("graduateschool", college);
        edit.getModel().setValue("educationid", master);
        edit.getModel().setValue("ishighestdegree", "1");
        edit.getModel().setValue("number1010", "BY-001");
        edit.invokeOperation("btnsave");
        // The save is refused while isfulltime is empty.
        assertEquals("请按要求填写是否全日制", lastMessage(edit));

        edit.getModel().setValue("isfulltime", "1");
        edit.invokeOperation("btnsave");
        assertTrue(edit.isClosed());
        DynamicObject[] educations = fixture.hcfRows("hcf_caneduexp");
        assertEquals(2, educations.length);
        // The old record loses its highest-degree flag ("0"), and the new one holds it ("1").
        for (DynamicObject education : educations) {
            assertEquals(education.getLong("id") == old ? "0" : "1", education.getString("ishighestdegree"));
        }
        // The diploma number is stored as an hcf_educertificate row of type 1010.
        DynamicObject diploma = fixture.hcfRows("hcf_educertificate")[0];
        assertEquals("BY-001", diploma.getString("number"));
        assertEquals(1010L, diploma.getLong("certtype.id"));
    }

    @Test
    public void familyMemberIsSavedOnlyOnce() {
        long father = save("hbss_familymembship", "number", "1010", "name", "父亲").getLong("id");
        FormView edit = null;
        // The same member is entered twice; only the first save closes its page.
        for (int time = 0; time < 2; time++) {
            edit = newRecord("hom_canfamily_view", "hom_canfamily_edit");
            edit.getModel().setValue("name", "张大");
            edit.getModel().setValue("familymembship", father);
            edit.getModel().setValue("mobilephone", "13800000000");
            edit.invokeOperation("save");
            assertEquals(time == 0, edit.isClosed());
        }
        // edit is the second page here, and it holds the duplicate message.
        assertEquals("此家庭成员数据已存在，请勿重复添加", lastMessage(edit));
        DynamicObject[] family = fixture.hcfRows("hcf_canfamily");
        assertEquals(1, family.length);
        assertEquals(father, family[0].getLong("familymembship.id"));
    }

    /** A family member without a relation and a language skill without a certificate are saved. */
    @Test
    public void aRecordWithAnOptionalFieldLeftEmptyIsSaved() {
        FormView family = newRecord("hom_canfamily_view", "hom_canfamily_edit");
        family.getModel().setValue("name", "张大");
        family.getModel().setValue("mobilephone", "13800000000");
        family.invokeOperation("save");
        assertTrue(family.isClosed());
        assertEquals("张大", fixture.hcfRows("hcf_canfamily")[0].getString("name"));

        long english = save("hbss_language", "number", "EN", "name", "英语").getLong("id");
        FormView language = addLanguage(FormHost.child(fixture.openBody(), "hom_languageskill_view"), english, null);
        assertTrue(language.isClosed());
        assertEquals(english, fixture.hcfRows("hcf_canlgability")[0].getLong("language.id"));
    }

    /**
     * certificate may be null, which the optional-field test uses.
     */
    private FormView addLanguage(FormView list, long language, Long certificate) {
        list.invokeOperation("btn_add");
        FormView edit = FormHost.child(list, "hom_languageskill_edit");
        edit.getModel().setValue("language", language);
        edit.getModel().setValue("certificate", certificate);
        edit.getModel().setValue("score", "150");
        edit.invokeOperation("save");
        return edit;
    }

    /** The edit page of a new record, as the list of the person body opens it (the lists' plug-ins are not ours). */
    private FormView newRecord(String listId, String formId) {
        // The candidate and bill ids are passed so that the save reaches the fixture's talent
        // file.
        return show(FormHost.child(fixture.openBody(), listId), parameter(formId, OperationStatus.ADDNEW,
            "candidateid", fixture.candidate, "onbrdid", fixture.bill));
    }
}
