/*
 * Covers the info collection template: a new template page filled from the default group
 * configuration, the checks run on save, and the matching service that attaches an enabled
 * template and its version to a collect activity. setUp seeds an org, an ID credential type, a
 * contact group with two fields, and the hom_config record keyed info_group_config_default, which
 * lists those field ids under the group id. Page tests set values through userSets, which starts a
 * fresh request context before each value, and save through the toolbar. The match test calls the
 * service directly and reads back the collect activity and its group status.
 */
package kd.hr.hom.formplugin.web.collectconfig;

import static kd.hr.hom.formplugin.HomTestData.records;
import static kd.hr.hom.formplugin.HomTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.collect.ICollectMatchTemplateService;

/**
 * The info collection configuration: a template made from the default groups, saved, and matched to an onboarding.
 */
public class InfoCollectConfigPluginTest {

    /**
     * Fixed ids, so the default config's entityvalue and the saved field rows can be compared by
     * value.
     */
    private static final long PHONE = 1249297231723560961L;
    private static final long EMAIL = 1249297231723560962L;
    private static final long BANK_ACCOUNT = 1383497238491310081L;

    private Object snapshot;
    private long org;
    private DynamicObject contact;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        // Only the id is kept; the page's createorg is set from it.
        org = save("bos_org", "number", "HN01", "name", "华南科技", "enable", "1", "status", "C", "fishr", "1")
            .getLong("id");
        // Credential type 1010 is the one the first test picks in certmulbd.
        save("hbss_credentialstype", "id", 1010L, "number", "1010", "name", "居民身份证", "isidentity", true,
            "enable", "1");
        // The group's infogroupfield entries are added by field, which saves the group again after
        // each addition.
        contact = save("hom_bdinfogroup", "number", "cancontact", "name", "联系方式", "infogroupmustinput", true);
        field(PHONE, contact, "手机号码");
        field(EMAIL, contact, "个人邮箱");
        DynamicObject defaults = BusinessDataServiceHelper.newDynamicObject("hom_config");
        defaults.set("businesskey", "info_group_config_default");
        DynamicObject row = defaults.getDynamicObjectCollection("entryentity").addNew();
        // entitykey holds the group id as text and entityvalue a comma-separated list of field
        // ids, here PHONE then EMAIL; that order is the order in which the new page shows and
        // saves the fields.
        row.set("entitykey", String.valueOf(contact.getLong("id")));
        row.set("entityvalue", PHONE + "," + EMAIL);
        save(defaults);
    }

    @After
    public void tearDown() {
        RequestContext.set(null);
        DataStore.restore(snapshot);
    }

    /** A new template starts with the default groups; the phone is made must-input, an ID card chosen, and saved. */
    @Test
    public void savesATemplateMadeFromTheDefaults() {
        FormView page = FormHost.open("hom_infocollectconfig", OperationStatus.ADDNEW);
        DynamicObjectCollection groups = page.getModel().getEntryEntity("infogroupentity");
        // One configured group gives one row, named with its field count in brackets, plus two
        // text rows, one per listed field.
        assertEquals(1, groups.size());
        assertEquals("联系方式(2)", groups.get(0).getString("infogroupnameshow"));
        assertEquals(2, groups.get(0).getDynamicObjectCollection("textentity").size());
        userSets(page, "number", "CJ001");
        userSets(page, "name", "标准采集模板");
        userSets(page, "createorg", org);
        userSets(page, "certmulbd", new Object[] {1010L});
        // A fresh request before the row edit, like each userSets call.
        newRequest();
        // Row 0 is the phone, the first id in entityvalue; only it becomes must-input.
        page.getModel().setValue("textinput", true, 0);
        // Saves through the main toolbar item, as a user's click would.
        page.getControl("tbmain").itemClick("bar_save", "donothing_save");

        assertTrue(page.isClosed());
        // Loaded by name; index 0 relies on the save having created a record.
        DynamicObject saved = BusinessDataServiceHelper.load("hom_infocollectconfig", "",
            new QFilter[] {new QFilter("name", "=", "标准采集模板")})[0];
        DynamicObjectCollection fields = saved.getDynamicObjectCollection("infogroupentity").get(0)
            .getDynamicObjectCollection("infofieldentity");
        assertEquals(PHONE, fields.get(0).getLong("field.id"));
        assertTrue(fields.get(0).getBoolean("fieldmustinput"));
        assertEquals(EMAIL, fields.get(1).getLong("field.id"));
        assertFalse(fields.get(1).getBoolean("fieldmustinput"));
        // The certificate chosen in certmulbd ends up as a certentity row.
        assertEquals(1010L, saved.getDynamicObjectCollection("certentity").get(0).getLong("certtype.id"));
    }

    /** A template may not take the name of another. */
    @Test
    public void refusesADuplicateName() {
        // Only the name matches the new template's; the number differs, and the save still fails.
        save("hom_infocollectconfig", "number", "CJ000", "name", "标准采集模板");
        FormView page = saveNewTemplate();

        assertFalse(page.isClosed());
        assertEquals("编码或者名称已存在", page.getMessages().get(0).getText());
        // The one record is the seeded template; the page stays open.
        assertEquals(1, records("hom_infocollectconfig").length);
    }

    /** The bank card group must collect account, bank and purpose, each must-input. */
    @Test
    public void refusesABankGroupWithoutItsMustFields() {
        // The bank group gets only the account field, without the others the message asks for.
        DynamicObject bank = save("hom_bdinfogroup", "number", "canbankcard", "name", "银行卡信息");
        field(BANK_ACCOUNT, bank, "银行账号");
        // The defaults record from setUp gets a second entry, so the new page opens with both
        // groups.
        DynamicObject defaults = records("hom_config")[0];
        DynamicObject row = defaults.getDynamicObjectCollection("entryentity").addNew();
        row.set("entitykey", String.valueOf(bank.getLong("id")));
        row.set("entityvalue", String.valueOf(BANK_ACCOUNT));
        save(defaults);
        FormView page = saveNewTemplate();

        assertFalse(page.isClosed());
        assertEquals("银行卡信息组需完整配置“账户名、银行账号、开户银行”且必填，请仔细核对", page.getMessages().get(0).getText());
        // No template is written when this rule fails.
        assertEquals(0, records("hom_infocollectconfig").length);
    }

    /** The rule engine names the template for the onboarding; only an enabled template goes on its collect activity. */
    @Test
    public void matchesTheEnabledTemplateToTheCollectActivity() {
        // A history version holding the contact group, linked from the template by vid; the match
        // result names both.
        DynamicObject version = BusinessDataServiceHelper.newDynamicObject("hom_infocollectconfighis");
        version.set("name", "标准采集模板");
        version.getDynamicObjectCollection("infogroupentity").addNew().set("infogroup", contact);
        save(version);
        DynamicObject template = save("hom_infocollectconfig", "number", "CJ001", "name", "标准采集模板",
            "enable", "10", "vid", version.getLong("id"));
        template.getDynamicObjectCollection("infogroupentity").addNew().set("infogroup", contact);
        // The rule for scene homsce_collecttemplate returns CJ001, the number of the template.
        save("brm_rule", "scenenumber", "homsce_collecttemplate", "result", "CJ001");
        long bill = save("hom_onbrdinfo", "name", "李明", "org", org, "enrollstatus", "2").getLong("id");
        long collect = save("hom_collect", "onboard", bill, "collectstatus", "10").getLong("id");
        ICollectMatchTemplateService matcher = ServiceFactory.getService(ICollectMatchTemplateService.class);

        // Same bill and activity both times; only enable changes between the two calls.
        assertFalse(matcher.matchCollectTemplate(bill, collect));
        template.set("enable", "1");
        save(template);
        assertTrue(matcher.matchCollectTemplate(bill, collect));

        DynamicObject matched = BusinessDataServiceHelper.loadSingle(collect, "hom_collect");
        assertEquals("1", matched.getString("templateresult"));
        assertEquals(template.getLong("id"), matched.getLong("collectconfig.id"));
        assertEquals(version.getLong("id"), matched.getLong("collectconfighis.id"));
        // submitpro reads 0/1 for the one group in the template.
        assertEquals("0/1", matched.getString("submitpro"));
        // For this activity a group status record holds a row for the contact group at "0".
        DynamicObject status = BusinessDataServiceHelper.load("hom_collectgroupstatus", "",
            new QFilter[] {new QFilter("collectactivity", "=", collect)})[0];
        assertEquals("0", status.getDynamicObjectCollection("infogroupentry").get(0).getString("infogroupstatus"));
    }

    /** The user fills in a new template's number, name and org and saves it. */
    private FormView saveNewTemplate() {
        FormView page = FormHost.open("hom_infocollectconfig", OperationStatus.ADDNEW);
        userSets(page, "number", "CJ001");
        userSets(page, "name", "标准采集模板");
        userSets(page, "createorg", org);
        page.getControl("tbmain").itemClick("bar_save", "donothing_save");
        return page;
    }

    /**
     * Each value goes in under its own request, as separate user edits would.
     */
    private static void userSets(FormView page, String key, Object value) {
        newRequest();
        page.getModel().setValue(key, value);
    }

    /** Each user action is a request of its own. */
    private static void newRequest() {
        // A copy of the current context becomes the current one, so each new request starts from
        // the same settings.
        RequestContext.set(RequestContext.get().copy());
    }

    private static void field(long id, DynamicObject group, String name) {
        // Saves the field under the given id with fieldtype "0" and page hcf_cancontactinfo, then
        // adds that id to the group's infogroupfield entries and saves the group, so both sides
        // refer to each other.
        save("hom_infogroupfield", "id", id, "infogroup", group, "fieldname", name, "fieldtype", "0",
            "pageid", "hcf_cancontactinfo");
        group.getDynamicObjectCollection("infogroupfield").addNew().set("id", id);
        save(group);
    }
}
