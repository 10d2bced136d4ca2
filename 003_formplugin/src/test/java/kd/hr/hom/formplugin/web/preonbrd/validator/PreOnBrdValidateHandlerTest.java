/*
 * Tests for `PreOnBrdValidateHandler`. The handler is built with the bill number being imported,
 * reports that it runs AFTER the host's checks, and its `validate` takes the imported rows and
 * writes each failing row to an `ImportLog`. `setUp` saves a credential type and two
 * labor-relation statuses, one of them in the class with id 1010. `row` and `bill` build sheet
 * rows in the shape the import reads, and each logged line has the form sheet name, `[start-end]`,
 * then the reason.
 */
package kd.hr.hom.formplugin.web.preonbrd.validator;

import static kd.hr.hom.formplugin.HomTestData.newObject;
import static kd.hr.hom.formplugin.HomTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;

/**
 * The pre-onboarding import's row checks, run as the import host runs its entry validators: made for the bill
 * being imported, after the host's own checks, on the rows read from the sheet, writing what fails to the log.
 */
public class PreOnBrdValidateHandlerTest {

    /**
     * This sheet name is the prefix of every row log.
     */
    private static final String SHEET = "预入职申请";

    private Object snapshot;
    private long formal;
    private long probation;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        save("hbss_credentialstype", "id", 1010L, "number", "1010", "name", "中国居民身份证");
        // The class id is 1010, and `probation` is tied to it; a row with that status and
        // `isprobation` false is refused, as row 4 shows.
        save("hbss_labrelstatuscls", "id", 1010L, "number", "1010", "name", "试用");
        long formalClass = save("hbss_labrelstatuscls", "number", "1020", "name", "正式").getLong("id");
        formal = save("hbss_laborrelstatus", "number", "A", "name", "正式", "labrelstatuscls", formalClass).getLong("id");
        probation = save("hbss_laborrelstatus", "number", "B", "name", "试用", "labrelstatuscls", 1010L).getLong("id");
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    @Test
    public void aCompleteRowPassesTheChecksAfterTheHostsOwn() {
        // The handler is made for "PRE-001", the same `billno` that `bill` puts on every row.
        PreOnBrdValidateHandler handler = new PreOnBrdValidateHandler("PRE-001");
        assertEquals(ValidatorOrderEnum.AFTER, handler.setValidatorRole());
        ImportLog log = new ImportLog();
        handler.validate(Arrays.asList(bill(1, row("甲", "440305199003071236", "13900000001", formal))), log);
        // The logs are passed as the assertion message, so a failure shows which rows were logged.
        assertTrue(log.getRowLogs().toString(), log.getRowLogs().isEmpty());
    }

    @Test
    public void rowsBreakingARuleAreLoggedWithTheirReason() {
        // The stored phone "+86-13900000003" matches row 3, whose `locationcode` is "86" and whose
        // `phonecode` is 13900000003. So the duplicate check joins code and number in that form.
        save("hom_onbrdinfo", "billno", "RZ-001", "name", "旧人", "certificatetype", 1010L,
            "certificatenumber", "440305199003070057", "phone", "+86-13900000003", "enrollstatus", "2",
            "synchstatus", "0");
        // The pending application PRE-002 has status "B" and holds certificate …049, which row 6
        // repeats. It is built with its entry row first and then saved.
        DynamicObject pending = newObject("hom_preonbrdbasebill", "billno", "PRE-002", "billstatus", "B");
        DynamicObject pendingRow = pending.getDynamicObjectCollection("entryentity").addNew();
        pendingRow.set("certificatetype", 1010L);
        pendingRow.set("certificatenumber", "440305199003070049");
        save(pending);

        JSONObject badMail = row("戊", "440305199003070030", "13900000005", formal);
        // "wu@" has no domain part, so row 5 fails the mail format check.
        badMail.put("peremail", "wu@");
        // Rows 2 to 6 each break one rule: an empty phone, a duplicate phone, a probation
        // mismatch, a bad mail and a pending application. Row 2's empty phone gives the
        // required-field message.
        List<ImportBillData> bills = Arrays.asList(bill(2, row("乙", "110101199003071233", "", formal)),
            bill(3, row("丙", "440305199003070014", "13900000003", formal)),
            bill(4, row("丁", "440305199003070022", "13900000004", probation)),
            bill(5, badMail),
            bill(6, row("己", "440305199003070049", "13900000006", formal)));
        ImportLog log = new ImportLog();
        new PreOnBrdValidateHandler("PRE-001").validate(bills, log);

        // The expected list follows the input order. The wording varies by rule: row 3 uses plain
        // quotes and ends in a newline, while the others do not.
        assertEquals(Arrays.asList(
            SHEET + "[2-2]: 必录字段“手机号码”无数据，请维护数据后上传。",
            SHEET + "[3-3]: 联系电话与在途入职单\"RZ-001\"的候选人重复，请仔细核对。\n",
            SHEET + "[4-4]: 当前人员的用工关系状态为试用，“是否有试用期”应为是，请重新填写。",
            SHEET + "[5-5]: 电子邮箱格式错误，请重新填写",
            SHEET + "[6-6]: 检测到己当前有在途的预入职申请：PRE-002，不可为同一人员重复发起。"), log.getRowLogs());
    }

    /** A sheet row as the import reads it: texts by language, base data by id, the phone in two cells. */
    private static JSONObject row(String name, String certificate, String phone, long laborStatus) {
        JSONObject entry = new JSONObject();
        JSONObject names = new JSONObject();
        names.put("zh_CN", name);
        entry.put("name", names);
        entry.put("certificatetype", id(1010L));
        entry.put("certificatenumber", certificate);
        entry.put("locationcode", "86");
        entry.put("phonecode", phone);
        entry.put("plaborrelstatus", id(laborStatus));
        entry.put("isprobation", false);
        return entry;
    }

    private static ImportBillData bill(int row, JSONObject entry) {
        JSONObject data = new JSONObject();
        data.put("billno", "PRE-001");
        data.put("entryentity", entry);
        // The same row number is used as start and end, which gives the "[n-n]" seen in the logs.
        return new ImportBillData(data, row, row, SHEET);
    }

    private static JSONObject id(long id) {
        JSONObject ref = new JSONObject();
        ref.put("id", id);
        return ref;
    }
}
