/*
 * Declares workbench queries for onboarding bills. Counts and id lists are driven by a parameter
 * map and a type string. QFilter builders cover data permission, status, text search and
 * permission items. getDynamicObjects loads bills for a given QFilter, and getStringObjectMap
 * produces the parameter map from a page cache.
 */
package kd.hr.hom.business.application.onbrd;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.cache.HRPageCache;

public interface IOnbrdWorkTableService {

    Integer getConutForTable(Map<String, Object> map, String type);

    List<Long> getOnbsIdForTable(Map<String, Object> map, String type);

    Integer getWarningConut(Map<String, Object> map, String type);

    QFilter getDataPermissionFilter();

    QFilter getStatusQFilter(Map<String, Object> map, String onbrdStatus, String checkinStatus, boolean isDate);

    QFilter getSearchFilter(List<String> nameList, String text, boolean nameIsLike, boolean carIsLike);

    QFilter getAllSearchFilter(List<String> nameList, String text, boolean nameIsLike, boolean carIsLike);

    DynamicObject[] getDynamicObjects(QFilter qFilter);

    Map<String, Object> getStringObjectMap(HRPageCache pageCache);

    QFilter getPermQFilter(String entityNumber, String permNumber);
}

