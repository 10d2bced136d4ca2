// Stands in for the platform class kd.bos.list.BillList.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;

/**
 * The grid of a list: the query filter set on it and the cell styles of its rows.
 */
public class BillList extends Control {

    private FilterParameter queryFilterParameter;
    private List<CellStyle> cellStyles = new ArrayList<>();

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void setQueryFilterParameter(FilterParameter queryFilterParameter) {
        this.queryFilterParameter = queryFilterParameter;
    }

    public void setCellStyle(List<CellStyle> cellStyles) {
        this.cellStyles = cellStyles;
    }
}
