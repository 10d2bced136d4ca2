/*
 * Turns onboarding bill records into parameters for a remote staffing service and into published
 * messages, and decides whether a saved bill has changed in any staffing dimension. The dimension
 * rows from queryStaffDynamicdimension drive most paths: their mapfield names join the field list
 * used to load bills and the set of fields compared for changes, and they fill an "other" map
 * keyed by staffdimension on the query, use, activity and confirm parameters. Queries go through
 * queryStaffUseInfos to the haos IHAOSStaffService, and validateStaffUse builds on the reply to
 * collect rejection reasons per bill. getStaffUseParamsForTCC and getStaffUseParamTCCBeforeOnbrd
 * build use entries, pairing a before-change entry with an after-change entry for updates. The
 * three sendMsg methods reload bills by id and publish one action per activity number, successful
 * result or bill, logging rather than rethrowing any exception.
 */
package kd.hr.hom.business.application.impl.staff;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.exception.TCCTryException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.model.org.staff.StaffResponse;
import kd.hr.hbp.common.model.org.staff.StaffUseInParam;
import kd.hr.hbp.common.model.org.staff.StaffUseParam;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hbpm.IHrmpExternalService;
import kd.hr.hom.business.application.staff.IStaffUseService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.enums.PositionTypeEnum;
import kd.hr.hom.common.util.HOMObjectUtils;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizResult;

import org.apache.commons.lang3.time.DateUtils;

public class StaffUseServiceImpl implements IStaffUseService {

    private final Log LOGGER = LogFactory.getLog(StaffUseServiceImpl.class);


    /**
     * Only getStaffUseParamsForTCC compares against this value; any other op code, null included,
     * takes its change-detection branch there.
     */
    public static final String OPCODE_NEW = "NEW";
    /**
     * Query parameters get the update flag only when opCode equals this exact value; NEW or any
     * other code leaves the flag at its default.
     */
    public static final String OPCODE_UPDATE = "UPDATE";
    public static final String SELECT_PROPERTIES = "id,name,employeeno,billno,candidate,aadminorg,apositiontype,aposition,stdposition,ajob,ajoblevel,laborreltype,effectdate,viewtype,personfield";
    /**
     * Base fields read by every bill load in this class. personindexid is here because
     * getParamsForOnbrdConfirm falls back to it for the person id. getSelectProperties adds these
     * names into a fresh set, so this set is never modified.
     */
    private static final Set<String> SELECT_PROPERTIES_SET = Sets.newHashSet("id","name","employeeno","billno","candidate","aadminorg","apositiontype","aposition","stdposition","ajob","ajoblevel","laborreltype","effectdate","viewtype","personfield","personindexid");

    /**
     * Fixed fields that getDimensionSet always compares, whatever the dynamic dimension
     * configuration holds. They are copied into a new set each time rather than changed in place.
     */
    private static final Set<String> DIMENSION_FIELDS = ImmutableSet.of("aadminorg","aposition","ajob","ajoblevel","laborreltype","effectdate");


    /**
     * Wraps the single bill in an array and picks its result by candidate id. It returns null when
     * the service fails, returns empty data, or has no entry for that candidate.
     */
    @Override
    public StaffQueryOutParam queryStaffUseInfo(DynamicObject onbrdBill, String opCode) {
        Map<Long, StaffQueryOutParam> resultMap = this.queryStaffUseInfos(new DynamicObject[]{onbrdBill} , opCode);
        return resultMap.get(onbrdBill.getLong("candidate.id"));
    }

