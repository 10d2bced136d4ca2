// Stands in for the platform class kd.bos.list.IListView.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/**
 * An opened list: the bills of one entity, the rows the user selected and the row in focus.
 */
public interface IListView extends IFormView {

    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    Object getFocusRowPkId();

    void refresh();
}
