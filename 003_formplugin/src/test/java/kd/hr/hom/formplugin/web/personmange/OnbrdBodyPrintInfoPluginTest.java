/*
 * Tests printing from the handling page: the selecttplprint operation prints the child bill, and
 * the printed data must carry the candidate's home and mailing addresses and the name of the
 * position onboarded to. setUp saves a candidate with three addresses of different types and a
 * bill pointing at that candidate and at a position. tearDown restores the DataStore snapshot.
 */
package kd.hr.hom.formplugin.web.personmange;

import static kd.hr.hom.formplugin.HomTestData.baseData;
import static kd.hr.hom.formplugin.HomTestData.openHandleBody;
import static kd.hr.hom.formplugin.HomTestData.position;
import static kd.hr.hom.formplugin.HomTestData.save;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.print.core.data.DataRowSet;

/**
 * The handling page prints its bill with the bill template hom_onbrdbilltpl, whose print plug-in loads the
 * candidate's addresses and the position onboarded to.
 */
public class OnbrdBodyPrintInfoPluginTest {

    private Object snapshot;
    private DynamicObject bill;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        DynamicObject candidate = save(baseData("hcf_candidate", null, "000001", "李明"));
        // This address type is saved but expected in neither printed address field.
        address(candidate, 1010L, "户籍", "湖南省长沙市");
        address(candidate, 1020L, "家庭地址", "深圳市南山区科技园1号");
        address(candidate, 1030L, "通讯地址", "深圳市福田区深南大道2号");
        // apositiontype "1" with aposition set is the case where the printed hom_position takes
        // the name of this position.
        bill = save("hom_onbrdinfo", "name", "李明", "candidate", candidate, "apositiontype", "1",
            "aposition", position());
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    @Test
    public void printsTheBillWithAddressesAndPosition() {
        // The bill id and candidate id are handed to openHandleBody as strings.
        FormView body = openHandleBody(OperationStatus.VIEW, String.valueOf(bill.getPkValue()),
            String.valueOf(bill.getLong("candidate.id")));
        body.invokeOperation("selecttplprint");

        // The printed rows are grouped by data source key; each key below is read at row 0.
        Map<String, List<DataRowSet>> printed = ((BillView) FormHost.child(body, "hom_onbrdinfo")).getPrinted();
        DataRowSet onbrd = printed.get("hom_onbrd").get(0);
        assertEquals("Java 开发工程师", onbrd.getField("hom_position").toString());
        DataRowSet address = printed.get("hcf_address").get(0);
        assertEquals("深圳市南山区科技园1号", address.getField("hcf_homeaddress").toString());
        assertEquals("深圳市福田区深南大道2号", address.getField("hcf_telladdress").toString());
    }

    private static void address(DynamicObject candidate, long typeId, String typeName, String text) {
        // Each address type is saved with the given id as its id and, as a string, as its number.
        save("hcf_canaddress", "candidate", candidate, "addressinfo", text,
            "addresstype", save(baseData("hbss_addresstype", typeId, String.valueOf(typeId), typeName)));
    }
}
