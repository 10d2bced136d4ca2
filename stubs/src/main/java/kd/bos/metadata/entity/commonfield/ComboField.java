// Stands in for the platform class kd.bos.metadata.entity.commonfield.ComboField.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

public class ComboField extends Field<String> {

    private final List<ComboItem> items = new ArrayList<>();

    public List<ComboItem> getItems() {
        return items;
    }

    public void setItems(List<ComboItem> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }
}
