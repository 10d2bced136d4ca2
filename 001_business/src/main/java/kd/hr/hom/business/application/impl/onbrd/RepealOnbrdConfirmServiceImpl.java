/*
 * Checks whether an onboarding bill may be repealed, and afterwards sends the calls that wind down
 * the matching employee's records in other services. validStatusAndProcessBill accepts only bills
 * already onboarded and synced successfully. It then finds the hrpi_employee for the bill's
 * candidate, stores it in the DataDiv context, and runs the change-record checks, which add
 * errors, before the business-file checks, which add tips. callRpcService reads the employee id
 * and a depemp info object from that same context and does nothing when the depemp info is empty.
 * Every outgoing call goes through callbizInterface, which logs and swallows exceptions, so a
 * failing service does not stop the later calls.
 */
package kd.hr.hom.business.application.impl.onbrd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRListUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hom.business.application.common.enums.ChgEffectType;
import kd.hr.hom.business.application.hpfs.IPerChgBizService;
import kd.hr.hom.business.application.hrpi.IHomToHrpiAppService;
import kd.hr.hom.business.application.hsbs.IHsbsExternalService;
import kd.hr.hom.business.application.onbrd.IRepealOnbrdConfirmService;
import kd.hr.hom.common.entity.DataDiv;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.SynchStatusEnum;

/**
 * description: 撤回入职单据业务服务
 */
public class RepealOnbrdConfirmServiceImpl implements IRepealOnbrdConfirmService {

    /**
     * Shared by every method; each message is prefixed with the class and method name so the steps
     * can be found in the logs.
     */
    public static final Log LOGGER = LogFactory.getLog(RepealOnbrdConfirmServiceImpl.class);

    /**
     * Context key written by validStatusAndProcessBill and read by the checks and by
     * callRpcService; its value is also sent as the "sign" value of the change-record query.
     */
    public static final String EMPLOYEE_ID = "employeeId";
    /**
     * Context key under which callRpcService expects a DynamicObject exposing id, person.id and
     * cmpemp.id.
     */
    public static final String DEPEMP_INFO = "depempInfo";


    /**
     * 校验实体状态并处理单据
     *
     * @param onbrdBill 入职单
     * @return
     */
    @Override
    public DataDiv<DynamicObject> validStatusAndProcessBill(DynamicObject onbrdBill) {
        // The DataDiv wraps the bill and gathers error messages, tip messages and context params;
        // the same instance is returned on every path, so callers read the outcome from it.
        DataDiv<DynamicObject> dataDiv = new DataDiv<>(onbrdBill);
        String enrollStatus = onbrdBill.getString("enrollstatus");
        String syncStatus = onbrdBill.getString("synchstatus");

        // Both values must match; any other combination falls into the else branch and gets the
        // error.
        if (OnbrdStatusEnum.HAS_ONBRD.getValue().equals(enrollStatus) && SynchStatusEnum.SYNCH_SUCCESS.getValue().equals(syncStatus)) {
            QFilter qFilter = new QFilter("candidate.id", "=", onbrdBill.getLong("candidate.id"));
            // Queries hrpi_employee by the bill's candidate id; only the first match is used
            // later.
            DynamicObject[] employees = IHomToHrpiAppService.getInstance().listFieldsFilterInfo("candidate", qFilter, "hrpi_employee");

            // With no employee found, no change or file check runs and the bill passes with no
            // messages.
            if (HRArrayUtils.isNotEmpty(employees)) {
                dataDiv.addContextParam(EMPLOYEE_ID, employees[0].getLong("id"));
                dataDiv.addContextParam("employee", employees[0]);

                // validPerChg returns the same dataDiv, so hasErrMsg sees every error so far; the
                // EFFECTING check runs only when the EFFECTED one added none.
                if (validPerChg(dataDiv, ChgEffectType.EFFECTED).hasErrMsg() || validPerChg(dataDiv, ChgEffectType.EFFECTING).hasErrMsg()) {
                    return dataDiv;
                }
                // Reached only when no change-record error exists; a tip from either file check
                // ends the method, and EFFECTING is skipped when EFFECTED already added one.
                if (validEmpFilePerChg(dataDiv, ChgEffectType.EFFECTED).hasTipMsg() || validEmpFilePerChg(dataDiv, ChgEffectType.EFFECTING).hasTipMsg()) {
                    return dataDiv;
                }

            }
        } else {
            String msg = ResManager.loadKDString("只能对入职状态为已入职且同步结果为同步成功的单据执行撤回入职操作", "RepealOnbrdConfirmServiceImpl_1", "hr-hom-business");
            dataDiv.addErrMsg(msg);
            return dataDiv;
        }
        return dataDiv;


    }

