/*
 * Runs the onboarding bill form from seeded data to printed result. It saves a bos_coderule for
 * the form (prefix RZ-, serial length 5) and every base data row the bill refers to before the
 * form is opened, since the model is then filled with their primary keys. The bill is saved
 * through the toolbar of the open view, then reloaded by its primary key and printed field by
 * field. The view's messages are printed in every case, whether or not the bill was saved.
 */
package kd.hr.hom.example;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.ViewMessage;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hom.common.enums.OnbrdStatusEnum;

/**
 * The start: opens the onboarding bill form hom_onbrdinfo as a new bill through the host stand-in, fills in a
 * candidate like a user, saves, and prints the saved bill and the notifications shown.
 */
public class OnbrdInfoExample {

    /**
     * The one form key used for the code rule's bizobject, for opening the view and for reloading
     * the saved bill.
     */
    private static final String FORM = "hom_onbrdinfo";

    /** The candidate: name, phone, ID card number, organisation, admin org, position, entry date. */
    private static final String NAME = "李明";
    private static final String PHONE = "13912345678";
    private static final String ID_CARD = "440305199003071236";
    private static final String ORG = "华南科技有限公司";
    private static final String ADMIN_ORG = "研发部";
    private static final String POSITION = "Java 开发工程师";
    private static final String ENTRY_DATE = "2025-09-01";

    public static void main(String[] args) throws ParseException {
        // The app and the stand-in log to the JDK logger; the example shows only what it prints.
        Logger.getLogger("").setLevel(Level.OFF);
        // The code rule and all base data are saved before FormHost.open, so they already exist
        // when the form fills in or saves the bill.
        DynamicObject codeRule = BusinessDataServiceHelper.newDynamicObject("bos_coderule");
        codeRule.set("bizobject", FORM);
        codeRule.set("prefix", "RZ-");
        codeRule.set("seriallength", 5);
        save(codeRule);
        // Preset rows get fixed ids, and seed returns the saved primary key, so idCardType here is
        // 1010.
        long idCardType = seed("hbss_credentialstype", 1010L, "1010", "中国居民身份证");
        seed("hbss_onboardtype", 1010L, "1010", "社会招聘");
        seed("hbss_empgroup", 1010L, "1010", "正式员工");
        seed("hbss_depcytype", 1010L, "1010", "国籍");
        seed("bd_country", 1000001L, "001", "中国");
        seed("hbss_sex", 1010L, "1010", "男");
        seed("hbss_sex", 1020L, "1020", "女");
        // No id is passed, so newBaseData leaves id unset and seed returns whatever key the save
        // assigns; the (Long) cast in seed requires that key to be a Long.
        long org = seed("bos_org", null, "HN01", ORG);
        DynamicObject adminOrg = newBaseData("haos_adminorghr", null, "HN01-RD", ADMIN_ORG);
        // The admin org is linked by the org's id and the position by the admin org object itself;
        // each is saved before the model refers to it.
        adminOrg.set("org", org);
        save(adminOrg);
        DynamicObject position = newBaseData("hbpm_positionhr", null, "HN01-RD-JAVA", POSITION);
        position.set("adminorg", adminOrg);
        position.set("org", org);
        save(position);

        FormView view = FormHost.open(FORM, OperationStatus.ADDNEW);
        IDataModel model = view.getModel();
        model.setValue("name", NAME);
        model.setValue("phone", PHONE);
        model.setValue("certificatetype", idCardType);
        model.setValue("certificatenumber", ID_CARD);
        model.setValue("org", org);
        // Reference fields are set with primary keys, read from the saved admin org and position.
        model.setValue("aadminorg", adminOrg.getPkValue());
        model.setValue("aposition", position.getPkValue());
        // A new bill waits to start: its entry date is the one in the check-in panel the form shows (fs_checkin_bak).
        model.setValue("effectdatebak", new SimpleDateFormat("yyyy-MM-dd").parse(ENTRY_DATE));
        // Saves by the bar_save item of toolbar tbmain with operation key save, so the save goes
        // through the form instead of SaveServiceHelper.
        view.getControl("tbmain").itemClick("bar_save", "save");

        // With no primary key the reload is skipped and saved stays null, which prints the
        // not-saved line; a null result of loadSingle ends the same way.
        Object pk = model.getDataEntity().getPkValue();
        DynamicObject saved = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, FORM);
        if (saved == null) {
            System.out.println("The onboarding bill was not saved.");
        } else {
            System.out.println("Saved onboarding bill " + saved.getString("billno"));
            // candidate and gender are never set in this method, so what prints for them is what
            // the form or its save filled in.
            System.out.println("  candidate   " + saved.getString("candidate.number") + " " + saved.getString("name")
                + " (" + saved.getString("gender.name") + "), phone " + saved.getString("phone"));
            System.out.println("  certificate " + saved.getString("certificatetype.name") + " "
                + saved.getString("certificatenumber"));
            System.out.println("  position    " + saved.getString("org.name") + " / " + saved.getString("aadminorg.name")
                + " / " + saved.getString("aposition.name") + ", entry date " + format(saved.getDate("effectdate")));
            // When the lookup gives null, only the raw enrollstatus code is printed, without a
            // name in brackets.
            OnbrdStatusEnum enrollStatus = OnbrdStatusEnum.getOnbrdStatusEnumByValue(saved.getString("enrollstatus"));
            System.out.println("  status      bill " + saved.getString("billstatus") + ", onboarding "
                + saved.getString("enrollstatus") + (enrollStatus == null ? "" : " (" + enrollStatus.getName() + ")"));
        }
        System.out.println("Notifications shown:");
        // Messages are printed after either branch, so a failed save still shows what the form
        // reported.
        for (ViewMessage message : view.getMessages()) {
            System.out.println("  [" + message.getKind() + "] " + message.getText());
        }
    }

    private static long seed(String entity, Long id, String number, String name) {
        // newBaseData only builds the object; this saves it and returns its primary key.
        return (Long) save(newBaseData(entity, id, number, name)).getPkValue();
    }

    private static DynamicObject newBaseData(String entity, Long id, String number, String name) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
        if (id != null) {
            data.set("id", id);
        }
        data.set("number", number);
        data.set("name", name);
        // Every seeded row is saved enabled ("1") with status "C".
        data.set("enable", "1");
        data.set("status", "C");
        return data;
    }

    private static DynamicObject save(DynamicObject data) {
        // SaveServiceHelper takes an array, so the single object is wrapped in a one-element
        // array; the same object is returned for chaining.
        SaveServiceHelper.save(new DynamicObject[] {data});
        return data;
    }

    private static String format(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
