// Stands in for the platform class kd.bos.print.core.data.datasource.CustomDataSource.
package kd.bos.print.core.data.datasource;

/**
 * A custom data source of a print template: its name and the primary key of the printed bill.
 */
public class CustomDataSource {

    private final String dsName;
    private final Object pkId;

    public CustomDataSource(String dsName, Object pkId) {
        this.dsName = dsName;
        this.pkId = pkId;
    }

    public String getDsName() {
        return dsName;
    }

    public Object getPkId() {
        return pkId;
    }
}
