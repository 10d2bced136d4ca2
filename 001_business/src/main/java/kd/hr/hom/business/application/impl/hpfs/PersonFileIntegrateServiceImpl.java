/*
 * Turns onboarding bills into person-change sync requests, applies the sync results back to those
 * bills, and serves form and rule lookups that go through remote HR services. On the outbound
 * path, each bill gets a PerChgBizInfo. Its data row maps entity names to record ids, gathered per
 * candidate from a fixed set of sub-entities and their attachments, then passed through an
 * extension plugin. These infos are wrapped in PerChgParam objects and serialized to JSON strings.
 * On the inbound path, results are matched to bills by bill id; the bills are updated and saved,
 * and then logs, staff and payment messages, and dark-position enable/disable calls follow in that
 * order. The remaining methods fetch leaders, responsible persons and change-rule control fields,
 * and reshape the returned maps for callers.
 */
package kd.hr.hom.business.application.impl.hpfs;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hpfs.IPersonFileIntegrateService;
import kd.hr.hom.business.application.impl.hpfs.helper.DirectLeaderHelper;
import kd.hr.hom.business.application.onbrd.IOnbrdConfirmAppService;
import kd.hr.hom.business.application.staff.IStaffUseService;
import kd.hr.hom.business.domain.service.handler.HPFSTemplatePropertyHandler;
import kd.hr.hom.business.domain.service.impl.hcf.HcfDataDomainService;
import kd.hr.hom.business.domain.service.integrate.IIntegrateService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.constant.HpfsChgConstants;
import kd.hr.hom.common.entity.SyncPersonEntity;
import kd.hr.hom.common.enums.IntegrateEnum;
import kd.hr.hom.common.enums.PositionTypeEnum;
import kd.hr.hom.common.enums.SynchStatusEnum;
import kd.sdk.hr.hom.business.onbrd.IPerChgBizParam;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizResult;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgParam;

/**
 * Holds no per-call state apart from the logger; each public method reads or writes only its
 * arguments, the platform services it calls and the bills it loads.
 */
public class PersonFileIntegrateServiceImpl implements IPersonFileIntegrateService {

    /**
     * Instance logger, so each instance of this service creates its own.
     */
    private final Log LOGGER = LogFactory.getLog(PersonFileIntegrateServiceImpl.class);

    /**
     * Candidate sub-entities whose record ids are gathered for every bill's data row. There is one
     * batch query per entity, run in this order, and the list size is used as the expected
     * capacity of each data row.
     */
    private static final ImmutableList<String> hcfEntityNameList = ImmutableList.of("hcf_canaddress", "hcf_canbaseinfo",
        "hcf_canotherinfo", "hcf_cancontact", "hcf_cancontactinfo", "hcf_cancre", "hcf_caneduexp",
        "hcf_educertificate", "hcf_canfamily", "hcf_canlgability", "hcf_canprework", "hcf_rsmpatinv",
        "hcf_canbankcard");

    /**
     * Subset of the sub-entities whose records can own attachments. For these, bos_attachment rows
     * whose finterid is one of the record ids and whose fbilltype is the entity name are merged
     * under the bos_attachment key.
     */
    private static final ImmutableSet<String> attachmentEntityNameSet =
        ImmutableSet.of("hcf_cancre", "hcf_canprework", "hcf_canlgability", "hcf_rsmpatinv", "hcf_educertificate");

    private static final ImmutableList<String> BOID2VID_FIELD_LIST = ImmutableList.of("ajob", "jobseq", "jobfamily",
        "jobclass", "joblevelscm", "jobgradescm", "acompany", "aadminorg", "aposition", "stdposition");

    /**
     * Packs every bill into one PerChgParam under "billdata" with operatetype 1020. If
     * serialization throws IOException, the error is logged and null is returned, so callers must
     * handle null.
     */
    @Override
    public String getParamByOnbrdBills(Long userId, List<DynamicObject> onbrdBillInfoList, String personQueue,
        String resultCallBackQueue) {
        JSONObject paramJsonObject = new JSONObject();
        PerChgParam perChgParam = getPerChgParamByOnbrdBills(userId, onbrdBillInfoList, personQueue, resultCallBackQueue);
        paramJsonObject.put("billdata", perChgParam);
        paramJsonObject.put("operatetype", 1020);
        try {
            return HRJSONUtils.toString(paramJsonObject);
        } catch (IOException fe) {
            LOGGER.error(fe);
        }
        return null;
    }

