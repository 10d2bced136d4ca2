// Stands in for the platform class kd.hr.hbp.business.servicehelper.HRMetaDataServiceHelper.
package kd.hr.hbp.business.servicehelper;

/**
 * Form metadata of the HR apps.
 */
public class HRMetaDataServiceHelper {

    private static final String RESOURCE = "entity/%s.fields";

    private HRMetaDataServiceHelper() {
    }

    /**
     * The metadata id of the form: the stand-in knows a form whose fields are shipped
     * (resource entity/&lt;number&gt;.fields) and uses its number as id; null for an unknown form.
     */
    public static String getFormMetaId(String formNumber, String appId) {
        String resource = String.format(RESOURCE, formNumber);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = HRMetaDataServiceHelper.class.getClassLoader();
        }
        return loader.getResource(resource) == null ? null : formNumber;
    }
}
