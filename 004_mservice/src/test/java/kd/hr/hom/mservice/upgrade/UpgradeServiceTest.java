/*
 * Tests the data upgrade services by saving templates and base data, running each service through
 * the same afterExecuteSqlWithResult call and checking the saved rows and the UpgradeResult. A
 * template is a hom_infocollectconfig object whose infogroupentity rows each hold infofieldentity
 * rows. Templates are built by template and preset, and addGroup appends an empty group. fields,
 * seqs and rows read back one group's field ids or seq values by matching infogroup.id. tearDown
 * restores the DataStore snapshot that setUp took before the test.
 */
package kd.hr.hom.mservice.upgrade;

import static kd.hr.hom.mservice.HomTestData.newObject;
import static kd.hr.hom.mservice.HomTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hom.common.constant.InfoGroupFieldConstants;

/**
 * The data upgrades, called as the platform calls an upgrade service after running the upgrade's SQL.
 */
public class UpgradeServiceTest {

    /**
     * Info group id used as the certificate group; the expected certificate fields are read back
     * from the group row with this infogroup.id.
     */
    private static final long CERT_GROUP = 1247809374760493056L;

    /**
     * Info group id used as the education group; the seq checks read its two fields.
     */
    private static final long EDU_GROUP = 1247809451256209408L;

    /** The preset templates 1010_s and 1020_s (id) and the preset version of 1010_s. */
    private static final long TEMPLATE_1010 = 1418346573317963776L;

    private static final long TEMPLATE_1020 = 1418375810309586944L;

    private static final long PRESET_VID_1010 = 1419610723138432000L;

    /**
     * Version id of the 1020_s preset; a hom_infocollectconfighis row with this id is saved by
     * preset and checked after the template upgrade.
     */
    private static final long PRESET_VID_1020 = 1419610132085496832L;

    /**
     * The value DataStore.snapshot() returned before the current test, handed back to
     * DataStore.restore afterwards.
     */
    private Object snapshot;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    /** A customer's template gets the certificate fields in its certificate group and a new version; others stay. */
    @Test
    public void certUpgradeAddsCertificateFields() {
        // custom already holds CERT_CARDLOCATION_ID in CERT_GROUP; noCert has only an education
        // field and must keep its vid 7004.
        long custom = template(7001L, "T-01", 7002L, CERT_GROUP, InfoGroupFieldConstants.CERT_CARDLOCATION_ID);
        long noCert = template(7003L, "T-02", 7004L, EDU_GROUP, 1249297648691749888L);

        UpgradeResult result = upgrade(new CollectTemplateCertUpgradeService());

        assertTrue(result.getLog(), result.isSuccess());
        DynamicObject upgraded = load("hom_infocollectconfig", custom);
        // The existing field must stay first and the two added ones follow in this order;
        // ArrayList.toString gives the "[a, b, c]" form compared here.
        assertEquals("[" + InfoGroupFieldConstants.CERT_CARDLOCATION_ID + ", 1592895928929368065, 1592895928929368064]",
            fields(upgraded, CERT_GROUP).toString());
        // The upgraded template gets a new vid, and the hom_infocollectconfighis row under that id
        // must also hold the three certificate fields.
        DynamicObject version = load("hom_infocollectconfighis", upgraded.getLong("vid"));
        assertEquals(3, fields(version, CERT_GROUP).size());
        assertEquals(7004L, load("hom_infocollectconfig", noCert).getLong("vid"));
    }

