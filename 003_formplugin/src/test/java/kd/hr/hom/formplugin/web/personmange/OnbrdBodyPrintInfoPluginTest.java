package kd.hr.hom.formplugin.web.personmange;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * J17: the handling page prints its bill with the bill template hom_onbrdbilltpl, whose print plug-in loads the
 * candidate's addresses and the position onboarded to.
 */
public class OnbrdBodyPrintInfoPluginTest {

    private Object snapshot;
    private DynamicObject bill;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        save(baseData("bos_devportal_bizapp", null, "hom", "入职管理"));
        DynamicObject candidate = save(baseData("hcf_candidate", null, "000001", "李明"));
        address(candidate, 1010L, "户籍", "湖南省长沙市");
        address(candidate, 1020L, "家庭地址", "深圳市南山区科技园1号");
        address(candidate, 1030L, "通讯地址", "深圳市福田区深南大道2号");
        bill = BusinessDataServiceHelper.newDynamicObject("hom_onbrdinfo");
        bill.set("name", "李明");
        bill.set("candidate", candidate);
        bill.set("apositiontype", "1");
        bill.set("aposition", save(baseData("hbpm_positionhr", null, "HN01-RD-JAVA", "Java 开发工程师")));
        save(bill);
    }

    @After
    public void tearDown() {
        DataStore.restore(snapshot);
    }

    @Test
    public void printsTheBillWithAddressesAndPosition() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hom_persononbrdhandlebody");
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setCustomParam("onbrdid", String.valueOf(bill.getPkValue()));
        parameter.setCustomParam("candidateid", String.valueOf(bill.getLong("candidate.id")));
        FormView body = FormHost.open(parameter);
        body.invokeOperation("selecttplprint");

        Map<String, List<DataRowSet>> printed = ((BillView) FormHost.child(body, "hom_onbrdinfo")).getPrinted();
        DataRowSet onbrd = printed.get("hom_onbrd").get(0);
        assertEquals("Java 开发工程师", onbrd.getField("hom_position").toString());
        DataRowSet address = printed.get("hcf_address").get(0);
        assertEquals("深圳市南山区科技园1号", address.getField("hcf_homeaddress").toString());
        assertEquals("深圳市福田区深南大道2号", address.getField("hcf_telladdress").toString());
    }

    private static void address(DynamicObject candidate, long typeId, String typeName, String text) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("hcf_canaddress");
        row.set("candidate", candidate);
        row.set("addresstype", save(baseData("hbss_addresstype", typeId, String.valueOf(typeId), typeName)));
        row.set("addressinfo", text);
        save(row);
    }

    private static DynamicObject baseData(String entity, Long id, String number, String name) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
        if (id != null) {
            data.set("id", id);
        }
        data.set("number", number);
        data.set("name", name);
        data.set("enable", "1");
        return data;
    }

    private static DynamicObject save(DynamicObject data) {
        SaveServiceHelper.save(new DynamicObject[] {data});
        return data;
    }
}