    /**
     * OneByOne
     *
     * @param userId
     * @param onbrdBillInfoList
     * @return
     */
    @Override
    public List<String> getParamsByOnbrdBills(Long userId, List<DynamicObject> onbrdBillInfoList, String personQueue,
        String resultCallBackQueue) {
        // Builds one JSON string per bill, each with a single-element bizInfoList. A bill whose
        // serialization fails is logged and skipped, so the list can be shorter than the input.
        List<String> params = new ArrayList<>(onbrdBillInfoList.size());
        // Built in one batch so each sub-entity is queried once for all candidates rather than
        // once per bill.
        Map<Long, PerChgBizInfo> perChgBizInfoMap = getPerChgBizInfoByOnbrdBillInfos(onbrdBillInfoList);
        for (DynamicObject onbrdBillInfo : onbrdBillInfoList) {
            try {
                PerChgParam perChgParam = new PerChgParam();
                List<PerChgBizInfo> bizInfoList = new ArrayList<>(onbrdBillInfoList.size());
                // The lookup is by bill id. If the input repeats a bill, the string is repeated
                // with the same info, because the map kept only the last one built for that id.
                bizInfoList.add(perChgBizInfoMap.get(onbrdBillInfo.getLong("id")));
                perChgParam.setUserId(userId);
                perChgParam.setAppId("hom");
                perChgParam.setPersonQueue(personQueue);
                perChgParam.setResultCallBackQueue(resultCallBackQueue);
                perChgParam.setBizInfoList(bizInfoList);
                JSONObject paramJsonObject = new JSONObject();
                paramJsonObject.put("billdata", perChgParam);
                paramJsonObject.put("operatetype", 1020);
                params.add(HRJSONUtils.toString(paramJsonObject));
            } catch (IOException iOException) {
                LOGGER.error(iOException);
                LOGGER.error("getParamsByOnbrdBills iOException");
            }
        }
        return params;
    }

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
    @Override
    public List<String> getParamsByOnbrdBills(Long userId, List<DynamicObject> onbrdBillInfoList, String personQueue,
        String resultCallBackQueue, Long defaultChgActionConfigId) {
        // Works like the other overload, but the infos come from the variant that also fills the
        // old employee and person ids and lets defaultChgActionConfigId override each bill's own
        // change action.
        List<String> params = new ArrayList<>(onbrdBillInfoList.size());
        Map<Long, PerChgBizInfo> perChgBizInfoMap =
            getPerChgBizInfoByOnbrdBillInfos(onbrdBillInfoList, defaultChgActionConfigId);
        for (DynamicObject onbrdBillInfo : onbrdBillInfoList) {
            try {
                PerChgParam perChgParam = new PerChgParam();
                List<PerChgBizInfo> bizInfoList = new ArrayList<>(onbrdBillInfoList.size());
                bizInfoList.add(perChgBizInfoMap.get(onbrdBillInfo.getLong("id")));
                perChgParam.setUserId(userId);
                perChgParam.setAppId("hom");
                perChgParam.setPersonQueue(personQueue);
                perChgParam.setResultCallBackQueue(resultCallBackQueue);
                perChgParam.setBizInfoList(bizInfoList);
                JSONObject paramJsonObject = new JSONObject();
                paramJsonObject.put("billdata", perChgParam);
                paramJsonObject.put("operatetype", 1020);
                params.add(HRJSONUtils.toString(paramJsonObject));
            } catch (IOException iOException) {
                LOGGER.error(iOException);
                LOGGER.error("getParamsByOnbrdBills iOException");
            }
        }
        return params;
    }

    /**
     * 同步结果更新入职通知单
     *
     * @param perChgBizResultList
     */
    @Override
    public void updateMessageRecordToDB(List<PerChgBizResult> perChgBizResultList) {
        // A null or empty list returns at once, with no query or save.
        if (CollectionUtils.isEmpty(perChgBizResultList)) {
            return;
        }
        // Keyed by bill id; when two results carry the same bill id, the later one in the list
        // wins.
        Map<Long, PerChgBizResult> resultMap = perChgBizResultList.stream()
            .collect(Collectors.toMap(PerChgBizResult::getBillId, perChgBizResult1 -> perChgBizResult1, (old, newe) -> newe));
        // Loads only bills whose ids appear in the results; results for ids with no stored bill
        // get no bill update or log entry.
        DynamicObject[] onbrdBillArray = getOnbrdInfo(resultMap);
        IOnbrdBillDomainService onbrdBillDomainService = IOnbrdBillDomainService.getInstance();
        IOnbrdConfirmAppService onbrdConfirmAppService = IOnbrdConfirmAppService.getInstance();
        if (!Objects.isNull(onbrdBillArray)) {
            List<Map<String, Object>> posDisableList = new ArrayList<>();
            List<Map<String, Object>> posEnableList = new ArrayList<>();
            Map<Long, SyncPersonEntity> logMaps = new HashMap<>(onbrdBillArray.length);
            for (DynamicObject onbrdBill : onbrdBillArray) {
                Long onbrdBillId = onbrdBill.getLong("id");
                //根据当前入职通知单id从缓存的同步中心结果结合中获取对应结果集合
                PerChgBizResult perChgBizResult = resultMap.get(onbrdBillId);
                // Failure path: marks the bill as sync-failed, logs CONSUME_FAIL with the full
                // result as JSON, and queues the bill's dark position for disabling.
                if (!perChgBizResult.getSuccess()) {
                    onbrdBill.set("synchstatus", SynchStatusEnum.SYNCH_FAIL.getValue());
                    logMaps.put(onbrdBillId, new SyncPersonEntity(onbrdBillId, IntegrateEnum.CONSUME_FAIL.getValue(),
                        JSONObject.toJSONString(perChgBizResult)));
                    setPositionList(posDisableList, onbrdBill);
                } else {
                    // Success path: marks the bill as synced, logs CONSUME_SUCCES, queues the dark
                    // position for enabling, and hands the bill to changeBoidToVid before it is
                    // saved.
                    onbrdBill.set("synchstatus", SynchStatusEnum.SYNCH_SUCCESS.getValue());
                    logMaps.put(onbrdBillId, new SyncPersonEntity(onbrdBillId, IntegrateEnum.CONSUME_SUCCES.getValue(),
                        JSONObject.toJSONString(perChgBizResult)));
                    setPositionList(posEnableList, onbrdBill);
                    onbrdConfirmAppService.changeBoidToVid(onbrdBill);
                }
                // Written on both paths, so a failed result also overwrites affrecord with
                // whatever record id it carries.
                onbrdBill.set("affrecord", perChgBizResult.getRecordId());
            }
            // 调用员工消息方法发送入职确认消息
            LOGGER.info("Start sending msg for staff");
            // Receives the whole incoming result list, including results whose bill was not found
            // above.
            IStaffUseService.getInstance().sendMsgForOnbrdConfirm(perChgBizResultList);
            LOGGER.info("End sending msg for staff");
            // 更新入职通知单
            onbrdBillDomainService.saveOnbrdBillInfos(onbrdBillArray);
            //写入日志
            IIntegrateService.getInstance().saveOrUpdIntegraLog(logMaps, IntegrateEnum.INTEGRATE_SPOT_PERSON.getValue());
            // 发送消息给薪酬
            LOGGER.info("Start sending onbrdInfo to Payment");
            // A payment message goes only to bills whose change action is not flagged
            // isnewchgaction and whose result succeeded. sendMsgForPayment reloads each bill by id
            // and applies its own action-id filter.
            for (DynamicObject bill : onbrdBillArray) {
                if (!bill.getBoolean("affaction.isnewchgaction")) {
                    PerChgBizResult perChgBizResult = resultMap.get(bill.getLong("id"));
                    if (perChgBizResult.getSuccess()) {
                        sendMsgForPayment(perChgBizResult);
                    }
                }
            }
            // Disabling runs before enabling, and each is a single remote call carrying all queued
            // positions; an empty list skips the call.
            LOGGER.info("===Start createPosition===");
            // 保存结果为失败，禁用暗编
            enDisEnablePosition(posDisableList, "disableDarkPosition");
            // 保存结果为成功，启用暗编
            enDisEnablePosition(posEnableList, "enableDarkPosition");
            LOGGER.info("===End createPosition===");
        }
    }

