package kd.hr.hom.formplugin.web.personmange.personinfo;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.ViewMessage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * J13 test data: a candidate waiting for onboarding (his onboarding bill and his talent file in hcf), and his
 * person body (hom_persononbrdinfobody) opened as the onboarding bill opens it.
 */
public final class PersonInfoFixture {

    /** The attachment types of the talent file entities that the pages look up (a tenant's base data). */
    private static final Object[][] ATTACHMENT_TYPES = {{1032641603216391168L, "hcf_canlgability"},
        {1057970182745534464L, "hcf_canlgability"}, {1057970182745534470L, "hcf_rsmpatinv"},
        {1056338445011753984L, "hcf_canprework"}, {1057970182745534465L, "hcf_educertificate"},
        {1057970182745534466L, "hcf_educertificate"}, {1057970182745534467L, "hcf_educertificate"}};

    private final Object snapshot = DataStore.snapshot();
    public final long candidate;
    public final long bill;

    public PersonInfoFixture(String enrollStatus) {
        save("bos_devportal_bizapp", "number", "hom");
        for (Object[] type : ATTACHMENT_TYPES) {
            save("hcf_attachmenttype", "id", type[0], "entityname", type[1], "attachmentpanel", "attachmentpanelap");
        }
        candidate = save("hcf_candidate", "number", "C-001", "name", "张三");
        bill = save("hom_onbrdinfo", "name", "张三", "candidate", candidate, "enrollstatus", enrollStatus);
    }

    public void close() {
        DataStore.restore(snapshot);
    }

    /** The person body of the candidate, with its information pages in it. */
    public FormView openBody() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hom_persononbrdinfobody");
        parameter.setCustomParam("onbrdid", bill);
        parameter.setCustomParam("candidateid", String.valueOf(candidate));
        parameter.setStatus(OperationStatus.EDIT);
        return FormHost.open(parameter);
    }

    /** A row of the candidate's talent file (an hcf entity, its boid its own id), from pairs of field and value. */
    public long hcfRow(String entity, Object... fieldValues) {
        Object[] all = new Object[fieldValues.length + 4];
        long id = DataStore.newId();
        all[0] = "candidate";
        all[1] = candidate;
        all[2] = "boid";
        all[3] = id;
        System.arraycopy(fieldValues, 0, all, 4, fieldValues.length);
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", id);
        for (int i = 0; i < all.length; i += 2) {
            row.set((String) all[i], all[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {row});
        return id;
    }

    public DynamicObject[] hcfRows(String entity) {
        return BusinessDataServiceHelper.load(entity, "", new QFilter[] {new QFilter("candidate", "=", candidate)});
    }

    public static long save(String entity, Object... fieldValues) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            data.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {data});
        return (Long) data.getPkValue();
    }

    public static String lastMessage(FormView view) {
        List<ViewMessage> messages = view.getMessages();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1).getText();
    }
}