    /** The preset templates get the permanent and attachment fields; one still at its preset version gets its education fields reordered. */
    @Test
    public void templateUpgradeAddsFieldsAndReordersPresets() {
        // 1010_s stays at PRESET_VID_1010, so its education fields are expected to be reordered;
        // 1020_s is at 7002, not its preset version, so it must only get the new fields.
        template(TEMPLATE_1010, "1010_s", PRESET_VID_1010, EDU_GROUP, 1249297648691749888L, 1249297648691749899L);
        addGroup(TEMPLATE_1010, CERT_GROUP);
        template(TEMPLATE_1020, "1020_s", 7002L, EDU_GROUP, 1249297648691749888L, 1249297648691749899L);
        addGroup(TEMPLATE_1020, CERT_GROUP);

        UpgradeResult result = upgrade(new CollectTemplateUpgradeService());

        assertTrue(result.getLog(), result.isSuccess());
        DynamicObject preset = load("hom_infocollectconfig", TEMPLATE_1010);
        assertEquals("[1452929340546243584, 1452929340546243585]", fields(preset, CERT_GROUP).toString());
        // Both education fields were saved with seq 0; afterwards the first must have seq 4 and
        // the second keep 0.
        assertEquals("[4, 0]", seqs(preset, EDU_GROUP).toString());
        DynamicObject changed = load("hom_infocollectconfig", TEMPLATE_1020);
        assertEquals(2, fields(changed, CERT_GROUP).size());
        // Off its preset version, 1020_s keeps the seqs it was saved with.
        assertEquals("[0, 0]", seqs(changed, EDU_GROUP).toString());
    }

    /** Both presets still at the versions the upgrade knows: its script adds the fields to them and their versions. */
    @Test
    public void templateUpgradeOfUntouchedPresetsRunsItsScript() {
        // Each preset is saved with a version row of the same content, at the version ids this
        // upgrade is expected to recognise.
        preset(TEMPLATE_1010, "1010_s", PRESET_VID_1010);
        preset(TEMPLATE_1020, "1020_s", PRESET_VID_1020);

        UpgradeResult result = upgrade(new CollectTemplateUpgradeService());

        assertTrue(result.getLog(), result.isSuccess());
        // Checks the template of 1010_s and the version row of 1020_s; both must carry the added
        // fields and the reordered seqs.
        for (DynamicObject preset : new DynamicObject[] {load("hom_infocollectconfig", TEMPLATE_1010),
            load("hom_infocollectconfighis", PRESET_VID_1020)}) {
            assertEquals("[1452929340546243584, 1452929340546243585]", fields(preset, CERT_GROUP).toString());
            assertEquals("[4, 0]", seqs(preset, EDU_GROUP).toString());
        }
        // Unlike the certificate upgrade of a customer's template, this run must leave 1010_s at
        // its preset vid.
        assertEquals(PRESET_VID_1010, load("hom_infocollectconfig", TEMPLATE_1010).getLong("vid"));
    }

    /** A store without templates, then one with the presets at the versions the certificate upgrade knows: its script runs. */
    @Test
    public void certUpgradeOfUntouchedPresetsRunsItsScript() {
        // A first run on a store without templates must still succeed; the presets are saved only
        // after it, then the service runs again.
        assertTrue(upgrade(new CollectTemplateCertUpgradeService()).isSuccess());
        // These version ids differ from PRESET_VID_1010 and PRESET_VID_1020; they are the ones the
        // certificate upgrade is expected to know.
        preset(TEMPLATE_1010, "1010_s", 1512348423276214272L);
        preset(TEMPLATE_1020, "1020_s", 1512348424391900160L);

        UpgradeResult result = upgrade(new CollectTemplateCertUpgradeService());

        assertTrue(result.getLog(), result.isSuccess());
        String certFields = "[" + InfoGroupFieldConstants.CERT_CARDLOCATION_ID + ", 1592895928929368065, 1592895928929368064]";
        assertEquals(certFields, fields(load("hom_infocollectconfig", TEMPLATE_1020), CERT_GROUP).toString());
        // For 1010_s the version row is checked and for 1020_s the template; both must list the
        // same three fields in the same order.
        assertEquals(certFields, fields(load("hom_infocollectconfighis", 1512348423276214272L), CERT_GROUP).toString());
    }

    /** The preset onboarding types 1010 and 1020 are moved to the preset organisation; other types stay. */
    @Test
    public void onboardTypesMoveToThePresetOrg() {
        // All three types start under createorg 5, so only a change made by the service can
        // produce 100000.
        for (long id : new long[] {1010L, 1020L, 1030L}) {
            save("hbss_onboardtype", "id", id, "createorg", 5L);
        }

        UpgradeResult result = upgrade(new HbssBaseDataUpgradeService());

        assertTrue(result.isSuccess());
        assertEquals(100000L, load("hbss_onboardtype", 1010L).getLong("createorg"));
        assertEquals(100000L, load("hbss_onboardtype", 1020L).getLong("createorg"));
        assertEquals(5L, load("hbss_onboardtype", 1030L).getLong("createorg"));
    }