    @Override
    public void updateMessageRecord(List<PerChgBizResult> perChgBizResultList) {
        // Only records the consume outcome in the integration log under
        // INTEGRATE_SPOT_NUMBER_REPLACE. The bills are loaded just to take their ids, and no bill
        // field is changed or saved.
        if (CollectionUtils.isEmpty(perChgBizResultList)) {
            return;
        }
        Map<Long, PerChgBizResult> resultMap = perChgBizResultList.stream()
            .collect(Collectors.toMap(PerChgBizResult::getBillId, perChgBizResult1 -> perChgBizResult1, (old, newe) -> newe));
        DynamicObject[] onbrdBillArray = getOnbrdInfo(resultMap);
        if (!Objects.isNull(onbrdBillArray)) {
            Map<Long, SyncPersonEntity> logMaps = new HashMap<>(onbrdBillArray.length);
            for (DynamicObject onbrdBill : onbrdBillArray) {
                Long onbrdBillId = onbrdBill.getLong("id");
                //根据当前入职通知单id从缓存的同步中心结果结合中获取对应结果集合
                PerChgBizResult perChgBizResult = resultMap.get(onbrdBillId);
                if (!perChgBizResult.getSuccess()) {
                    logMaps.put(onbrdBillId, new SyncPersonEntity(onbrdBillId, IntegrateEnum.CONSUME_FAIL.getValue(),
                        JSONObject.toJSONString(perChgBizResult)));
                } else {
                    logMaps.put(onbrdBillId, new SyncPersonEntity(onbrdBillId, IntegrateEnum.CONSUME_SUCCES.getValue(),
                        JSONObject.toJSONString(perChgBizResult)));
                }
            }
            //写入日志
            IIntegrateService.getInstance().saveOrUpdIntegraLog(logMaps, IntegrateEnum.INTEGRATE_SPOT_NUMBER_REPLACE.getValue());
        }
    }

    /**
     * Loads the bills named by the result keys with a fixed property list. That list must cover
     * every field the callers read or set on these bills, such as synchstatus, affrecord,
     * apositiontype, stdposition, darkposition and affaction.
     */
    private DynamicObject[] getOnbrdInfo(Map<Long, PerChgBizResult> resultMap) {
        IOnbrdBillDomainService onbrdBillDomainService = IOnbrdBillDomainService.getInstance();
        // 通过同步中心的结果集对应的入职通知单id去找到对应的入职通知单
        QFilter filter = new QFilter("id", "in", resultMap.keySet());
        String selectProperties = new StringBuilder("aadminorg").append(",").append("affrecord").append(",").append("affaction").append(",").append("apositiontype").append(",").append("enrollstatus").append(",").append("synchstatus").append(",").append("darkposition").append(",").append("ajob").append(",").append("jobseq").append(",").append("jobfamily").append(",").append("jobclass").append(",").append("joblevelscm").append(",").append("jobgradescm").append(",").append("acompany").append(",").append("aposition").append(",").append("effectdate").append(",").append("billno").append(",").append("stdposition").toString();
        return onbrdBillDomainService.findOnbrdBills(selectProperties, new QFilter[]{filter});
    }

    /**
     * 创建列表
     *
     * @param posList
     * @param onbrdBill
     */
    private void setPositionList(List<Map<String, Object>> posList, DynamicObject onbrdBill) {
        // Adds a {standardposition, position} pair only when the bill's position type equals the
        // standard-position enum value and both stdposition and darkposition are set. Other bills
        // add nothing, so they cause no enable or disable call.
        Map<String, Object> posMap = new HashMap<>(2);
        if (PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue().equals(onbrdBill.getString("apositiontype")) && (onbrdBill.get("stdposition") != null) && (onbrdBill.get("darkposition") != null)) {
            posMap.put("standardposition", onbrdBill.getDynamicObject("stdposition").getLong("id"));
            posMap.put("position", onbrdBill.getDynamicObject("darkposition").getLong("id"));
            posList.add(posMap);
        }
    }

    /**
     * 启用禁用暗编
     */
    private void enDisEnablePosition(List<Map<String, Object>> posList, String methodCode) {
        // Calls the named hbpm IStandardPositionService method, either disableDarkPosition or
        // enableDarkPosition, with the whole list as a single argument. The returned map is only
        // logged.
        if (!CollectionUtils.isEmpty(posList)) {
            LOGGER.info("===createPosition posList:{}==", posList.toString());
            Map<String, Object> resMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService(
                "hbpm", "IStandardPositionService", methodCode, new Object[]{posList});
            LOGGER.info("===createPosition resMap:{}===", resMap.toString());
        }
    }

    /**
     * Puts all bills into one PerChgParam with app id "hom". bizInfoList follows the HashMap's
     * value order, not the input order.
     */
    public PerChgParam getPerChgParamByOnbrdBills(Long userId, List<DynamicObject> onbrdBillInfoList, String personQueue,
        String resultCallBackQueue) {
        PerChgParam perChgParam = new PerChgParam();
        List<PerChgBizInfo> bizInfoList = new ArrayList<>(onbrdBillInfoList.size());
        Map<Long, PerChgBizInfo> perChgBizInfoMap = getPerChgBizInfoByOnbrdBillInfos(onbrdBillInfoList);
        bizInfoList.addAll(perChgBizInfoMap.values());
        perChgParam.setUserId(userId);
        perChgParam.setAppId("hom");
        perChgParam.setPersonQueue(personQueue);
        perChgParam.setResultCallBackQueue(resultCallBackQueue);
        perChgParam.setBizInfoList(bizInfoList);
        return perChgParam;
    }

