/*
 * Tests the show-form guidance of the collect approval page. setUp builds an info group with one
 * phone field, a collect template whose single group row lists that field, and a collect record
 * using that template with approval status 10. It then opens an approval page. Each test calls
 * getShowParameterByOp for hom_collect through the dispatch, passing the collect id and, when
 * given, the page id. It checks either the returned form show parameter or the refusal fields
 * success, errmsg and showtype. The page is closed and the store restored after each test.
 */
package kd.hr.hom.mservice.common;

import static kd.hr.hom.mservice.HomTestData.newObject;
import static kd.hr.hom.mservice.HomTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hom.common.entity.InfoGroupConfigEntity;

/**
 * The show-form guidance of the info approval's buttons, called through the micro-service dispatch.
 */
public class ShowFormServiceImplTest {

    /**
     * A fixed id for the phone field lets the test mark it in the page cache and find it again in
     * the returned template config.
     */
    private static final long PHONE = 1249297231723560961L;

    private Object snapshot;
    private long collect;
    private FormView approval;

    @Before
    public void setUp() {
        snapshot = DataStore.snapshot();
        DynamicObject group = save("hom_bdinfogroup", "number", "cancontact", "name", "联系方式");
        save("hom_infogroupfield", "id", PHONE, "infogroup", group, "fieldname", "手机号码", "fieldtype", "0",
            "fieldnumber", "phone", "pageid", "hcf_cancontactinfo");
        DynamicObject config = newObject("hom_infocollectconfighis", "name", "标准采集模板");
        // The template nests field rows inside group rows: infogroupentity holds the group and its
        // name, and its infofieldentity holds the field id.
        DynamicObject row = config.getDynamicObjectCollection("infogroupentity").addNew();
        row.set("infogroup", group);
        row.set("infogroupname", "联系方式");
        row.getDynamicObjectCollection("infofieldentity").addNew().set("field", PHONE);
        save(config);
        // The collect record points at the template through collectconfighis. The reject test
        // later finds this template's group name and field id in infoGroupConfig.
        collect = save("hom_collect", "collectconfighis", config.getLong("id"), "approvestatus", "10").getLong("id");
        // the approval page the approver has open
        approval = new FormView("hom_collectapproveing");
    }

    @After
    public void tearDown() {
        approval.close();
        DataStore.restore(snapshot);
    }

    /** Rejecting opens the reject page with the fields the approver marked and the collect template. */
    @Test
    public void rejectOpensTheRejectPageWithTheMarkedFields() {
        // The marked fields are read from the approval page's cache under approveList. The value
        // "field" plus the field id comes back unchanged as the reject page's approveList
        // parameter.
        approval.getPageCache().put("approveList", "field" + PHONE);

        Map<String, Object> result = guide("donothing_approvereject", approval.getPageId());

        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals("20", result.get("showtype"));
        FormShowParameter reject = (FormShowParameter) result.get("formshowparameter");
        assertEquals("hom_approverejectview", reject.getFormId());
        assertEquals(ShowType.Modal, reject.getOpenStyle().getShowType());
        assertEquals("field" + PHONE, reject.getCustomParam("approveList"));
        assertEquals(Long.valueOf(collect), reject.getCustomParam("id"));
        // bizParentViewId ties the reject page back to the approval page that opened it.
        assertEquals(approval.getPageId(), reject.getCustomParam("bizParentViewId"));
        InfoGroupConfigEntity config = reject.getCustomParam("infoGroupConfig");
        assertEquals("联系方式", config.getInfoGroupEntityList().get(0).getInfoGroupName());
        assertEquals(Long.valueOf(PHONE), config.getInfoGroupEntityList().get(0).getInfoGroupFieldList().get(0).getFieldId());
    }

    /** Failing the approval opens the fail pop-up, whose answer goes back to the approval page. */
    @Test
    public void failOpensTheFailPopup() {
        // The fail guidance needs no page id; with an empty params map it still returns the
        // pop-up.
        FormShowParameter fail = (FormShowParameter) guide("donothing_approvefail", null).get("formshowparameter");

        assertEquals("hom_approvefailpop", fail.getFormId());
        assertEquals(ShowType.Modal, fail.getOpenStyle().getShowType());
        // The close callback's action id approvefail is how the pop-up's answer reaches the
        // approval page.
        assertEquals("approvefail", fail.getCloseCallBack().getActionId());
    }

    /** Without marked fields, without the page, or for another operation there is no page to show. */
    @Test
    public void refusesWhatItCannotGuide() {
        // The page is open, but nothing was put under approveList in its cache, so there is
        // nothing to reject.
        assertRefused("请先标记需要驳回的字段", guide("donothing_approvereject", approval.getPageId()));
        assertRefused("缺少参数：pageId", guide("donothing_approvereject", null));
        // An unknown page id gets its own message, different from the one for an absent page id.
        assertRefused("pageId有误", guide("donothing_approvereject", "closed-page"));
        // approvepass is not a guided operation, so it is refused even with a valid open page.
        assertRefused("请传入正确的操作标识", guide("donothing_approvepass", approval.getPageId()));
    }

    private static void assertRefused(String message, Map<String, Object> result) {
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals(message, result.get("errmsg"));
        // Every refusal carries showtype 12 and no form parameter, while the reject success above
        // carried showtype 20.
        assertEquals("12", result.get("showtype"));
        assertNull(result.get("formshowparameter"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> guide(String operation, String pageId) {
        // A null pageId sends an empty map, so the service sees no pageId key at all rather than a
        // null value.
        Map<String, Object> params = pageId == null ? Collections.emptyMap()
            : Collections.singletonMap("pageId", pageId);
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("hr", "hom", "IShowFormService",
            "getShowParameterByOp", "hom_collect", operation, collect, params);
    }
}
