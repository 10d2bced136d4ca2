package kd.hr.hom.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.ViewMessage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test data and helpers of the form tests: data saved to the host's store, forms opened, what a view showed.
 * An instance is a candidate waiting for onboarding (his onboarding bill and his talent file in hcf), and
 * his person body (hom_persononbrdinfobody) opened as the onboarding bill opens it.
 */
public final class HomTestData {

    /** The attachment types of the talent file entities that the pages look up (a tenant's base data). */
    private static final Object[][] ATTACHMENT_TYPES = {{1032641603216391168L, "hcf_canlgability"},
        {1057970182745534464L, "hcf_canlgability"}, {1057970182745534470L, "hcf_rsmpatinv"},
        {1056338445011753984L, "hcf_canprework"}, {1057970182745534465L, "hcf_educertificate"},
        {1057970182745534466L, "hcf_educertificate"}, {1057970182745534467L, "hcf_educertificate"}};

    /**
     * Field initializers run before the constructor body, so the snapshot predates every row this
     * instance saves.
     */
    private final Object snapshot = DataStore.snapshot();
    public final long candidate;
    public final long bill;

    /**
     * enrollStatus is stored on the bill as given, so each test picks the bill's state.
     */
    public HomTestData(String enrollStatus) {
        save("bos_devportal_bizapp", "number", "hom");
        for (Object[] type : ATTACHMENT_TYPES) {
            save("hcf_attachmenttype", "id", type[0], "entityname", type[1], "attachmentpanel", "attachmentpanelap");
        }
        candidate = save("hcf_candidate", "number", "C-001", "name", "张三").getLong("id");
        bill = save("hom_onbrdinfo", "name", "张三", "candidate", candidate, "enrollstatus", enrollStatus).getLong("id");
    }

    /**
     * Call after each test; without it this instance's rows stay in the store for the next one.
     */
    public void close() {
        DataStore.restore(snapshot);
    }

    /** The person body of the candidate, with its information pages in it. */
    public FormView openBody() {
        // candidateid is passed as text while onbrdid is passed as a number.
        return FormHost.open(parameter("hom_persononbrdinfobody", OperationStatus.EDIT, "onbrdid", bill,
            "candidateid", String.valueOf(candidate)));
    }

    /** A row of the candidate's talent file (an hcf entity, its boid its own id), from pairs of field and value. */
    public long hcfRow(String entity, Object... fieldValues) {
        long id = DataStore.newId();
        // The given pairs are applied after the defaults, so a pair naming id, candidate or boid
        // overrides them; the generated id is returned regardless.
        save(set(newObject(entity, "id", id, "candidate", candidate, "boid", id), fieldValues));
        return id;
    }

    public DynamicObject[] hcfRows(String entity) {
        // Only rows of this instance's candidate are loaded.
        return BusinessDataServiceHelper.load(entity, "", new QFilter[] {new QFilter("candidate", "=", candidate)});
    }

