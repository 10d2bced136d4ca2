// Stands in for the platform class kd.bos.entity.property.OrgProp.
package kd.bos.entity.property;

/**
 * An organisation field (base data of bos_org) of one organisation function.
 */
public class OrgProp extends BasedataProp {

    private static final long serialVersionUID = 1L;

    private String orgFunc = "01";

    public OrgProp() {
        setBaseEntityId("bos_org");
    }

    public String getOrgFunc() {
        return orgFunc;
    }
}