    /**
     * do rpc call service
     *
     * @param dataDiv
     */
    @Override
    public void callRpcService(DataDiv<DynamicObject> dataDiv) {
        // The seven keys below fill this map, which is then handed unchanged to all five quit
        // calls.
        Map<String, Object> params = new HashMap<>(16);
        Object depempInfo = dataDiv.getContextParam(DEPEMP_INFO);

        // Without depemp info in the context, none of the six service calls is made.
        if (HRObjectUtils.isEmpty(depempInfo)) {
            return;
        }
        DynamicObject depempInfoDy = (DynamicObject) depempInfo;

        // 雇员
        params.put("employee_id", dataDiv.getContextParam(EMPLOYEE_ID));
        // 任职
        params.put("depemp_id", depempInfoDy.getLong("id"));
        // 人员
        params.put("person_id", depempInfoDy.getLong("person.id"));
        // 任职雇佣
        params.put("cmpemp_id", depempInfoDy.getLong("cmpemp.id"));
        // 人员状态
        params.put("alaborrelstatus_id", 1080L);
        // 终止日期：当前日期
        params.put("contractenddate", new Date());
        // 生效日期：操作时日期的次日
       params.put("effecttime", HRDateTimeUtils.addDay(new Date(), 1L));

        // The map is serialized with fastjson only for the log line; the map itself is what gets
        // passed on.
        LOGGER.info("###RepealOnbrdConfirmServiceImpl.callRpcService" + "call rpc request param:{}", JSON.toJSONString(params));

        // 一条线处理合同，离职关联人员信息
        callbizInterface("hlcm", "IHLCMService", "quitInvalidContract", params);
        // Each call gets the same params instance and runs whether or not the one before it threw.
        callbizInterface("ham", "IHAMQuitService", "quitEffectHam", params);
        callbizInterface("hdm", "IPartBillService", "quitNotice", params);
        callbizInterface("hdm", "ITransferService", "dealPersonQuit", params);
        callbizInterface("hdm", "IRegBillService", "executePersonQuitEffect", params);

        // A separate map of person ids, protocol types and a terminate cause id for
        // abandonSignProcess; the person id is wrapped in a one-item immutable list.
        Map<String, Object> paramsMap = Maps.newHashMapWithExpectedSize(3);
        paramsMap.put("personIds", ImmutableList.of(depempInfoDy.getLong("person.id")));
        paramsMap.put("protocolTypes", ImmutableList.of("1", "2"));
        paramsMap.put("terminateCauseId", 1010L);
        // Runs last, after the five quit calls, whatever their outcome.
        callbizInterface("hlcm", "IHLCMService", "abandonSignProcess", paramsMap);
    }

    /**
     * Passes params as the only element of an Object[] and casts the reply to a Map; any
     * exception, a failed cast included, is logged and dropped, so the caller never learns of a
     * failure.
     */
    private void callbizInterface(String appid, String serviceName, String methodName, Map<String, Object> params) {
        try {
            LOGGER.info("###RepealOnbrdConfirmServiceImpl.callbizInterface:{}#{}", serviceName, methodName);

            Map<String, Object> regResponse = (Map<String, Object>) HRMServiceHelper.invokeHRService(appid, serviceName, methodName, new Object[]{params});
            LOGGER.info("###RepealOnbrdConfirmServiceImpl.callRpcService call response：{}", regResponse);
        } catch (Exception e) {
            LOGGER.error("###RepealOnbrdConfirmServiceImpl.callRpcService exception:", e);
        }
    }

