// Stands in for the platform class kd.bos.form.cardentry.CardEntry.
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

/** An entry shown as cards; also keeps which child controls of which card are shown. */
public class CardEntry extends EntryGrid {

    private final Map<Integer, Map<String, Boolean>> childVisible = new HashMap<>();

    public void selectCard(int row) {
        selectRows(row);
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            childVisible.computeIfAbsent(row, r -> new HashMap<>()).put(key, visible);
        }
    }
}
