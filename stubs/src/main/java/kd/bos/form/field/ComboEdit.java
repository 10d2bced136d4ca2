// Stands in for the platform class kd.bos.form.field.ComboEdit.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    private final List<ComboItem> comboItems = new ArrayList<>();

    /**
     * This stub only keeps the items, unlike the platform control, which sends them to the client
     * drop-down.
     */
    public void setComboItems(List<ComboItem> items) {
        comboItems.clear();
        if (items != null) {
            comboItems.addAll(items);
        }
    }
}