    /** A new object of the entity, from pairs of field and value. */
    public static DynamicObject newObject(String entity, Object... fieldValues) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), fieldValues);
    }

    private static DynamicObject set(DynamicObject data, Object... fieldValues) {
        // Pairs are read two at a time: an odd count fails on the last key with an index error, a
        // non-String key with a ClassCastException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            data.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return data;
    }

    public static DynamicObject save(DynamicObject data) {
        SaveServiceHelper.save(new DynamicObject[] {data});
        return data;
    }

    public static DynamicObject save(String entity, Object... fieldValues) {
        return save(newObject(entity, fieldValues));
    }

    /** Enabled, audited base data (as the example seeds it), with more pairs of field and value; not saved. */
    public static DynamicObject baseData(String entity, Long id, String number, String name, Object... fieldValues) {
        DynamicObject data = newObject(entity);
        // A null id leaves the id field as the new object has it.
        if (id != null) {
            data.set("id", id);
        }
        // Extra pairs come after the defaults, so they can override number, name, enable or
        // status.
        return set(set(data, "number", number, "name", name, "enable", "1", "status", "C"), fieldValues);
    }

    /** The hom app and the position HN01-RD-JAVA in admin org HN01-RD of org HN01 (as the example seeds them). */
    public static DynamicObject position() {
        save(baseData("bos_devportal_bizapp", null, "hom", "入职管理"));
        DynamicObject org = save(baseData("bos_org", null, "HN01", "华南科技有限公司"));
        DynamicObject adminOrg = save(baseData("haos_adminorghr", null, "HN01-RD", "研发部", "org", org));
        return save(baseData("hbpm_positionhr", null, "HN01-RD-JAVA", "Java 开发工程师", "adminorg", adminOrg));
    }

    /** An SMS template of the message centre for the entity's bills. */
    public static DynamicObject smsTemplate(String number, String name, String entity, String template) {
        return save("msg_template", "number", number, "name", name, "msgchannel", "sms",
            "msgentity", new DynamicObject(new DynamicObjectType("bos_entityobject"), entity), "msgtemplate", template);
    }

    /** The hom app's parameter of that key switched on for the org. */
    public static void appParam(Object org, String key) {
        save("bos_appparameter", "appid", "1WXB5G9/BL46", "org", org, "paramkey", key, "paramvalue", Boolean.TRUE);
    }

    public static DynamicObject reload(DynamicObject data) {
        return BusinessDataServiceHelper.loadSingle(data.getPkValue(), data.getDataEntityType().getName());
    }

    public static DynamicObject[] records(String entity) {
        return BusinessDataServiceHelper.load(entity, "", null);
    }

    public static DynamicObject only(String entity) {
        DynamicObject[] records = records(entity);
        // Fails the test unless exactly one row exists.
        assertEquals(1, records.length);
        return records[0];
    }

    /** The form to open, with pairs of custom parameter and value. */
    public static FormShowParameter parameter(String formId, OperationStatus status, Object... customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(status);
        // Uses the FormShowParameter overload, which writes custom parameters instead of fields;
        // the same pair rules apply.
        return set(parameter, customParams);
    }

    private static FormShowParameter set(FormShowParameter parameter, Object... customParams) {
        for (int i = 0; i < customParams.length; i += 2) {
            parameter.setCustomParam((String) customParams[i], customParams[i + 1]);
        }
        return parameter;
    }

    /** The handling page of a bill (hom_persononbrdhandlebody), with more pairs of custom parameter and value. */
    public static FormView openHandleBody(OperationStatus status, Object onbrdId, Object candidateId,
        Object... customParams) {
        return FormHost.open(set(parameter("hom_persononbrdhandlebody", status, "onbrdid", onbrdId,
            "candidateid", candidateId), customParams));
    }

    /** The form shown by the parent, as the parent shows it. */
    public static FormView show(FormView parent, FormShowParameter parameter) {
        parent.showForm(parameter);
        return FormHost.child(parent, parameter.getFormId());
    }

    public static FormShowParameter lastShown(FormView view) {
        // Throws an index error when the view has shown no form.
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    public static ViewMessage last(FormView view) {
        List<ViewMessage> messages = view.getMessages();
        // An empty list fails with a readable message instead of an index error.
        assertTrue("no message shown", !messages.isEmpty());
        return messages.get(messages.size() - 1);
    }

    public static String lastMessage(FormView view) {
        return last(view).getText();
    }

    public static List<String> texts(FormView view) {
        return view.getMessages().stream().map(ViewMessage::getText).collect(Collectors.toList());
    }

    /** The options (value=name) that the view's choice field offers. */
    public static String options(FormView view, String key) {
        // The result reads like "[1=是, 0=否]": value=name per item, in the field's order, in
        // List.toString form.
        return ((ComboProp) view.getModel().getDataEntityType().getProperty(key)).getComboItems().stream()
            .map(item -> item.getValue() + "=" + item.getName().getLocaleValue()).collect(Collectors.toList()).toString();
    }

    public static Date date(String text) {
        try {
            // A new format per call, as SimpleDateFormat is not thread-safe. It is lenient, so an
            // out-of-range month or day rolls over, and text after the date is ignored.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
