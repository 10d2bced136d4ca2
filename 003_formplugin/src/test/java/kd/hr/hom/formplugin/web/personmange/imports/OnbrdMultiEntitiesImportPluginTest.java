/*
 * Imports onboarding bills from the hom_personwaitstart sheet of the multi-entity import page
 * opened as new, then checks the stored bills and candidates against the import log, which maps a
 * row number to its error messages. Rows are built as nested JSON objects, with the sheet's bill
 * under data and reference fields given by number. setUp snapshots the data store and seeds the ID
 * credential type and a position; tearDown restores the snapshot.
 */
package kd.hr.hom.formplugin.web.personmange.imports;

import static kd.hr.hom.formplugin.HomTestData.baseData;
import static kd.hr.hom.formplugin.HomTestData.position;
import static kd.hr.hom.formplugin.HomTestData.save;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.formplugin.web.multimport.MultiEntitiesImportHost;

/**
 * Onboarding bills are imported from the sheet hom_personwaitstart of the multi-entity import page.
 */
public class OnbrdMultiEntitiesImportPluginTest {

    private Object snapshot;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        save(baseData("hbss_credentialstype", 1010L, "1010", "中国居民身份证"));
        // Seeds the position data the rows refer to by number; the returned object is not needed.
        position();
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    @Test
    public void importsTheValidRowsAndDropsTheOthers() {
        List<ImportBillData> rows = new ArrayList<>();
        // Row 2 is valid, while row 3's phone 12345 fails the format check.
        rows.add(row(2, "C001", "李明", "13912345678", "440305199003071236"));
        rows.add(row(3, "C002", "王芳", "12345", "44030519920408122X"));
        Map<Integer, List<String>> log = importNew(rows);

        // Only failing rows appear in the log, keyed by their row number, so the valid row 2 has
        // no entry.
        assertEquals(Collections.singletonList("联系电话格式错误，请重新填写"), log.get(3));
        assertEquals(1, log.size());
        DynamicObject[] bills = BusinessDataServiceHelper.load("hom_onbrdinfo",
            "name,phone,enrollstatus,candidate,aposition", new QFilter[0]);
        assertEquals(1, bills.length);
        assertEquals("李明", bills[0].getString("name"));
        // The stored phone joins locationcode and phonecode as +86-13912345678.
        assertEquals("+86-13912345678", bills[0].getString("phone"));
        assertEquals("C001", bills[0].getString("candidate.number"));
        assertEquals("Java 开发工程师", bills[0].getString("aposition.name"));
        assertEquals("1", bills[0].getString("enrollstatus"));
        // The failed row's candidate, made by this import, is removed again.
        DynamicObject[] candidates = BusinessDataServiceHelper.load("hcf_candidate", "number", new QFilter[0]);
        assertEquals(1, candidates.length);
        assertEquals("C001", candidates[0].getString("number"));
    }

    @Test
    public void candidateAlreadyInThePoolIsRefused() {
        // Candidate number C001 is already in the pool before the import.
        save(baseData("hcf_candidate", null, "C001", "李明"));
        Map<Integer, List<String>> log = importNew(
            Collections.singletonList(row(2, "C001", "李明", "13912345678", "440305199003071236")));

        // The duplicate number is logged for row 2, and no bill is stored.
        assertEquals(Collections.singletonList("候选人编号重复;"), log.get(2));
        assertEquals(0, BusinessDataServiceHelper.load("hom_onbrdinfo", "id", new QFilter[0]).length);
    }

    private static Map<Integer, List<String>> importNew(List<ImportBillData> rows) {
        FormView page = FormHost.open("hom_onbrdmultiimport", OperationStatus.ADDNEW);
        // Imports in "new" mode and returns only the log of the hom_personwaitstart sheet.
        return MultiEntitiesImportHost.importRows(page, "new", rows).get("hom_personwaitstart").getLogCache();
    }

    private static ImportBillData row(int rowNum, String candidateNo, String name, String phone, String idCard) {
        // JSONObject(true) keeps the fields in insertion order.
        JSONObject bill = new JSONObject(true);
        bill.put("candidate", number(candidateNo));
        // name is multilingual and is given per locale.
        JSONObject text = new JSONObject();
        text.put("zh_CN", name);
        bill.put("name", text);
        bill.put("locationcode", "86");
        bill.put("phonecode", phone);
        bill.put("certificatetype", number("1010"));
        bill.put("certificatenumber", idCard);
        bill.put("org", number("HN01"));
        bill.put("aadminorg", number("HN01-RD"));
        bill.put("apositiontype", "1");
        bill.put("aposition", number("HN01-RD-JAVA"));
        bill.put("effectdate", "2025-09-01");
        JSONObject sheet = new JSONObject();
        sheet.put("hom_personwaitstart", bill);
        JSONObject data = new JSONObject();
        data.put("data", sheet);
        // rowNum is passed as both the start and the end row.
        return new ImportBillData(data, rowNum, rowNum, "hom_personwaitstart");
    }

    private static JSONObject number(String number) {
        JSONObject ref = new JSONObject();
        ref.put("number", number);
        return ref;
    }
}
