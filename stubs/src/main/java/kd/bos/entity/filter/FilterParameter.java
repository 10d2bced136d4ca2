// Stands in for the platform class kd.bos.entity.filter.FilterParameter.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterParameter {

    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
