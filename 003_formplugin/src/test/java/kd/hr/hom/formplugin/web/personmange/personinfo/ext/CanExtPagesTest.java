/*
 * Tests for the configurable extra-information groups on the person body. `setUp` registers two
 * entity objects and a `hom_peronbrdinfoconf` entry for each. Patents are shown through
 * `hom_canextaddview` with one `hom_canextshowcard` per record. Language skills are shown as a
 * table in `hom_multirowtableview`. `setUp` then seeds two patent rows and opens the body, and the
 * tests drive edit and delete from a card or a table row. Two tests cancel deletes and then check,
 * under a second user, that the bill can still be locked.
 */
package kd.hr.hom.formplugin.web.personmange.personinfo.ext;

import static kd.hr.hom.formplugin.HomTestData.last;
import static kd.hr.hom.formplugin.HomTestData.lastMessage;
import static kd.hr.hom.formplugin.HomTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.formplugin.HomTestData;

/**
 * The candidate's extra information groups that the tenant configures for the person body
 * (hom_peronbrdinfoconf): a group shown as cards, one a record, and a group shown as a table.
 */
public class CanExtPagesTest {

    private HomTestData fixture;
    private FormView body;
    private long firstPatent;
    /**
     * The ids are kept so that tests can check the card order and which record survives a delete.
     */
    private long secondPatent;