    /** The hom base data's original status is upgraded for the hom app. */
    @Test
    public void homBaseDataOriStatusIsUpgradedForHom() {
        UpgradeResult result = upgrade(new HomBaseDataOriStatusUpgradeService());

        assertTrue(result.isSuccess());
        // The run must report success while getEl gives "warning".
        assertEquals("warning", result.getEl());
        assertTrue(result.getLog(), result.getLog().startsWith("hom basedata oristatus upgrade success"));
        // Besides the fixed opening text, the log must contain this id.
        assertTrue(result.getLog(), result.getLog().contains("1774672166038634496"));
    }

    /** The hbss base data used by hom is upgraded for the hbss app. */
    @Test
    public void hbssBaseDataOriStatusIsUpgradedForHbss() {
        UpgradeResult result = upgrade(new HbssBaseDataOriStatusUpgradeService());

        assertTrue(result.isSuccess());
        assertTrue(result.getLog(), result.getLog().startsWith("hbss hom basedata oristatus upgrade success"));
        assertTrue(result.getLog(), result.getLog().contains("1774698629571904512"));
    }

    private static UpgradeResult upgrade(IUpgradeService service) {
        // Every service gets the same four fixed strings, so a service that reads these arguments
        // sees the same values in each test.
        return service.afterExecuteSqlWithResult("5.0.0", "1", "hrb.hom", "upgrade.sql");
    }

    /** A template with one info group and its fields (seq 0) at a version. */
    private static long template(long id, String number, long vid, long group, long... fieldIds) {
        DynamicObject template = newObject("hom_infocollectconfig", "id", id, "number", number, "vid", vid);
        // Each call adds exactly one group row; further groups come from addGroup, which reloads
        // and resaves the template.
        DynamicObject groupRow = template.getDynamicObjectCollection("infogroupentity").addNew();
        // Set through infogroup_id but read back through infogroup.id in rows, and likewise
        // field_id against field.id for fields.
        groupRow.set("infogroup_id", group);
        for (long fieldId : fieldIds) {
            DynamicObject field = groupRow.getDynamicObjectCollection("infofieldentity").addNew();
            field.set("field_id", fieldId);
            // Every field starts at seq 0, so any other seq read later was set by the upgrade.
            field.set("seq", 0);
        }
        save(template);
        return id;
    }

    /** A preset template with its education and (empty) certificate groups, and its version of the same content. */
    private static void preset(long id, String number, long vid) {
        // A preset has two education fields and an empty certificate group, the shape the template
        // upgrade tests start from.
        template(id, number, vid, EDU_GROUP, 1249297648691749888L, 1249297648691749899L);
        addGroup(id, CERT_GROUP);
        DynamicObject version = newObject("hom_infocollectconfighis");
        // The version copies the template just saved and then takes vid as its own id, so it is
        // found under the template's vid in hom_infocollectconfighis.
        HRDynamicObjectUtils.copy(load("hom_infocollectconfig", id), version);
        version.set("id", vid);
        save(version);
    }

    private static void addGroup(long templateId, long group) {
        DynamicObject template = load("hom_infocollectconfig", templateId);
        // The new group row has no infofieldentity rows.
        template.getDynamicObjectCollection("infogroupentity").addNew().set("infogroup_id", group);
        save(template);
    }

    private static List<Long> fields(DynamicObject template, long group) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject field : rows(template, group)) {
            ids.add(field.getLong("field.id"));
        }
        return ids;
    }

    private static List<Integer> seqs(DynamicObject template, long group) {
        List<Integer> seqs = new ArrayList<>();
        for (DynamicObject field : rows(template, group)) {
            seqs.add(field.getInt("seq"));
        }
        return seqs;
    }

    private static DynamicObjectCollection rows(DynamicObject template, long group) {
        for (DynamicObject groupRow : template.getDynamicObjectCollection("infogroupentity")) {
            // The first group row with this id wins; when none matches, an empty collection is
            // returned, so fields and seqs give empty lists instead of failing.
            if (groupRow.getLong("infogroup.id") == group) {
                return groupRow.getDynamicObjectCollection("infofieldentity");
            }
        }
        return new DynamicObjectCollection();
    }

    private static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }
}