    /**
     * For each bill, fills bill id, number, effective date and the fixed source
     * "hom_onbrdbillbase", takes the action id from the bill's affaction, and assembles the data
     * row from the candidate's pre-fetched record ids.
     */
    private Map<Long, PerChgBizInfo> getPerChgBizInfoByOnbrdBillInfos(List<DynamicObject> onbrdBillInfoList) {
        Map<Long, PerChgBizInfo> perChgBizInfoMap = Maps.newHashMapWithExpectedSize(onbrdBillInfoList.size());
        // Maps bill id to candidate id; a repeated bill id keeps its last candidate.
        Map<Long, Long> onbrdCandiateIdMap = onbrdBillInfoList.stream().collect(Collectors.toMap(onbrdBillInfo -> onbrdBillInfo.getLong("id"), onbrdBillInfo -> onbrdBillInfo.getLong("candidate.id"), (old, newe) -> newe));
        // Queries each sub-entity once for all candidate ids, including those of bills without a
        // candidate.
        Map<Long, Map<String, List<Long>>> allHcfRecordIdsMap = this.getAllHcfRecordIdByCandidateId(onbrdCandiateIdMap.values());
        //根据入职通知单查询到的候选人获取多行分录中的记录id
        for (DynamicObject onbrdBillInfo : onbrdBillInfoList) {
            Long billId = onbrdBillInfo.getLong("id");
            PerChgBizInfo perChgBizInfo = new PerChgBizInfo();
            perChgBizInfo.setBillId(billId);
            perChgBizInfo.setBillNo(onbrdBillInfo.getString("billno"));
            perChgBizInfo.setBsed(onbrdBillInfo.getDate("effectdate"));
            perChgBizInfo.setBillSource("hom_onbrdbillbase");
            Long chgActionConfigId = onbrdBillInfo.getLong("affaction.id");
            LOGGER.info(billId.toString() + " chgActionConfigId:" + chgActionConfigId);
            perChgBizInfo.setActionId(chgActionConfigId);
            Long candidateId = onbrdCandiateIdMap.get(billId);
            // Bills without a candidate (null or 0) start from an empty row. Otherwise the
            // candidate's map is copied, so adding this bill's own id does not leak into another
            // bill of the same candidate; the copy is shallow and the id lists are shared.
            Map<String, List<Long>> dataRow = Maps.newHashMapWithExpectedSize(hcfEntityNameList.size());
            if (candidateId != null && candidateId != 0) {
                dataRow = new HashMap<>(allHcfRecordIdsMap.get(candidateId));
            }
            // 入职通知单固定获取
            List<Long> onbrdBillIdList = new ArrayList<>(1);
            onbrdBillIdList.add(billId);
            // Every row carries the bill's own id under hom_onbrdbillbase, whatever the candidate
            // lookup returned.
            dataRow.put("hom_onbrdbillbase", onbrdBillIdList);
            // 获取员工相关填充字段参数插件
            HRPluginProxy<IPerChgBizParam> hrPluginProxy =
                HRPlugInProxyFactory.create(null, IPerChgBizParam.class, IPerChgBizParam.class.getName(), null);
            Map<String, List<Long>> finalDataRow = dataRow;
            hrPluginProxy.callReplace(iPerChgBizParam -> {
                iPerChgBizParam.setPerChgBizParam(onbrdBillInfo, finalDataRow);
                return null;
            });
            // Set after the plugin call, so the bill's info includes any entries the extension
            // added.
            perChgBizInfo.setDataRow(finalDataRow);
            perChgBizInfoMap.put(billId, perChgBizInfo);
        }
        return perChgBizInfoMap;
    }

    /**
     * Same assembly as the one-argument variant, plus the old employee id from personfield and the
     * old person id from personfield.person, which is 0 when personfield is empty.
     */
    private Map<Long, PerChgBizInfo> getPerChgBizInfoByOnbrdBillInfos(List<DynamicObject> onbrdBillInfoList, Long defaultChgActionConfigId) {
        Map<Long, PerChgBizInfo> perChgBizInfoMap = Maps.newHashMapWithExpectedSize(onbrdBillInfoList.size());
        Map<Long, Long> onbrdCandiateIdMap = onbrdBillInfoList.stream().collect(Collectors.toMap(onbrdBillInfo -> onbrdBillInfo.getLong("id"),
            onbrdBillInfo -> onbrdBillInfo.getLong("candidate.id"), (old, newe) -> newe));
        Map<Long, Map<String, List<Long>>> allHcfRecordIdsMap = this.getAllHcfRecordIdByCandidateId(onbrdCandiateIdMap.values());
        //根据入职通知单查询到的候选人获取多行分录中的记录id

        for (DynamicObject onbrdBillInfo : onbrdBillInfoList) {
            Long billId = onbrdBillInfo.getLong("id");
            PerChgBizInfo perChgBizInfo = new PerChgBizInfo();
            perChgBizInfo.setBillId(billId);
            perChgBizInfo.setBillNo(onbrdBillInfo.getString("billno"));
            perChgBizInfo.setBsed(onbrdBillInfo.getDate("effectdate"));
            perChgBizInfo.setBillSource("hom_onbrdbillbase");
            perChgBizInfo.setOldEmployeeId(onbrdBillInfo.getLong("personfield.id"));
            long personId = (onbrdBillInfo.getDynamicObject("personfield") == null) ? 0 :
                onbrdBillInfo.getDynamicObject("personfield").getLong("person.id");
            perChgBizInfo.setOldPersonId(personId);
            Long chgActionConfigId = onbrdBillInfo.getLong("affaction.id");
            LOGGER.info(billId.toString() + " chgActionConfigId:" + chgActionConfigId);
            // 传入了默认变动操作id时优先使用
            perChgBizInfo.setActionId((defaultChgActionConfigId != null) ? defaultChgActionConfigId : chgActionConfigId);
            Long candidateId = onbrdCandiateIdMap.get(billId);
            Map<String, List<Long>> dataRow = Maps.newHashMapWithExpectedSize(hcfEntityNameList.size());
            if (candidateId != null && candidateId != 0) {
                dataRow = new HashMap<>(allHcfRecordIdsMap.get(candidateId));
            }
            // 入职通知单固定获取
            List<Long> onbrdBillIdList = new ArrayList<>(1);
            onbrdBillIdList.add(billId);
            dataRow.put("hom_onbrdbillbase", onbrdBillIdList);
            // 获取员工相关填充字段参数插件
            HRPluginProxy<IPerChgBizParam> hrPluginProxy =
                HRPlugInProxyFactory.create(null, IPerChgBizParam.class, IPerChgBizParam.class.getName(), null);
            Map<String, List<Long>> finalDataRow = dataRow;
            hrPluginProxy.callReplace(iPerChgBizParam -> {
                iPerChgBizParam.setPerChgBizParam(onbrdBillInfo, finalDataRow);
                return null;
            });
            perChgBizInfo.setDataRow(finalDataRow);
            perChgBizInfoMap.put(billId, perChgBizInfo);
        }
        return perChgBizInfoMap;
    }