    /**
     * Sends one query per bill in a single remote call and re-keys the reply. Any exception from
     * the remote call becomes a generic localized KDBizException, so the cause reaches only the
     * caller's stack, not the message. A failed or empty response is logged and yields an empty
     * mutable map, so a missing key means "no answer".
     */
    @Override
    public Map<Long, StaffQueryOutParam> queryStaffUseInfos(DynamicObject[] onbrdBills, String opCode) {
        List<StaffQueryInParam> staffQueryInParams = getStaffUseInParamForQuery(onbrdBills, opCode);
        StaffResponse<Map<String, StaffQueryOutParam>> staffResponse;
        try {
            staffResponse = (StaffResponse<Map<String, StaffQueryOutParam>>) HRMServiceHelper.invokeHRMPService("haos", "IHAOSStaffService", "getStaffUseInfoDetail", new Object[]{staffQueryInParams});
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("调用编制服务异常，请稍后重试。","StaffUseServiceImpl_9", "hr-hom-business", new Object[0]));
        }
        if (staffResponse.isSuccess() && !CollectionUtils.isEmpty(staffResponse.getData())) {
            Map<String, StaffQueryOutParam> dataMap = staffResponse.getData();
            // Each response key loses its first character and the rest is parsed as the candidate
            // id; a key whose text after the first character is 1001 maps to 1001L. A non-numeric
            // remainder throws NumberFormatException. When two keys parse to the same id, the
            // later entry wins.
            return dataMap.entrySet().stream()
                    .collect(Collectors.toMap(entry -> Long.parseLong(entry.getKey().substring(1)), Map.Entry::getValue, (oldValue, newValue) -> newValue));
        }
        LOGGER.error("###StaffUseServiceImpl.queryStaffUseInfos, staffResponse:{}", HOMObjectUtils.toJSONString(staffResponse));
        return new HashMap<>();
    }

    /**
     * 查询编制时，组装入参
     * @param onbrdBills 入职单
     * @param opCode 操作标识
     * @return java.util.List<kd.hr.hbp.common.model.org.staff.StaffQueryInParam>
     */
    private List<StaffQueryInParam> getStaffUseInParamForQuery(DynamicObject[] onbrdBills, String opCode) {
        List<StaffQueryInParam> staffQueryInParams = new ArrayList<>(onbrdBills.length);
        // The dimension configuration is fetched once per call and shared by every bill in the
        // loop. It throws KDBizException on failure, and then no parameters are built at all.
        List<Map<String, String>> dimension = queryStaffDynamicdimension();
        // A null or empty configuration gives zero, which skips the "other" map entirely rather
        // than sending an empty one.
        int dimensionSize = dimension != null && !dimension.isEmpty() ? dimension.size() : 0;
        for (DynamicObject onbrdBill : onbrdBills) {
            StaffQueryInParam staffQueryInParam = new StaffQueryInParam();
            if (HRStringUtils.equals(OPCODE_UPDATE, opCode)) {
                staffQueryInParam.setUpdate(true);
            }
            staffQueryInParam.setCandidateId(onbrdBill.getLong("candidate.id"));
            staffQueryInParam.setOrgTeamId(onbrdBill.getLong("aadminorg.id"));
            String apositionType = onbrdBill.getString("apositiontype");
            // The position id is sent only for POSITIONTYPE_POSITION, and the job id for every
            // type except POSITIONTYPE_STDPOSITION, so a null type sends the job but not the
            // position. The job level is not part of the query parameters.
            if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_POSITION.getValue(), apositionType)) {
                staffQueryInParam.setDutyWorkRoleId(onbrdBill.getLong("aposition.id"));
            }
            if (!HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue(), apositionType)) {
                staffQueryInParam.setJobId(onbrdBill.getLong("ajob.id"));
            }
            staffQueryInParam.setLaborRelTypeId(onbrdBill.getLong("laborreltype.id"));
            Date effectDate = onbrdBill.getDate("effectdate");
            // A missing effective date falls back to the current time, so the service always
            // receives a date.
            staffQueryInParam.setEffDate(effectDate == null ? new Date() : effectDate);
            if(dimensionSize !=0) {
                Map<String, Object> other = Maps.newHashMapWithExpectedSize(dimension.size());
                // Each dimension row adds one entry: the key is its staffdimension and the value
                // is read from the bill through its mapfield path by getDimensionValue. Two rows
                // with the same staffdimension leave only the later value.
                dimension.stream().forEach(item -> other.put(item.get("staffdimension"), getDimensionValue(item.get("mapfield"), onbrdBill)));
                staffQueryInParam.setOther(other);
            }
            LOGGER.info("staffQueryInParam:{}", HOMObjectUtils.toJSONString(staffQueryInParam));
            staffQueryInParams.add(staffQueryInParam);
        }
        return staffQueryInParams;
    }

    /**
     * Resolves a mapfield path on a bill into a plain value for the staffing service. Only the
     * path's first segment is checked as a property of the bill; for example "aadminorg.id" is
     * checked only against "aadminorg". An empty path or an unknown first segment returns null.
     */
    private Object getDimensionValue(String mapField, DynamicObject onbrdBill) {
        LOGGER.info("StaffUseServiceImpl.getDimensionValue start mapField:{}", mapField);
        if (HRStringUtils.isEmpty(mapField) || !onbrdBill.containsProperty(mapField.split("\\.")[0])) {
            LOGGER.info("StaffUseServiceImpl.getDimensionValue invalid mapField:{}", mapField);
            return null;
        }
        Object value = null;
        try {
            value = onbrdBill.get(mapField);
        }catch (ORMDesignException exception) {
            LOGGER.error("StaffUseServiceImpl.getDimensionValue invalid mapField",exception);
        }

        LOGGER.info("StaffUseServiceImpl.getDimensionValue mapField:{},value:{}", mapField,value);
        if (value == null) {
            return null;
        }
        // A single base-data reference is reduced to its id, and a multi-select base-data
        // collection to the list of ids under fbasedataid. Any other value, such as a string, date
        // or number, is returned as read. judgeIfChangedWithDimension relies on collections coming
        // back as a list of ids.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).get("id");
        } else if (value instanceof MulBasedataDynamicObjectCollection) {
            return ((MulBasedataDynamicObjectCollection) value).stream()
                    .map(item -> item.getLong("fbasedataid.id"))
                    .collect(Collectors.toList());
        }
        return value;
    }

    /**
     * For NEW, every incoming bill yields one entry flagged neither before-change nor update. For
     * any other op code the stored copies are reloaded, and only bills whose dimensions differ
     * produce entries: the stored copy as the before-change entry and the incoming copy as the
     * after-change entry, both flagged as updates. Unchanged bills add nothing, so the list can be
     * empty.
     */
    @Override
    public StaffUseParam getStaffUseParamsForTCC(DynamicObject[] onbrdBills, String opCode) {
        // The capacity allows two entries per bill, the most that the update path can add.
        List<StaffUseInParam> allStaffUseInParams = new ArrayList<>(onbrdBills.length * 2);
        StaffUseParam staffUseParam = new StaffUseParam();
        if(HRStringUtils.equals(OPCODE_NEW,opCode)){
            allStaffUseInParams.addAll(this.buildStaffUseInParams(onbrdBills, false, false));
        }else{
            // Bills are reloaded by the incoming ids. getBillListChanged walks the reloaded
            // copies, so an incoming bill with no stored copy never reaches the changed list.
            List<Long> onbrdBillIds = Stream.of(onbrdBills).map(onbrdBill -> onbrdBill.getLong("id")).collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", onbrdBillIds);
            DynamicObject[] onbrdBillFromDBs = IOnbrdBillDomainService.getInstance().findOnbrdBills(getSelectProperties(), new QFilter[]{filter});
            // Each tuple holds the stored bill first and the incoming bill second. All stored-copy
            // entries are added before any incoming-copy entries.
            List<Tuple<DynamicObject, DynamicObject>> changedList = this.getBillListChanged(onbrdBillFromDBs,onbrdBills);
            if(CollectionUtils.isEmpty(changedList)) {
                LOGGER.info("These datas no change, size:{}",onbrdBills.length);
            }else {
                /*不生效的数据，构建应释放的类型参数*/
                allStaffUseInParams.addAll(this.buildStaffUseInParams(changedList.stream().map(tuple -> tuple.item1).toArray(DynamicObject[]::new),true,true));
                /*生效的数据，构建应占编的类型参数*/
                allStaffUseInParams.addAll(this.buildStaffUseInParams(changedList.stream().map(tuple -> tuple.item2).toArray(DynamicObject[]::new),false,true));
            }

        }
        staffUseParam.setStaffUseInParamList(allStaffUseInParams);
        return staffUseParam;
    }

    /**
     * 构建编制占用释放的入参
     * @param onbrdBills 入职单
     * @param beforeChange 是否变更/确认前 true是，false否
     * @param update 是否更新 true是，false否
     * @return java.util.List<kd.hr.hbp.common.model.org.staff.StaffUseInParam>
     */
    private List<StaffUseInParam> buildStaffUseInParams(DynamicObject[] onbrdBills, boolean beforeChange, boolean update) {
        List<StaffUseInParam> staffUseInParams = new ArrayList<>(onbrdBills.length);
        // The configuration is fetched on every call, so the update path in
        // getStaffUseParamsForTCC performs this remote lookup twice, apart from the lookups made
        // by getSelectProperties and getDimensionSet.
        List<Map<String, String>> dimension = queryStaffDynamicdimension();
        int dimensionSize = dimension != null && !dimension.isEmpty() ? dimension.size() : 0;
        for (DynamicObject onbrdBill : onbrdBills) {
            StaffUseInParam staffUseInParam = new StaffUseInParam();
            staffUseInParam.setUpdate(update);
            staffUseInParam.setCandidateId(onbrdBill.getLong("candidate.id"));
            staffUseInParam.setOrgTeamId(onbrdBill.getLong("aadminorg.id"));
            // Unlike the query parameters, the position, job and job level are all sent here,
            // whatever the position type.
            staffUseInParam.setDutyWorkRoleId(onbrdBill.getLong("aposition.id"));
            staffUseInParam.setJobId(onbrdBill.getLong("ajob.id"));
            staffUseInParam.setJobLevelId(onbrdBill.getLong("ajoblevel.id"));
            staffUseInParam.setLaborRelTypeId(onbrdBill.getLong("laborreltype.id"));
            Date effectDate = onbrdBill.getDate("effectdate");
            staffUseInParam.setEffDate(effectDate == null ? new Date() : effectDate);
            // Every entry built here carries this fixed change event number. The activity messages
            // use the caller's activity number instead, and the confirm message uses its own fixed
            // value.
            staffUseInParam.setChangeEventNumber("1010_S");
            staffUseInParam.setBizBillId(onbrdBill.getLong("id"));
            staffUseInParam.setBeforeChange(beforeChange);
            if(dimensionSize != 0) {
                Map<String, Object> other = Maps.newHashMapWithExpectedSize(dimensionSize);
                dimension.stream().forEach(item -> other.put(item.get("staffdimension"), getDimensionValue(item.get("mapfield"),onbrdBill)));
                staffUseInParam.setOther(other);
                LOGGER.info("StaffUseServiceImpl.buildStaffUseInParams set other end,{}", other);
            }
            staffUseInParams.add(staffUseInParam);
        }
        return staffUseInParams;
    }


    /**
     * Pairs each old bill with the incoming bill of the same id and keeps the pair only when
     * judgeIfChangedWithDimension reports a difference. Incoming bills are indexed by id, with
     * later duplicates replacing earlier ones. The result follows the order of oldOnbrdBills.
     */
    @Override
    public List<Tuple<DynamicObject, DynamicObject>> getBillListChanged(DynamicObject[] oldOnbrdBills, DynamicObject[] newOnbrdBills) {
        List<Tuple<DynamicObject, DynamicObject>> changedList = new ArrayList<>(newOnbrdBills.length);
        Map<Long, DynamicObject> newOnbrdBillMap = Stream.of(newOnbrdBills).collect(Collectors.toMap(onbrdBill -> onbrdBill.getLong("id"), onbrdBill -> onbrdBill, (oldValue, newValue) -> newValue));
        // The dimension set is computed once here, not per bill, because each computation queries
        // the remote dimension configuration.
        Set<String> dimensionSet = this.getDimensionSet();
        //判断是否有变更
        for (DynamicObject oldOnbrdBill : oldOnbrdBills) {
            DynamicObject newOnbrdBill = newOnbrdBillMap.get(oldOnbrdBill.getLong("id"));
            if (judgeIfChangedWithDimension(oldOnbrdBill,newOnbrdBill,dimensionSet)) {
                changedList.add(Tuple.create(oldOnbrdBill,newOnbrdBill));
            }
        }
        LOGGER.info("changedList, size:{}", changedList.size());
        return changedList;
    }

    /**
     * Unites the configured mapfields with the fixed DIMENSION_FIELDS. getMapFieldSet returns a
     * new HashSet, so adding to it leaves the constant untouched.
     */
    @Override
    public Set<String> getDimensionSet() {
        Set<String> dimensionSet = this.getMapFieldSet();
        dimensionSet.addAll(DIMENSION_FIELDS);
        return dimensionSet;
    }

    /**
     * Returns a new mutable set on each call so that callers may add to it. The same mapfield in
     * several rows appears once, and a null or empty configuration gives an empty set.
     */
    @Override
    public Set<String> getMapFieldSet() {
        List<Map<String, String>> dimension = queryStaffDynamicdimension();
        Set<String> mapFieldSet = new HashSet<>(16);
        if (dimension != null && !dimension.isEmpty()) {
            dimension.forEach(item -> mapFieldSet.add(item.get("mapfield")));
        }
        return mapFieldSet;
    }

    /**
     * Builds the comma-separated field list used for every bill load in this class. The order of
     * names follows HashSet iteration and is not fixed.
     */
    @Override
    public String getSelectProperties() {
        Set<String> selectProperties = this.getMapFieldSet();
        selectProperties.addAll(SELECT_PROPERTIES_SET);
        return String.join(",",selectProperties);
    }


    /**
     * Returns true at the first field in dimensionSet whose value differs between the two bills,
     * comparing by value type rather than by equals. A field is skipped when the new bill lacks
     * its first path segment, when the ORM cannot resolve it, or when both sides are empty.
     */
    @Override
    public boolean judgeIfChangedWithDimension(DynamicObject oldOnbrdBill, DynamicObject newOnbrdBill, Set<String> dimensionSet) {
        boolean flag = false;
        // Property metadata is looked up by the full field name, so a dotted path such as
        // "aadminorg.id" finds no property and is not handled as base data.
        Map<String,IDataEntityProperty> propertyMap = newOnbrdBill.getDataEntityType().getProperties().stream().collect(Collectors.toMap(IMetadata::getName,property -> property,(oldValue, newValue) -> newValue));
        for (String field : dimensionSet) {
            if (!newOnbrdBill.containsProperty(field.split("\\.")[0])) {
                continue;
            }
            Object oldValue;
            Object newValue;
            try {
               oldValue = oldOnbrdBill.get(field);
               newValue = newOnbrdBill.get(field);
            }catch (ORMDesignException exception) {
                LOGGER.error("StaffUseServiceImpl.judgeIfChangedWithDimension invalid mapField",exception);
               continue;
            }
            //值都为空，认为没有变
            if(HOMObjectUtils.isEmpty(oldValue) && HOMObjectUtils.isEmpty(newValue)) {
                continue;
            }
            IDataEntityProperty property = propertyMap.get(field);
            if(property instanceof BasedataProp) {
                // A null side of a base-data property is replaced by 0L before the checks below.
                // The base-data test then compares both ids through field plus ".id".
                oldValue = (oldValue == null ? 0l : oldValue);
                newValue = (newValue == null ? 0l : newValue);
            }
            //值一个为空一个不为空，则有变更
            String fieldDyIdName = field+".id";

            // Exactly one empty side counts as a change. Otherwise the old value's runtime type
            // picks the test: references by id; dates by calendar day only, so two times on the
            // same day are equal; strings; ints; longs not of base-data properties; BigDecimal by
            // compareTo, so 1.0 equals 1.00; booleans; and multi-select collections as unordered
            // id sets, so the same ids in another order are no change. A non-empty value of any
            // other type never counts as changed.
            if(HOMObjectUtils.isEmpty(oldValue) ^ HOMObjectUtils.isEmpty(newValue)
                    || ((oldValue instanceof DynamicObject || property instanceof BasedataProp) && oldOnbrdBill.getLong(fieldDyIdName) != newOnbrdBill.getLong(fieldDyIdName))
                    || (oldValue instanceof Date && !DateUtils.isSameDay(oldOnbrdBill.getDate(field), newOnbrdBill.getDate(field)))
                    || (oldValue instanceof String && !HRStringUtils.equals(oldOnbrdBill.getString(field), newOnbrdBill.getString(field)))
                    || (oldValue instanceof Integer && oldOnbrdBill.getInt(field) != newOnbrdBill.getInt(field))
                    || (oldValue instanceof Long && !(property instanceof BasedataProp) && oldOnbrdBill.getLong(field) != newOnbrdBill.getLong(field))
                    || (oldValue instanceof BigDecimal && ((BigDecimal) oldValue).compareTo(newOnbrdBill.getBigDecimal(field)) != 0)
                    || (oldValue instanceof Boolean && oldOnbrdBill.getBoolean(field) != newOnbrdBill.getBoolean(field))
                    || (oldValue instanceof MulBasedataDynamicObjectCollection
                        && !new HashSet<Object>((Collection<?>) getDimensionValue(field, oldOnbrdBill)).equals(new HashSet<Object>((Collection<?>) getDimensionValue(field, newOnbrdBill))))){
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Publishes one action per activity number listed for each bill found, and bills missing from
     * the database are skipped. Any exception, including one from a single publish, is logged and
     * ends the whole loop without rethrowing, so the messages after it are not sent.
     */
    @Override
    public void sendMsgForOnbrdActivity(Map<Long, List<String>> onbrdActivityNumberMap) {
        try {
            Set<Long> onbrdBillIds = onbrdActivityNumberMap.keySet();
            QFilter filter = new QFilter("id", "in", onbrdBillIds);
            DynamicObject[] onbrdBillInfos = IOnbrdBillDomainService.getInstance().findOnbrdBills(getSelectProperties(), new QFilter[]{filter});
            if (HRArrayUtils.isEmpty(onbrdBillInfos)) {
                LOGGER.info("====sendMsgForOnbrdActivity cannot find onbrdbill:{}===", HOMObjectUtils.toJSONString(onbrdBillIds));
                return;
            }
            // One timestamp serves the whole batch, so message numbers within a call differ only
            // by bill id and activity number.
            Date currentDate = new Date();
            List<Map<String, String>> dimension = queryStaffDynamicdimension();
            for (DynamicObject onbrdBillInfo : onbrdBillInfos) {
                Long onbrdBillId = onbrdBillInfo.getLong("id");
                // One map is reused for each activity of a bill. Every key is written again on
                // each pass before publishing, so no value carries over from one activity to the
                // next.
                Map<String, Object> actionInfo = Maps.newHashMapWithExpectedSize(10);

                List<String> activityNumberList = onbrdActivityNumberMap.get(onbrdBillId);
                for (String onbrdActivityNumber : activityNumberList) {
                    // The message number joins the bill id, the activity number and the
                    // millisecond timestamp, then keeps at most the first 60 characters. For
                    // example, id 12, activity "A1" and time 345 give "12A1345".
                    String msgNumber = onbrdBillInfo.getString("id") + onbrdActivityNumber + currentDate.getTime();
                    actionInfo.put("msgNumber", msgNumber.length() > 60 ? msgNumber.substring(0, 60) : msgNumber);
                    actionInfo.put("actionId", 12703L);
                    actionInfo.put("msgPubNo", "MP20220926002004");
                    String title = String.format(ResManager.loadKDString("入职%1$s编制活动提交", "StaffUseServiceImpl_0", "hr-hom-business", new Object[0]), onbrdBillInfo.getString("billno"));
                    // The title is cut to its first 50 characters after the bill number has been
                    // formatted in.
                    actionInfo.put("msgTitle", title.length() > 50 ? title.substring(0, 50) : title);
                    actionInfo.put("msgDesc", String.format(ResManager.loadKDString("%1$s（%2$s）入职活动%3$s占编消息", "StaffUseServiceImpl_3", "hr-hom-business", new Object[0]), onbrdBillInfo.getString("name"), onbrdBillInfo.getString("employeeno"),onbrdActivityNumber));
                    actionInfo.put("msgTag", "");
                    actionInfo.put("senderId", RequestContext.get().getCurrUserId());
                    actionInfo.put("sendTime", currentDate);
                    Map<String, Object> paramsInfo = this.getParamsForOnbrdActivity(onbrdBillInfo,onbrdActivityNumber,dimension);
                    LOGGER.info("paramsInfo:{}", paramsInfo);
                    // The parameter map is sent as a one-element list serialized to Base64.
                    actionInfo.put("params", SerializationUtils.serializeToBase64(ImmutableList.of(paramsInfo)));
                    HRProducerServiceHelper.publishAction(actionInfo);
                }


            }
        } catch (Exception exception) {
            LOGGER.error(exception);
            LOGGER.error("fail to sendMsgForOnbrdActivity");
        }
    }


    /**
     * Builds the activity message payload. The same position-type rules as the query parameters
     * decide whether position and job ids are included. The job level is always included, the
     * activity number becomes the change event number, and a missing effective date becomes the
     * current time.
     */
    private Map<String, Object> getParamsForOnbrdActivity(DynamicObject onbrdBillInfo,String activityNumber,List<Map<String, String>> dimension) {
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(10);
        paramMap.put("candidateId", onbrdBillInfo.getLong("candidate.id"));
        paramMap.put("orgTeamId", onbrdBillInfo.getLong("aadminorg.id"));
        String apositionType = onbrdBillInfo.getString("apositiontype");
        if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_POSITION.getValue(), apositionType)) {
            paramMap.put("dutyWorkRoleId", onbrdBillInfo.getLong("aposition.id"));
        }
        if (!HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue(), apositionType)) {
            paramMap.put("jobId", onbrdBillInfo.getLong("ajob.id"));
        }
        paramMap.put("joblevelId", onbrdBillInfo.getLong("ajoblevel.id"));
        paramMap.put("laborRelTypeId", onbrdBillInfo.getLong("laborreltype.id"));
        Date effectDate = onbrdBillInfo.getDate("effectdate");
        paramMap.put("effDate", effectDate == null ? new Date() : effectDate);
        paramMap.put("bizBillId", onbrdBillInfo.getLong("id"));
        paramMap.put("changeEventNumber", activityNumber);
        int size = dimension != null && !dimension.isEmpty() ? dimension.size() : 0;
        if(size != 0){
            Map<String, Object> other = Maps.newHashMapWithExpectedSize(size);
            dimension.stream().forEach(item -> other.put(item.get("staffdimension"), getDimensionValue(item.get("mapfield"),onbrdBillInfo)));
            paramMap.put("other", other);
        }
        return paramMap;
    }

    /**
     * Publishes one action per successful result and skips failed ones. The message number is the
     * bill id alone, so it repeats each time the same bill is confirmed. Exceptions are logged and
     * stop the remaining messages.
     */
    @Override
    public void sendMsgForOnbrdConfirm(List<PerChgBizResult> perChgBizResults) {
        try {
            List<Long> onbrdBillIds = perChgBizResults.stream().map(PerChgBizResult::getBillId).collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", onbrdBillIds);
            DynamicObject[] onbrdBillInfos = IOnbrdBillDomainService.getInstance().findOnbrdBills(getSelectProperties(), new QFilter[]{filter});
            if (HRArrayUtils.isEmpty(onbrdBillInfos)) {
                LOGGER.info("====sendMsgForOnbrdConfirm cannot find onbrdbill:{}===", HOMObjectUtils.toJSONString(onbrdBillIds));
                return;
            }
            // Bills are indexed by id so that each result finds its bill. Results are walked in
            // their own order, not the database order.
            Map<Long, DynamicObject> onbrdBillMap = Stream.of(onbrdBillInfos).collect(Collectors.toMap(onbrdBill -> onbrdBill.getLong("id"), onbrdBill -> onbrdBill, (oldValue, newValue) -> newValue));
            List<Map<String, String>> dimension = queryStaffDynamicdimension();
            for (PerChgBizResult perChgBizResult : perChgBizResults) {
                if(!perChgBizResult.getSuccess()){
                    LOGGER.info("perChgBizResult.getSuccess():{}", perChgBizResult.getSuccess());
                    continue;
                }
                DynamicObject onbrdBillInfo = onbrdBillMap.get(perChgBizResult.getBillId());
                Map<String, Object> actionInfo = Maps.newHashMapWithExpectedSize(10);
                actionInfo.put("msgNumber", perChgBizResult.getBillId().toString());
                actionInfo.put("actionId", 12701L);
                actionInfo.put("msgPubNo", "MP20220926002002");
                String title = String.format(ResManager.loadKDString("入职%1$s编制生效", "StaffUseServiceImpl_1", "hr-hom-business", new Object[0]), onbrdBillInfo.getString("billno"));
                actionInfo.put("msgTitle", title.length() > 50 ? title.substring(0, 50) : title);
                actionInfo.put("msgDesc", String.format(ResManager.loadKDString("%1$s（%2$s）入职编制生效消息", "StaffUseServiceImpl_4", "hr-hom-business", new Object[0]), onbrdBillInfo.getString("name"), onbrdBillInfo.getString("employeeno")));
                actionInfo.put("msgTag", "");
                actionInfo.put("senderId", RequestContext.get().getCurrUserId());
                actionInfo.put("sendTime", new Date());
                Map<String, Object> paramsInfo = getParamsForOnbrdConfirm(perChgBizResult, onbrdBillInfo, dimension);
                LOGGER.info("paramsInfo:{}", paramsInfo);
                actionInfo.put("params", SerializationUtils.serializeToBase64(ImmutableList.of(paramsInfo)));
                HRProducerServiceHelper.publishAction(actionInfo);
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
            LOGGER.error("fail to sendMsgForOnbrdConfirm");
        }
    }

    /**
     * personId prefers the new person id from the result and falls back to the bill's
     * personindexid. Unlike the activity payload, a missing effective date is passed as null
     * rather than replaced by the current time.
     */
    private Map<String, Object> getParamsForOnbrdConfirm(PerChgBizResult perChgBizResult, DynamicObject onbrdBillInfo, List<Map<String, String>> dimension) {
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(10);
        paramMap.put("candidateId", onbrdBillInfo.getLong("candidate.id"));
        paramMap.put("personId",
                Optional.ofNullable(perChgBizResult.getNewPersonId()).orElseGet(() -> onbrdBillInfo.getLong("personindexid")));
        paramMap.put("depEmpId", perChgBizResult.getNewDepEmpId());
        paramMap.put("orgTeamId", onbrdBillInfo.getLong("aadminorg.id"));
        String apositionType = onbrdBillInfo.getString("apositiontype");
        if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_POSITION.getValue(), apositionType)) {
            paramMap.put("dutyWorkRoleId", onbrdBillInfo.getLong("aposition.id"));
        }
        if (!HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue(), apositionType)) {
            paramMap.put("jobId", onbrdBillInfo.getLong("ajob.id"));
        }
        paramMap.put("joblevelId", onbrdBillInfo.getLong("ajoblevel.id"));
        paramMap.put("laborRelTypeId", onbrdBillInfo.getLong("laborreltype.id"));
        paramMap.put("effDate", onbrdBillInfo.getDate("effectdate"));
        paramMap.put("bizBillId", onbrdBillInfo.getLong("id"));
        paramMap.put("changeEventNumber", "1020_S");
        if (dimension != null && !dimension.isEmpty()) {
            Map<String, Object> other = Maps.newHashMapWithExpectedSize(dimension.size());
            dimension.stream().forEach(item -> other.put(item.get("staffdimension"), getDimensionValue(item.get("mapfield"),onbrdBillInfo)));
            paramMap.put("other", other);
        }
        return paramMap;
    }

    /**
     * Publishes one action per bill found. The message number is the bill id, a hyphen and the
     * batch timestamp. The payload carries only candidate and bill ids, so no dimension lookup is
     * made.
     */
    @Override
    public void sendMsgForOnbrdBreakUp(List<Long> onbrdBillIds) {
        try {
            QFilter filter = new QFilter("id", "in", onbrdBillIds);
            DynamicObject[] onbrdBillInfos = IOnbrdBillDomainService.getInstance().findOnbrdBills(getSelectProperties(), new QFilter[]{filter});
            if (HRArrayUtils.isEmpty(onbrdBillInfos)) {
                LOGGER.info("====sendMsgForOnbrdBreakUp cannot find onbrdbill:{}===", HOMObjectUtils.toJSONString(onbrdBillIds));
                return;
            }
            Date currentDate = new Date();
            for (DynamicObject onbrdBillInfo : onbrdBillInfos) {
                Map<String, Object> actionInfo = Maps.newHashMapWithExpectedSize(10);
                String msgNumber = onbrdBillInfo.getString("id") + "-" + currentDate.getTime();
                actionInfo.put("msgNumber", msgNumber);
                actionInfo.put("actionId", 12702L);
                actionInfo.put("msgPubNo", "MP20220926002003");
                String title = String.format(ResManager.loadKDString("入职%1$s编制废弃", "StaffUseServiceImpl_2", "hr-hom-business", new Object[0]), onbrdBillInfo.getString("billno"));
                actionInfo.put("msgTitle", title.length() > 50 ? title.substring(0, 50) : title);
                actionInfo.put("msgDesc", String.format(ResManager.loadKDString("%1$s（%2$s）入职编制释放消息", "StaffUseServiceImpl_5", "hr-hom-business", new Object[0]), onbrdBillInfo.getString("name"), onbrdBillInfo.getString("employeeno")));
                actionInfo.put("msgTag", "");
                actionInfo.put("senderId", RequestContext.get().getCurrUserId());
                actionInfo.put("sendTime", new Date());
                Map<String, Object> paramsInfo = this.getParamsForOnbrdBreakUp(onbrdBillInfo);
                LOGGER.info("paramsInfo:{}", paramsInfo);
                actionInfo.put("params", SerializationUtils.serializeToBase64(ImmutableList.of(paramsInfo)));
                HRProducerServiceHelper.publishAction(actionInfo);

            }
        } catch (Exception exception) {
            LOGGER.error(exception);
            LOGGER.error("fail to sendMsgForOnbrdBreakUp");
        }
    }

    /**
     * Unlike getStaffUseParamsForTCC, no change check is made. Each stored bill yields a
     * before-change entry and an after-change entry built from the same stored data, both flagged
     * as updates, with all before-change entries first. Ids not found in the database produce no
     * entries.
     */
    @Override
    public StaffUseParam getStaffUseParamTCCBeforeOnbrd(List<Long> onbrdBillIds) {
        StaffUseParam staffUseParam = new StaffUseParam();
        List<StaffUseInParam> allStaffUseInParams = new ArrayList<>(onbrdBillIds.size() * 2);
        QFilter filter = new QFilter("id", "in", onbrdBillIds);
        DynamicObject[] onbrdBillFromDBs = IOnbrdBillDomainService.getInstance().findOnbrdBills(getSelectProperties(), new QFilter[]{filter});
        /*不生效的数据，构建应释放的类型参数*/
        allStaffUseInParams.addAll(this.buildStaffUseInParams(onbrdBillFromDBs, true ,true));
        /*生效的数据，构建应占编的类型参数*/
        allStaffUseInParams.addAll(this.buildStaffUseInParams(onbrdBillFromDBs, false ,true));
        staffUseParam.setStaffUseInParamList(allStaffUseInParams);
        return staffUseParam;
    }

    /**
     * Fetches the dimension rows configured for hom_onbrdinfo; callers read each row through its
     * staffdimension and mapfield keys. On a failed response, errorMsg takes the first error text,
     * and the KDBizException thrown inside the try is caught by the catch, logged and rethrown
     * with that same text. Remote exceptions surface with the default localized message. A
     * successful response with null data returns null, which callers check for.
     */
    @Override
    public List<Map<String, String>> queryStaffDynamicdimension() throws KDBizException {
        String errorMsg = ResManager.loadKDString("查询维度异常，请联系编制管理员处理", "StaffUseServiceImpl_8", "hr-hom-business", new Object[0]);
        try {
            StaffResponse<List<Map<String, String>>> result = IHrmpExternalService.getInstance().queryStaffDynamicdimension("hom_onbrdinfo");
            LOGGER.info("queryStaffDynamicdimension end,result={}", result);
            if(!result.isSuccess()) {
                List<String> errorList = result.getErrorMsg();
                if(errorList != null && !errorList.isEmpty()) {
                    errorMsg = errorList.get(0);
                }
                throw new KDBizException(errorMsg);
            }
            return result.getData();
        } catch (Exception e) {
            LOGGER.error("queryStaffDynamicdimension error",e);
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * Adds an entry only for bills the service rejects with at least one reason, joining the
     * reasons with ";" and CRLF; for example, reasons "A" and "B" give "A;\r\nB". Allowed bills,
     * bills without an answer, and rejections without reasons are all absent, so a missing key
     * does not tell these cases apart. Answers are matched by candidate id but stored under the
     * bill id.
     */
    @Override
    public Map<Long, Optional<String>> validateStaffUse(Collection<Long> onbrdBillIds, String opCode) {
        Map<Long, Optional<String>> resultMap = Maps.newHashMapWithExpectedSize(onbrdBillIds.size());
        QFilter idFilter = new QFilter("id", "in", onbrdBillIds);
        DynamicObject[] onbrdBillsFromDB = IOnbrdBillDomainService.getInstance().findOnbrdBills(getSelectProperties(), new QFilter[]{idFilter});
        Map<Long, StaffQueryOutParam> queryOutParamMap = this.queryStaffUseInfos(onbrdBillsFromDB, opCode);
        for (DynamicObject onbrdBillInfo : onbrdBillsFromDB) {
            Long candidateId = onbrdBillInfo.getLong("candidate.id");
            StaffQueryOutParam staffQueryOutParam = queryOutParamMap.get(candidateId);
            if(staffQueryOutParam == null || staffQueryOutParam.isAllow()) {
                continue;
            }
            if(CollectionUtils.isEmpty(staffQueryOutParam.getReasonList())) {
                continue;
            }
            LOGGER.info("staffQueryOutParam:{}",HOMObjectUtils.toJSONString(staffQueryOutParam));
            StringJoiner stringJoiner = new StringJoiner(";\r\n");
            staffQueryOutParam.getReasonList().forEach(stringJoiner::add);
            resultMap.put(onbrdBillInfo.getLong("id"), Optional.of(stringJoiner.toString()));
        }
        return resultMap;
    }

    /**
     * For a TCCTryException the cause chain is walked to the first KDBizException. A plain
     * KDBizException is used directly, and any other exception is only logged. The tip is the
     * default localized message unless the exception found carries the error code
     * hrmp.haos.wrongParams, which switches it to the parameter-error message.
     */
    @Override
    public String getErrorTipWithException(Exception exception) {
        KDBizException kdBizException = null;
        Throwable throwable = exception;
        if(throwable instanceof TCCTryException){
            do {
                throwable = throwable.getCause();
                if(throwable instanceof KDBizException){
                    kdBizException = (KDBizException) throwable;
                    break;
                }
            }while(throwable != null);

        } else if(throwable instanceof KDBizException) {
            kdBizException = (KDBizException) throwable;
        }else {
            LOGGER.error(exception);
        }
        String errorTip = ResManager.loadKDString("超编异常，请联系编制管理员处理","StaffUseServiceImpl_6", "hr-hom-business", new Object[0]);
        if(kdBizException!=null && kdBizException.getErrorCode() != null && HRStringUtils.equals("hrmp.haos.wrongParams", kdBizException.getErrorCode().getCode())){
            errorTip = ResManager.loadKDString("参数错误，请联系编制管理员处理","StaffUseServiceImpl_7", "hr-hom-business", new Object[0]);
        }
        return errorTip;
    }

    /**
     * The break-up payload carries only the candidate id and the bill id; position, dimensions and
     * dates are not included.
     */
    private Map<String, Object> getParamsForOnbrdBreakUp(DynamicObject onbrdBillInfo) {
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(4);
        paramMap.put("candidateId", onbrdBillInfo.getLong("candidate.id"));
        paramMap.put("bizBillId", onbrdBillInfo.getLong("id"));
        return paramMap;
    }

}
