// Stands in for the platform class kd.bos.mvc.list.ListDataProvider.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads a page of list rows from the store: the entity's objects that pass the filters, in order, each with its
 * row number ("fseq", from 1).
 */
public class ListDataProvider {

    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObject[] all = BusinessDataServiceHelper.load(entityId, "id", qFilters.toArray(new QFilter[0]),
            orderBy);
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityId),
            null);
        int end = limit < 0 ? all.length : Math.min(all.length, start + limit);
        for (int i = Math.max(start, 0); i < end; i++) {
            all[i].set("fseq", i + 1);
            rows.add(all[i]);
        }
        return rows;
    }
}
