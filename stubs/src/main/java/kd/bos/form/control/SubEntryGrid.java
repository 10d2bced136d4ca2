// Stands in for the platform class kd.bos.form.control.SubEntryGrid.
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