    /**
     * 校验撤销入职的单据数据是否存在其他生效、在途中的异动数据
     * @param dataDiv
     * @return
     */
    private DataDiv<DynamicObject> validPerChg(DataDiv<DynamicObject> dataDiv, ChgEffectType type) {
        // A TreeSet removes duplicate names and sorts them, so the joined message is always in the
        // same order.
        Set<String> errNameSet = new TreeSet<>();
        Long employeeId = (Long) dataDiv.getContextParam(EMPLOYEE_ID);


        // 封装异动单据查询信息
        Map<String, Object> perChgParamsMap = null;
        String errMsg = "";
        // EFFECTED asks for status "1" and EFFECTING for "0" and "2"; each branch also picks its
        // own message template.
        if (ChgEffectType.EFFECTED.getValue() == type.getValue()) {
            perChgParamsMap = buildGetChgRecordParam(employeeId, "1");
            errMsg = ResManager.loadKDString("已存在生效的%1$s单据，不允许撤回", "RepealOnbrdConfirmServiceImpl_2", "hr-hom-business");
        }

        if (ChgEffectType.EFFECTING.getValue() == type.getValue()) {
            perChgParamsMap = buildGetChgRecordParam(employeeId, "0", "2");
            errMsg = ResManager.loadKDString("已有在途的%1$s单据，请终止单据后再操作撤回", "RepealOnbrdConfirmServiceImpl_3", "hr-hom-business");
        }

        // 获取异动数据
        Map<Long, List<Map<String, Object>>> perChgResult = IPerChgBizService.getInstance().getChgRecord(perChgParamsMap);
        // 生效记录中排除异动事件1120
        if (ChgEffectType.EFFECTED.getValue() == type.getValue()) {
            // Filters only effected records, editing the returned lists in place; a list emptied
            // this way stays in the map, so the lookup below finds no names and no error is added.
            perChgResult.values().forEach(list -> list.removeIf(map -> Objects.equals(Integer.valueOf(1120), map.get("chgevent"))));
        }

        if (!HRMapUtils.isEmpty(perChgResult)) {
            // The raw cast treats the employee's records as JSONObjects so that chgeventName can
            // be read from them.
            List<JSONObject> perChgInfos = (List<JSONObject>) (List) perChgResult.get(employeeId);
            errNameSet.addAll(perChgInfos.stream().map(i -> i.getString("chgeventName")).collect(Collectors.toSet()));
        }

        // An error is added only when at least one name was found; for example, names B and A join
        // to "A、B" and replace %1$s in the template.
        if (HRCollUtil.isNotEmpty(errNameSet)) {
            String perChgStr = String.join("、", errNameSet);
            String msg = String.format(errMsg, perChgStr);
            dataDiv.addErrMsg(msg);
        }

        return dataDiv;
    }



    /**
     * 校验撤销入职的单据数据是否存在其他生效、在途中的业务单据
     * @param dataDiv
     * @return
     */
    private DataDiv<DynamicObject> validEmpFilePerChg(DataDiv<DynamicObject> dataDiv, ChgEffectType type) {
        // Same pattern as validPerChg, but it adds a tip rather than an error, so the caller's
        // hasErrMsg check is not affected.
        Set<String> tipNameSet = new TreeSet<>();
        Long employeeId = (Long) dataDiv.getContextParam(EMPLOYEE_ID);

        // 封装业务单据查询信息
        Map<String, Object> empFileParamsMap = null;
        String tipMsg = "";
        // EFFECTED asks for status "C" and EFFECTING for "A" and "B".
        if (ChgEffectType.EFFECTED.getValue() == type.getValue()) {
            empFileParamsMap = buildQueryAllFileBoByEmpParam(employeeId, "C");
            tipMsg = ResManager.loadKDString("已存在生效的%1$s单据", "RepealOnbrdConfirmServiceImpl_5", "hr-hom-business");
        }
        if (ChgEffectType.EFFECTING.getValue() == type.getValue()) {
            empFileParamsMap = buildQueryAllFileBoByEmpParam(employeeId, "A", "B");
            tipMsg = ResManager.loadKDString("已有在途的%1$s单据", "RepealOnbrdConfirmServiceImpl_6", "hr-hom-business");
        }



        // 获取业务单据数据
        Map<Long, List<Map<String, Object>>> empFileListMap = IHsbsExternalService.getInstance().queryAllFileBoByEmp(empFileParamsMap);

        // Both the map and the employee's own list must be non-empty; fileName is read with
        // toString on each record.
        if (!HRMapUtils.isEmpty(empFileListMap) && HRCollUtil.isNotEmpty(empFileListMap.get(employeeId))) {
            Set<String> fileNames = empFileListMap.get(employeeId).stream().map(i -> i.get("fileName").toString()).collect(Collectors.toSet());
            tipNameSet.addAll(fileNames);
        }

        if (HRCollUtil.isNotEmpty(tipNameSet)) {
            String perChgStr = String.join("、", tipNameSet);
            String msg = String.format(tipMsg, perChgStr);
            dataDiv.addTipMsg(msg);
        }

        return dataDiv;
    }

    /**
     * 异动获取组装的查询参数
     *
     * @param employeeId
     * @return
     */
    private Map<String, Object> buildGetChgRecordParam(Long employeeId, String ...status) {
        // The status varargs become a list; "sign" says that the ids in signList are employee ids.
        Map<String, Object> param = new HashMap<>(4);
        param.put("sign", EMPLOYEE_ID); // 表示传入的id的类型 必录 employeeId   人员异动名单
        param.put("signList", Collections.singletonList(employeeId));// 必录
        param.put("status", HRListUtils.toList(status));
        return param;
    }

    /**
     * 组装查询所有业务单据的参数
     *
     * @return
     */
    private Map<String, Object> buildQueryAllFileBoByEmpParam(Long employeeId, String ...status) {
        // The query always covers a single employee, passed as a one-item list.
        Map<String, Object> paramsMap = new HashMap<>(2);
        paramsMap.put("employees", HRListUtils.toList(new Long[]{employeeId}));
        paramsMap.put("status", HRListUtils.toList(status));
        return paramsMap;
    }

}
