// Stands in for the platform class kd.bos.print.core.data.field.TextField.
package kd.bos.print.core.data.field;

/**
 * A text value of a print data row.
 */
public class TextField {

    private final String value;

    public TextField(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