    @Before
    public void setUp() {
        fixture = new HomTestData("2");
        long patents = save("bos_entityobject", "number", "hcf_rsmpatinv", "name", "专利发明").getLong("id");
        long languages = save("bos_entityobject", "number", "hcf_canlgability", "name", "语言能力").getLong("id");
        // `showcols` names the fields that each card receives in its `columnMap` custom parameter.
        save("hom_peronbrdinfoconf", "obj", patents, "viewinfo", "hom_canextaddview",
            "showinfo", "hom_canextshowcard", "editinfo", "hom_rsmpatinv_edit",
            "showcols", "patentname,patentnumber,applicationdate", "ismul", true, "showtype", "card");
        save("hom_peronbrdinfoconf", "obj", languages, "viewinfo", "hom_multirowtableview",
            "editinfo", "hom_languageskill_edit", "showcols", "language,score", "ismul", true, "showtype", "table");
        // The `createtime` values of 0 and 1000 fix the order: `firstPatent` is shown first. Only
        // the second row has an `applicationdate`, which is why the column checks read the second
        // card.
        firstPatent = fixture.hcfRow("hcf_rsmpatinv", "patentname", "一种入职方法", "patentnumber", "ZL001",
            "createtime", new Date(0));
        secondPatent = fixture.hcfRow("hcf_rsmpatinv", "patentname", "另一种方法", "patentnumber", "ZL002",
            "applicationdate", new Date(0), "createtime", new Date(1000));
        // This body is opened before any language rows exist, so tests that need table rows seed
        // them and open a fresh body.
        body = fixture.openBody();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void cardGroupShowsARecordACardThatEditsAndDeletesIt() {
        FormView cards = FormHost.child(body, "hom_canextaddview");
        List<FormShowParameter> shown = cards.getShownForms();
        // Two patent rows give two shown card parameters, each carrying its record's `id`.
        assertEquals(2, shown.size());
        assertEquals(firstPatent, ((Number) shown.get(0).getCustomParam("id")).longValue());
        FormView card = FormHost.child(cards, "hom_canextshowcard");
        // The card this lookup returns is the one for the second record: its title is the group
        // name followed by 2, and its edit form shows ZL002.
        assertEquals("专利发明2", card.getModel().getValue("titleinfo"));
        Map<?, ?> columns = shown.get(1).getCustomParam("columnMap");
        assertEquals("ZL002", columns.get("patentnumber"));
        // The epoch date `new Date(0)` reaches the card as the day string "1970-01-01".
        assertEquals("1970-01-01", columns.get("applicationdate"));

        card.invokeOperation("btn_edit");
        assertEquals("ZL002", FormHost.child(card, "hom_rsmpatinv_edit").getModel().getValue("patentnumber"));

        card.invokeOperation("btn_del");
        // Delete asks for confirmation first, and the deletion only happens once the last message
        // is answered Yes.
        card.answerConfirm(last(card), MessageBoxResult.Yes);
        assertEquals("删除成功！", lastMessage(card));
        assertEquals(1, fixture.hcfRows("hcf_rsmpatinv").length);
        // Of the two patents, only `firstPatent` is left, so the card deleted `secondPatent`.
        assertEquals(firstPatent, fixture.hcfRows("hcf_rsmpatinv")[0].getLong("id"));
    }

    @Test
    public void tableGroupListsTheRecordsAndDeletesOne() {
        long english = save("hbss_language", "number", "EN", "name", "英语").getLong("id");
        long skill = fixture.hcfRow("hcf_canlgability", "language", english, "score", "600", "createtime", new Date(0));
        // A new body is opened because the one from `setUp` was built before this language row
        // existed.
        FormView table = FormHost.child(fixture.openBody(), "hom_multirowtableview");
        assertEquals(1, table.getModel().getEntryEntity("entryentity").size());
        assertEquals(skill, table.getModel().getEntryRowEntity("entryentity", 0).getLong("id"));
        assertEquals("600", table.getModel().getEntryRowEntity("entryentity", 0).getString("score"));

        // The current row must be chosen first, because `donothing_delete` acts on the selected
        // entry row.
        table.getModel().setEntryCurrentRowIndex("entryentity", 0);
        table.invokeOperation("donothing_delete");
        table.answerConfirm(last(table), MessageBoxResult.Yes);
        assertEquals("删除成功！", lastMessage(table));
        assertEquals(0, fixture.hcfRows("hcf_canlgability").length);
    }

    /** A card delete cancelled, then a table row delete cancelled: another user can then edit the bill. */
    @Test
    public void cancelledDeletesLeaveTheBillFreeForAnotherUser() {
        // This local `body` hides the field so that the table can see the language row seeded just
        // above.
        fixture.hcfRow("hcf_canlgability", "score", "600", "createtime", new Date(0));
        FormView body = fixture.openBody();
        FormView card = FormHost.child(FormHost.child(body, "hom_canextaddview"), "hom_canextshowcard");
        FormView table = FormHost.child(body, "hom_multirowtableview");

        card.invokeOperation("btn_del");
        // Each confirmation here is cancelled before the next delete is asked for.
        card.answerConfirm(last(card), MessageBoxResult.Cancel);
        table.getModel().setEntryCurrentRowIndex("entryentity", 0);
        table.invokeOperation("donothing_delete");
        table.answerConfirm(last(table), MessageBoxResult.Cancel);
        assertEquals(2, fixture.hcfRows("hcf_rsmpatinv").length);
        // The lock can only be taken if neither cancelled delete left the bill held by the current
        // user.
        assertTrue(anotherUserLocksTheBill());
    }

    /** Deletes asked on a card and on a table row at the same time, both cancelled: another user can edit the bill. */
    @Test
    public void twoOpenDeletesCancelledInTurnLeaveTheBillFreeForAnotherUser() {
        fixture.hcfRow("hcf_canlgability", "score", "600", "createtime", new Date(0));
        FormView body = fixture.openBody();
        FormView card = FormHost.child(FormHost.child(body, "hom_canextaddview"), "hom_canextshowcard");
        FormView table = FormHost.child(body, "hom_multirowtableview");

        // The card's confirmation stays open while the table delete is asked for. The two are then
        // cancelled in reverse order.
        card.invokeOperation("btn_del");
        table.getModel().setEntryCurrentRowIndex("entryentity", 0);
        table.invokeOperation("donothing_delete");
        table.answerConfirm(last(table), MessageBoxResult.Cancel);
        card.answerConfirm(last(card), MessageBoxResult.Cancel);
        // The language row is still there, so the cancelled table delete removed nothing.
        assertEquals(1, fixture.hcfRows("hcf_canlgability").length);
        assertTrue(anotherUserLocksTheBill());
    }

    /**
     * Tries to take the bill's lock as user "2" on a copy of the current request context. The
     * `finally` puts the original context back, even if the call throws, so the rest of the test
     * and `tearDown` run as the first user. Returns the service's answer, `true` when the lock is
     * obtained.
     */
    private boolean anotherUserLocksTheBill() {
        RequestContext own = RequestContext.get();
        RequestContext other = own.copy();
        other.setUserId("2");
        RequestContext.set(other);
        try {
            return IOnbrdCommonAppService.getInstance()
                .tryRequireLockWithOnbrdBill(fixture.bill, null, "hom_onbrdinfo");
        } finally {
            RequestContext.set(own);
        }
    }
}