    /**
     * 获取所有HR的数据行子实体
     *
     * @param candidateIds
     * @return
     */
    private Map<Long, Map<String, List<Long>>> getAllHcfRecordIdByCandidateId(Collection<Long> candidateIds) {
        // Returns, per candidate, a map from each sub-entity name to its record ids, plus a
        // bos_attachment list. Queries: one per sub-entity, and one attachment query per
        // attachment-bearing entity per candidate that has records there.
        Map<Long, Map<String, List<Long>>> dataRowMap = Maps.newHashMapWithExpectedSize(candidateIds.size());
        for (String hcfEntityName : hcfEntityNameList) {
            Map<Long, List<Long>> hcfRecordIdsMap = getHcfRecordIdByCandidateId(hcfEntityName, candidateIds);
            for (Long candidateId : candidateIds) {
                Map<String, List<Long>> dataRow = dataRowMap.get(candidateId);
                // Also true for an existing empty map, which is then replaced. After the first
                // entity every candidate's map has an entry, so later entities extend the same
                // map.
                if (CollectionUtils.isEmpty(dataRow)) {
                    dataRow = new HashMap<>();
                }
                // Candidates with no records still get an empty list, so every sub-entity key is
                // present in every row.
                List<Long> hcfRecordIds = hcfRecordIdsMap.getOrDefault(candidateId, new ArrayList<>());
                dataRow.put(hcfEntityName, hcfRecordIds);
                dataRowMap.put(candidateId, dataRow);
                //获取附件实体
                if (!attachmentEntityNameSet.contains(hcfEntityName) || CollectionUtils.isEmpty(hcfRecordIds)) {
                    continue;
                }
                // finterid is matched as text, so the record ids are converted to strings before
                // the attachment query.
                Set<String> interIds = hcfRecordIds.stream().map(String::valueOf)
                    .collect(Collectors.toSet());
                List<Long> attachmentIdList = getAttachmentIds(hcfEntityName, interIds);
                if (CollectionUtils.isEmpty(attachmentIdList)) {
                    continue;
                }
                //合并所有的附件实体id
                List<Long> attachmentIdAllList = dataRow.getOrDefault("bos_attachment", new ArrayList<>());
                attachmentIdAllList.addAll(attachmentIdList);
                dataRow.put("bos_attachment", attachmentIdAllList);
            }
        }

        //没有附件时赋值空集合
        for (Map.Entry<Long, Map<String, List<Long>>> entry : dataRowMap.entrySet()) {
            Map<String, List<Long>> dataRow = entry.getValue();
            List<Long> attachmentIdAllList = dataRow.get("bos_attachment");
            if (CollectionUtils.isEmpty(attachmentIdAllList)) {
                attachmentIdAllList = new ArrayList<>();
                dataRow.put("bos_attachment", attachmentIdAllList);
            }
        }
        return dataRowMap;
    }

    /**
     * Turns candidate-to-rows into candidate-to-row-ids, keeping row order. A null or empty input
     * gives an empty map, and a candidate with an empty collection maps to an empty list.
     */
    private Map<Long, List<Long>> transferToIdMap(Map<Long, DynamicObjectCollection> hcfRecordMap) {
        Map<Long, List<Long>> hcfRecordIdsMap = Maps.newHashMapWithExpectedSize(hcfRecordMap.size());
        if (CollectionUtils.isEmpty(hcfRecordMap)) {
            return hcfRecordIdsMap;
        }
        for (Map.Entry<Long, DynamicObjectCollection> entry : hcfRecordMap.entrySet()) {
            DynamicObjectCollection collection = entry.getValue();
            if (CollectionUtils.isEmpty(collection)) {
                hcfRecordIdsMap.put(entry.getKey(), new ArrayList<>(2));
                continue;
            }
            List<Long> recordIdList = collection.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
            hcfRecordIdsMap.put(entry.getKey(), recordIdList);
        }
        return hcfRecordIdsMap;
    }

    /**
     * @param hcfEntityName
     * @param candidateIds
     * @return
     */
    private Map<Long, List<Long>> getHcfRecordIdByCandidateId(String hcfEntityName, Collection<Long> candidateIds) {
        // Selects only id and candidate, since only row ids are used and rows are grouped per
        // candidate by queryMultiRowEntity.
        HcfDataDomainService hcfDataDomainService = new HcfDataDomainService();
        Map<Long, DynamicObjectCollection> collectionMap = hcfDataDomainService.queryMultiRowEntity(candidateIds, hcfEntityName, "id,candidate");
        return transferToIdMap(collectionMap);
    }

