/*
 * Contract used by onboarding activity pages and lists. It covers loading activity details and
 * records, updating them, checking and transferring tasks to other users, consenting to and
 * committing tasks, and taking a batch lock for list operations. The methods that work on a page
 * take the current IFormView or IListView as input.
 */
package kd.hr.hom.business.domain.service.activity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hom.business.domain.service.ServiceFactory;

/**
 * 入职活动（协作任务）的公共处理：查询、转交、同意、批次锁
 */
public interface IActivityCommonInfoService {

    /**
     * Looks up the implementation through ServiceFactory by this interface type.
     */
    static IActivityCommonInfoService getInstance() {
        return ServiceFactory.getService(IActivityCommonInfoService.class);
    }

    DynamicObject getActivityDetail(Long entryId);

    void updateDataOne(DynamicObject dynamicObject);

    void updateDatas(DynamicObject[] dynamicObjects);

    void showTransfer(IFormView view, IFormPlugin plugin, String callBackKey, String entryId);

    boolean getBatchLock(IListView listView, String opName);

    boolean require(IFormView view, String entityName, String operKey);

    Long getActivityId(IFormView view);

    Long getId(IFormView view);

    void linkLoad(IFormView formView, String entryId, Long cooperationId);

    Map<String, Object> activityCheck(List<Long> activityBodyIds, List<String> expectStatus, Boolean checkHandler);

    DynamicObject[] getActivityInfo(List<Long> ids);

    Map<String, Object> transferTask(IFormView view, String operationName, List<Long> activityBodyIds,
        List<String> expectStatus, List<Long> transferUserIds, String remakes, Boolean checkHandler);

    void handleTransfer(IFormView view, Map<String, Object> resultMap);

    List<Long> getKeyList(IListView view);

    Boolean handleConsentTask(IFormView view, List<Long> activityIds, List<String> expectStatus, boolean isList);

    void activityCommit(List<Long> activityIds);

    /**
     * Overload of getActivityInfo that takes query filters instead of a list of ids.
     */
    DynamicObject[] getActivityInfo(QFilter[] qFilters);
}
