/*
 * Declares the bridge between onboarding bills and the person file. Onboarding bills are turned
 * into message parameters addressed to a person queue and a result-callback queue, either as one
 * string or one string per bill. The PerChgBizResult list that comes back is written into message
 * records. The same interface looks up direct leaders and responsible persons by role, rule or
 * organization, caches leader data on a form view, and reads change-action control rules. The
 * implementation is obtained through ServiceFactory.
 */
package kd.hr.hom.business.application.hpfs;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizResult;

public interface IPersonFileIntegrateService {

    static IPersonFileIntegrateService getInstance() {
        return ServiceFactory.getService(IPersonFileIntegrateService.class);
    }

    /**
     * Single-string variant; the overloads below produce a list of strings instead, one of them
     * with a default change-action configuration id.
     */
    String getParamByOnbrdBills(Long userId, List<DynamicObject> onbrdBillInfoList, String personQueue, String resultCallBackQueue);

    /**
     * OneByOne
     *
     * @param userId
     * @param onbrdBillInfoList
     * @return
     */
    List<String> getParamsByOnbrdBills(Long userId, List<DynamicObject> onbrdBillInfoList, String personQueue, String resultCallBackQueue);

    /**
     * OneByOne
     *
     * @param userId
     * @param onbrdBillInfoList
     * @param personQueue
     * @param resultCallBackQueue
     * @param defaultChgActionConfigId
     * @return
     */
    List<String> getParamsByOnbrdBills(Long userId, List<DynamicObject> onbrdBillInfoList, String personQueue, String resultCallBackQueue, Long defaultChgActionConfigId);

    /**
     * 同步结果更新入职通知单
     *
     * @param perChgBizResultList
     */
    void updateMessageRecordToDB(List<PerChgBizResult> perChgBizResultList);

    void updateMessageRecord(List<PerChgBizResult> perChgBizResultList);

    void getLeader(IFormView view);

    /**
     * 方法获取直接上级
     *
     * @param ids
     * @return
     */
    List<Map<String, Object>> getLeaderByRoleIdHrpi(List<Long> ids);

    Map<Long, List<Map<String, Object>>> getLeaderByRuleFromHRPI( List<Map<String, Object>> paramList);

    List<Map<String, Object>> getMainChargeInfoByOrg(DynamicObject[] dys);

    Map<Long, List<Map<String, Object>>> getListMainChargeInfoByOrg(DynamicObject[] dys);

    void getResponsible(IFormView view);

    /**
     * Pairs with getLeaderPageCache, which reads an Object array from the view under the same key.
     */
    void setLeaderPageCache(IFormView view, String key);

    Object[] getLeaderPageCache(IFormView view, String key);

    Map<Long, List<Map<String, Object>>> getListSuperiorByOrg(List<Long> orgIds);

    /**
     * 通过变动操作获取当前模板下各model的控制字段
     *
     * @param actionIds 变动操作id集合
     * @return map key：变动操作id  value：各实体对应的控制字段集合
     */
    Map<Long, Map<String, DynamicObjectCollection>> getChgRuleByActionIds(List<Long> actionIds);

    /**
     * Returns two maps in a Tuple, both keyed by change-action id: the first maps each string key
     * to a list of Long ids, the second maps each string key to a string.
     */
    Tuple<Map<Long, Map<String, List<Long>>>, Map<Long, Map<String, String>>> getChgRuleInfo(List<Long> actionIds);
}