    /**
     * Selects attachment ids whose finterid is one of the given record ids and whose fbilltype
     * equals the entity name; it returns an empty list when none match.
     */
    private List<Long> getAttachmentIds(String hcfEntityName, Collection<String> interIds) {
        HRBaseServiceHelper attachementServiceHelper = new HRBaseServiceHelper("bos_attachment");
        QFilter filter = new QFilter("finterid", "in", interIds).and(new QFilter("fbilltype", "=", hcfEntityName));
        DynamicObject[] attachementInfos = attachementServiceHelper.query("id", new QFilter[]{filter});
        if (HRArrayUtils.isEmpty(attachementInfos)) {
            return new ArrayList<>();
        }
        return Stream.of(attachementInfos).map(attachementInfo -> attachementInfo.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Publishes one payment action message for a successful bill. Any exception is logged and
     * swallowed, so one failing bill does not stop the caller's loop over the others.
     */
    private void sendMsgForPayment(PerChgBizResult perChgBizResult) {
        try {
            final String confirmEntry = "MP20220117000056";
            QFilter filter = new QFilter("id", "=", perChgBizResult.getBillId());
            String properties = new StringBuilder("candidate").append(',').append("name").append(',').append("affaction").append(',').append("viewtype").toString();
            // Reloads the bill from storage rather than using the caller's in-memory copy,
            // selecting only candidate, name, affaction and viewtype.
            DynamicObject onbrdBillInfo = IOnbrdBillDomainService.getInstance().findOnbrdBill(properties, new QFilter[]{filter});
            if (HRObjectUtils.isEmpty(onbrdBillInfo)) {
                LOGGER.info("====sendMsgForPayment cannot find onbrdbill:{}===", perChgBizResult.getBillId());
                return;
            }
            // 正式和实习变动操作的ID
            long affActionId = onbrdBillInfo.getLong("affaction.id");
            // Only the formal and intern change-action ids from HpfsChgConstants continue; any
            // other action id is logged and no message is sent.
            if (affActionId != HpfsChgConstants.CHANGE_ACTION_ID_FORMAL.longValue()
                && affActionId != HpfsChgConstants.CHANGE_ACTION_ID_INTERN.longValue()) {
                LOGGER.info("affActionId:{} not send message", affActionId);
                return;
            }
            // Message fields: the bill id as msgNumber, the fixed confirmEntry as msgPubNo, a
            // localized title with the person's name, the result's msgSynActionId as actionId, the
            // current user as sender and the current time.
            Map<String, Object> actionInfo = Maps.newHashMapWithExpectedSize(10);
            actionInfo.put("msgNumber", perChgBizResult.getBillId().toString());
            actionInfo.put("msgPubNo", confirmEntry);
            String title = String.format(ResManager.loadKDString("%s确认入职", "PersonFileIntegrateServiceImpl_0", "hr-hom-business"), onbrdBillInfo.getString("name"));
            actionInfo.put("msgTitle", (title.length() > 50) ? title.substring(0, 50) : title); // 控制在50个字以内
            actionInfo.put("msgDesc", ResManager.loadKDString("确认入职消息", "PersonFileIntegrateServiceImpl_1", "hr-hom-business"));
            actionInfo.put("actionId", perChgBizResult.getMsgSynActionId());
            actionInfo.put("msgTag", "");
            actionInfo.put("senderId", RequestContext.get().getCurrUserId());
            actionInfo.put("sendTime", new Date());
            Map<String, Object> paramsInfo = getParamsForPayment(perChgBizResult, onbrdBillInfo);
            LOGGER.info("paramsInfo:" + paramsInfo);
            // The payment parameters travel as a Base64 string produced by SerializationUtils.
            actionInfo.put("params", SerializationUtils.serializeToBase64(paramsInfo));
            HRProducerServiceHelper.publishAction(actionInfo);
        } catch (Exception exception) {
            LOGGER.error("fail to sendMsgForPayment:", exception);
        }
    }

    /**
     * Carries the action id, its change category id (0 when the action has no category), the
     * result's record id and the bill's viewtype. opTag, backoutEventRecord and
     * backoutEventRecordId are fixed to 0, false and 0.
     */
    private Map<String, Object> getParamsForPayment(PerChgBizResult perChgBizResult, DynamicObject onbrdBillInfo) {
        Map<String, Object> paramsInfo = new HashMap<>();
        paramsInfo.put("affactionId", onbrdBillInfo.getLong("affaction.id"));
        DynamicObject chgcategory = onbrdBillInfo.getDynamicObject("affaction.chgcategory");
        paramsInfo.put("chgcategoryId", chgcategory == null ? 0L : chgcategory.getLong("id"));
        paramsInfo.put("recordId", perChgBizResult.getRecordId());
        paramsInfo.put("viewtype", onbrdBillInfo.getString("viewtype"));
        paramsInfo.put("opTag", 0L);
        paramsInfo.put("backoutEventRecord", false);
        paramsInfo.put("backoutEventRecordId", 0L);
        return paramsInfo;
    }

    @Override
    public void getLeader(IFormView view) {
        try {
            // The leader value is cleared and the field disabled first. So when the position type
            // is empty, or the lookup throws, the leader stays empty and locked; exceptions are
            // only logged.
            LOGGER.info("===start getLeader impl===");
            view.getModel().setValue("leader", null);
            view.setEnable(Boolean.FALSE, new String[]{"leader"});
            String apositionType = view.getModel().getDataEntity().getString("apositiontype");
            if (HRStringUtils.isEmpty(apositionType)) {
                return;
            }
            setLeader(view);
        } catch (Exception exp) {
            LOGGER.error("===getLeader===", exp);
        }
    }

    private void setLeader(IFormView view) {
        // A newly generated hrpi_person id is paired with the form's data entity and passed to
        // buildParamMap. listSuperior returns its results keyed by that id, which is how this
        // entity's leaders are picked out.
        long dummyId = ORM.create().genLongId("hrpi_person");
        DynamicObject dataEntity = view.getModel().getDataEntity();
        Map<DynamicObject, Long> dynVsIdMap = Maps.newLinkedHashMapWithExpectedSize(1);
        dynVsIdMap.put(dataEntity, dummyId);
        List<Map<String, Object>> paramList = DirectLeaderHelper
            .buildParamMap(new DynamicObject[]{dataEntity}, dynVsIdMap);
        Map<Long, List<Map<String, Object>>> leaderByRuleMap =
            this.getLeaderByRuleFromHRPI(paramList);
        List<Map<String, Object>> leaderList = leaderByRuleMap
            .getOrDefault(dummyId, Lists.newArrayListWithExpectedSize(0));
        if (!CollectionUtils.isEmpty(leaderList)) {
            // Leader is set to the array of person.id values of every returned superior; with no
            // superiors the field is left as cleared.
            Object[] objs = leaderList.stream().map(map -> map.get("person.id")).toArray();
            LOGGER.info("===leaderList:{}===", objs);
            view.getModel().setValue("leader", objs);
        }
    }

    /**
     * 方法获取直接上级
     *
     * @param ids
     * @return
     */
    @Override
    public List<Map<String, Object>> getLeaderByRoleIdHrpi(List<Long> ids) {
        // Null or empty ids return an empty list without calling hrpi.
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>(1);
        }
        return (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrpi",
            "IHRPIWorkRoleService", "getSuperiorByRole", new Object[]{ids});
    }

    @Override
    public Map<Long, List<Map<String, Object>>> getLeaderByRuleFromHRPI(
        List<Map<String, Object>> paramList) {
        // Null or empty params return an empty map without calling hrpi. Otherwise hrpi
        // listSuperior returns superiors keyed by the ids that were built into each parameter map.
        if (CollectionUtils.isEmpty(paramList)) {
            return Maps.newHashMapWithExpectedSize(1);
        }
        return (Map<Long, List<Map<String, Object>>>) HRMServiceHelper
            .invokeHRMPService("hrpi", "IHRPIWorkRoleService", "listSuperior",
                new Object[]{paramList});
    }

    @Override
    public List<Map<String, Object>> getMainChargeInfoByOrg(DynamicObject[] dys) {
        // Collects the aadminorg id of each entity, skipping entities without one, and asks hrpi
        // for main-charge info as of the current time. The call is made even when no org ids were
        // collected.
        if (dys == null || dys.length == 0) {
            return new ArrayList<>(1);
        }
        List<Long> orgIds = new ArrayList<>(dys.length);
        for (DynamicObject dy : dys) {
            DynamicObject orgDy = dy.getDynamicObject("aadminorg");
            if (orgDy != null) {
                Long orgId = orgDy.getLong("id");
                orgIds.add(orgId);
            }
        }
        LOGGER.info("===start getResponsible ===");
        List<Map<String, Object>> orgList = (List<Map<String, Object>>) HRMServiceHelper
            .invokeHRMPService("hrpi", "IHRPIWorkRoleService",
                "getMainChargeInfoByOrg", new Object[]{orgIds, new Date()});
        LOGGER.info("===orgList:{}===", orgList);
        return orgList;
    }

    @Override
    public Map<Long, List<Map<String, Object>>> getListMainChargeInfoByOrg(DynamicObject[] dys) {

        // Groups the main-charge rows by their "adminorg" value. Keys are whatever type the remote
        // service returns, cast unchecked to the declared Long-keyed map.
        List<Map<String, Object>> mainChargeInfoByOrg = getMainChargeInfoByOrg(dys);
        if(CollectionUtils.isEmpty(mainChargeInfoByOrg)){
            return new HashMap<>(1);
        }
        return (Map) mainChargeInfoByOrg.stream().collect(Collectors.groupingBy(map -> map.get("adminorg")));
    }

    @Override
    public void getResponsible(IFormView view) {
        try {
            // Fills the responsible field from the form entity's admin org. Any failure shows a
            // localized error notification and is logged.
            DynamicObject dy = view.getModel().getDataEntity();
            if (dy == null) {
                return;
            }
            List<Map<String, Object>> orgList = getMainChargeInfoByOrg(new DynamicObject[]{dy});
            setResponsible(view, orgList);
        } catch (Exception exp) {
            view.showErrorNotification(
                ResManager.loadKDString("调用\"获取获取部门负责人\"接口失败", "PersonFileIntegrateServiceImpl_3",
                    "hr-hom-business", new Object[0]));
            LOGGER.error("===getResponsible error ===", exp);
        }
    }

    /**
     * @param view
     * @param orgList
     */
    private void setResponsible(IFormView view, List<Map<String, Object>> orgList) {
        // Responsible receives the "person" value of every row. When there are none, responsible
        // is cleared, and for the standard-position type the leader is cleared too.
        String apositionType = view.getModel().getDataEntity().getString("apositiontype");
        if (!CollectionUtils.isEmpty(orgList)) {
            LOGGER.info("===orgList:{}===", orgList);
            Object[] objs = orgList.stream().map(map -> map.get("person")).toArray();
            view.getModel().setValue("responsible", objs);
        } else {
            view.getModel().setValue("responsible", null);
            if (HRStringUtils.equals(apositionType, PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue())) {
                view.getModel().setValue("leader", null);
            }
        }
    }

    @Override
    public void setLeaderPageCache(IFormView view, String key) {
    }

    @Override
    public Object[] getLeaderPageCache(IFormView view, String key) {
        // Returns the cached list as an array, or null, not an empty array, when the key is
        // missing or its list is empty.
        HRPageCache pageCache = new HRPageCache(view);
        List<Long> list = pageCache.get(key, List.class);
        if (!CollectionUtils.isEmpty(list)) {
            return list.toArray();
        }
        return null;
    }

    @Override
    public Map<Long, List<Map<String, Object>>> getListSuperiorByOrg(List<Long> orgIds) {
        // Null or empty org ids return an empty map without calling hrpi.
        if (CollectionUtils.isEmpty(orgIds)) {
            return new HashMap<>(1);
        }
        return (Map<Long, List<Map<String, Object>>>) HRMServiceHelper
            .invokeHRMPService("hrpi", "IHRPIWorkRoleService", "listSuperiorByOrg", new Object[]{orgIds});
    }

    /**
     * 通过变动操作获取当前模板下各model的控制字段
     *
     * @param actionIds 变动操作id集合
     * @return map key：变动操作id  value：各实体对应的控制字段集合
     */
    @Override
    public Map<Long, Map<String, DynamicObjectCollection>> getChgRuleByActionIds(List<Long> actionIds) {
        // Picks the hpfs service from the isNewChgAction flag for "hom_onbrd_hpfs_new". The new
        // service's data is already per action and entity; the old one returns a list per action,
        // of which index 1 is used. Any exception is logged and rethrown as KDBizException with
        // the same message.
        LOGGER.info("getChgRuleByActionIds_actionIds:{}", actionIds == null ? "null" : actionIds.toString());
        try {
            boolean businessValue = HPFSTemplatePropertyHandler.isNewChgAction("hom_onbrd_hpfs_new");
            Map<String, Object> res;
            if (businessValue) {
                res = (Map<String, Object>) HRMServiceHelper.invokeHRService("hpfs", "IHPFSNewChgService",
                    "getNewChgRuleByActionIds", new Object[]{actionIds});
            } else {
                res = (Map<String, Object>) HRMServiceHelper.invokeHRService("hpfs", "IHPFSPersonChgService",
                    "getChgRuleByActionIds", new Object[]{actionIds});
            }
            if (res == null) {
                LOGGER.info("getChgRuleByActionIds_res:null");
                return new HashMap<>(0);
            }
            LOGGER.info("getChgRuleByActionIds_res:{}", res.toString());
            // An errorMsg is only logged; processing continues with whatever data is present.
            if (res == null || res.get("errorMsg") != null) {
                LOGGER.info("getChgRuleByActionIds_error:{}", res.get("errorMsg").toString());
            }
            // Missing or empty data returns an empty map, so callers never get null from here.
            if (res.get("data") == null || ((Map<String, DynamicObjectCollection>) res.get("data")).isEmpty()) {
                return new HashMap<>(0);
            }
            if (businessValue) {
                return (Map<Long, Map<String, DynamicObjectCollection>>) res.get("data");
            } else {
                Map<Long, List<Map<String, DynamicObjectCollection>>> data = (Map<Long, List<Map<String, DynamicObjectCollection>>>) res.get("data");
                Map<Long, Map<String, DynamicObjectCollection>> reMap = new HashMap<>(data.size());
                data.forEach((key, value) -> {
                    // For example, action 7 with [a, b] maps to b, while action 8 with only [a] is
                    // dropped.
                    if (value != null && value.size() >= 2) {
                        reMap.put(key, value.get(1));
                    }
                });
                return reMap;
            }
        } catch (Exception exception) {
            LOGGER.error("getChgRuleByActionIds_res_error:", exception);
            throw new KDBizException(exception.getMessage());
        }
    }

    @Override
    public Tuple<Map<Long, Map<String, List<Long>>>, Map<Long, Map<String, String>>> getChgRuleInfo(List<Long> actionIds) {
        // First map: action id to entity key to allowed field ids. Second map: action id to entity
        // key to comma-joined field names. Both are empty when no rule comes back.
        Map<Long, Map<String, DynamicObjectCollection>> chgRuleByActionIds = getChgRuleByActionIds(actionIds);
        if (chgRuleByActionIds == null || chgRuleByActionIds.isEmpty()) {
            return new Tuple(new HashMap<>(0), new HashMap<>(0));
        }
        Map<Long, Map<String, List<Long>>> chgMap = new HashMap<>(actionIds.size());
        Map<Long, Map<String, String>> tipsMap = new HashMap<>();
        setChgRuleMapInfo(chgRuleByActionIds, chgMap, tipsMap);

        return new Tuple(chgMap, tipsMap);
    }

    /**
     * 转换业务逻辑所需数据结构
     *
     * @param chgRuleByActionIds
     * @param chgMap
     * @param tipsMap
     */
    private void setChgRuleMapInfo(Map<Long, Map<String, DynamicObjectCollection>> chgRuleByActionIds,
                                   Map<Long, Map<String, List<Long>>> chgMap, Map<Long, Map<String, String>> tipsMap) {
        // Every action in the rules gets an entry in both maps, even when its inner maps end up
        // empty.
        if (chgRuleByActionIds == null) {
            return;
        }
        chgRuleByActionIds.forEach((key, value) -> {
            Map<String, List<Long>> chg = new HashMap<>();
            Map<String, String> tips = new HashMap<>();
            this.setMapInfo(value, chg, tips);
            chgMap.put(key, chg);
            tipsMap.put(key, tips);
        });
    }

    /**
     * 收集各实体控制字段的id及名称
     *
     * @param dyMap key :hrpi_xx-xxxx value:controlitem DynamicObjectCollection
     * @param chg   map key:hrpi_xx-xxxx value:具体可用id
     * @param tips  map key:hrpi_xx-xxxx value:提示内容
     */
    private void setMapInfo(Map<String, DynamicObjectCollection> dyMap, Map<String, List<Long>> chg, Map<String, String> tips) {
        if (dyMap == null || dyMap.isEmpty()) {
            return;
        }
        // Entity keys whose collection is empty, or has no Long ids, appear in neither map. The
        // trailing comma is removed, so rows (1L, "A") and (2L, "B") give ids [1, 2] and the tip
        // "A,B".
        dyMap.forEach((key, value) -> {
            if (CollectionUtils.isEmpty(value)) {
                return;
            }
            List<Long> longs = new ArrayList<>(value.size());
            StringBuilder stringBuilder = new StringBuilder();
            this.setInfoFromCollection(value, longs, stringBuilder);
            if (stringBuilder.length() > 0) {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                chg.put(key, longs);
                tips.put(key, stringBuilder.toString());
            }
        });
    }

    /**
     * 收集id为Long的控制字段的id，并以逗号拼接其名称
     */
    private void setInfoFromCollection(DynamicObjectCollection value, List<Long> longs, StringBuilder stringBuilder) {
        if (CollectionUtils.isEmpty(value)) {
            return;
        }
        value.stream().forEach(dy -> {
            // Rows whose id is not a Long add neither an id nor a name, which keeps the id list
            // and the name text in step.
            if (!(dy.get("id") instanceof Long)) {
                return;
            }
            longs.add(dy.getLong("id"));
            stringBuilder.append(dy.getString("name")).append(',');
        });
    }

}
