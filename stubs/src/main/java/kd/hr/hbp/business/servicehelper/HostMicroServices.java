// Host stand-in: the micro-service dispatch; calls the app's own services and answers for the other HR apps.
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.web.dto.LoginConfigDTO;
import kd.bos.ext.hr.web.dto.SafeUrlDTO;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.common.model.DimValueResultWithSub;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.model.org.staff.StaffResponse;
import kd.sdk.hr.hpfs.business.config.repository.DevParamConfigRepository;

/**
 * 微服务调度。服务名在 service-registry.properties 中登记（应用自己的微服务）时，按方法名与参数个数反射调用其实现；
 * 否则由这里按 “服务名.方法名” 回答其他 HR 应用（不重建）：读数据的方法从数据存储中读，其余方法回答空的成功结果。
 * 成功结果是含 success=true、code="200"、responseCode="200" 与 data 的 Map。
 */
public final class HostMicroServices {

    private static final Log LOGGER = LogFactory.getLog(HostMicroServices.class);

    private static final Map<String, Function<Object[], Object>> ANSWERS = new HashMap<>(128);

    /** 人员查重的字段（入参的键）与在职人员的实体、字段 */
    private static final String[][] REPEAT_FIELDS = {{"number", "hrpi_employee", "empnumber"},
        {"phone", "hrpi_percontact", "phone"}, {"email", "hrpi_percontact", "peremail"},
        {"cardno", "hrpi_percre", "number"}};

    /** 雇员信息的查询类型（searchType）与其信息集、输出字段 */
    private static final String[][] EMPLOYEE_INFO_SETS = {
        {"001", "hrpi_pernontsprop", "gender_id,nationality_id,headsculpture"},
        {"003", "hrpi_percre", "credentialstype_id,number"}, {"007", "hrpi_percontact", "phone,peremail"}};

    private HostMicroServices() {
    }

    /**
     * 调用一个微服务
     */
    public static Object invoke(String appId, String serviceName, String methodName, Object[] params) {
        Object[] args = params == null ? new Object[0] : params;
        Object service = ServiceFactory.getService(serviceName);
        if (service != null) {
            return invokeOwn(service, methodName, args);
        }
        Function<Object[], Object> answer = ANSWERS.get(serviceName + "." + methodName);
        // Other apps' services are never reached in this stub: a key with no entry logs a warning
        // and gives null. The host instead dispatches the call to the named app's service.
        if (answer == null) {
            LOGGER.warn("no answer for " + appId + "/" + serviceName + "." + methodName + ", null returned");
            return null;
        }
        LOGGER.info("answer " + appId + "/" + serviceName + "." + methodName);
        return answer.apply(args);
    }

    private static Object invokeOwn(Object service, String methodName, Object[] args) {
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length
                && accepts(method.getParameterTypes(), args)) {
                try {
                    return method.invoke(service, args);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " with " + args.length + " arguments in "
            + service.getClass().getName());
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static void answer(String key, Function<Object[], Object> answer) {
        ANSWERS.put(key, answer);
    }

    static {
        hcf();
        hrpi();
        hpfs();
        hrcs();
        others();
    }

    // ---------- 人才中心 hcf：候选人数据在存储中，行以 candidate 关联候选人，boid 与 id 相同 ----------

    private static void hcf() {
        answer("IHCFService.getCandidate", args -> {
            Map<String, DynamicObjectCollection> result = new HashMap<>();
            @SuppressWarnings("unchecked")
            Map<String, String> entityFields = (Map<String, String>) args[1];
            for (String entity : entityFields.keySet()) {
                result.put(entity, candidateRows(entity, args[0], null));
            }
            return result;
        });
        answer("IHCFService.getSingleRowEntity", args -> {
            DynamicObjectCollection rows = candidateRows((String) args[1], args[0], null);
            return rows.isEmpty() ? null : rows.get(0);
        });
        answer("IHCFService.getHisMultiRowEntity",
            args -> candidateRows((String) args[1], args[0], args.length > 2 ? (QFilter[]) args[2] : null));
        answer("IHCFService.getById", args -> {
            DynamicObject row = new HRBaseServiceHelper((String) args[1]).loadSingle(args[0]);
            if (row == null) {
                throw new KDBizException("data not found: " + args[1] + " " + args[0]);
            }
            return row;
        });
        answer("IHCFService.saveOrUpdateCandidates", args -> {
            @SuppressWarnings("unchecked")
            List<Map<String, DynamicObjectCollection>> candidates = (List<Map<String, DynamicObjectCollection>>) args[0];
            for (Map<String, DynamicObjectCollection> entityRows : candidates) {
                entityRows.forEach((entity, rows) -> saveRows(entity, rows, null));
            }
            return ok(null);
        });
        answer("IHCFService.saveMultiRowEntity", args -> saveMultiRows(args, true));
        answer("IHCFService.saveHisMultiRowEntity", args -> saveMultiRows(args, true));
        answer("IHCFService.saveMultiRowEntityWithoutDelete", args -> saveMultiRows(args, false));
        answer("IHCFService.saveHisSingleRowEntity", args -> {
            String entity = (String) args[1];
            @SuppressWarnings("unchecked")
            Map<Long, DynamicObject> rows = (Map<Long, DynamicObject>) args[0];
            rows.forEach((candidateId, row) -> {
                DynamicObjectCollection existing = candidateRows(entity, candidateId, null);
                if (row.getLong("id") == 0L && !existing.isEmpty()) {
                    row.set("id", existing.get(0).getLong("id"));
                    row.set("boid", existing.get(0).getLong("id"));
                }
                saveRows(entity, Arrays.asList(row), candidateId);
            });
            return ok(null);
        });
        answer("IHCFService.saveCandidateInfo", args -> {
            @SuppressWarnings("unchecked")
            Map<String, DynamicObjectCollection> entityRows = (Map<String, DynamicObjectCollection>) args[0];
            entityRows.forEach((entity, rows) -> saveRows(entity, rows, (Long) args[1]));
            return null;
        });
        answer("IHCFService.deleteById", args -> deleteRows((String) args[1], new QFilter("id", "=", args[0])));
        answer("IHCFService.deletebyidnohis", args -> deleteRows((String) args[1], new QFilter("id", "=", args[0])));
        answer("IHCFService.deleteRowEntity",
            args -> deleteRows((String) args[0], new QFilter("candidate", "in", args[1])));
    }

    private static DynamicObjectCollection candidateRows(String entity, Object candidateId, QFilter[] filters) {
        List<QFilter> all = new ArrayList<>();
        all.add(new QFilter("candidate", "=", candidateId));
        if (filters != null) {
            all.addAll(Arrays.asList(filters));
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(Arrays.asList(new HRBaseServiceHelper(entity).loadDynamicObjectArray(all.toArray(new QFilter[0]))));
        return result;
    }

    private static Map<String, Object> saveMultiRows(Object[] args, boolean replace) {
        String entity = (String) args[1];
        @SuppressWarnings("unchecked")
        Map<Long, DynamicObjectCollection> rowsByCandidate = (Map<Long, DynamicObjectCollection>) args[0];
        rowsByCandidate.forEach((candidateId, rows) -> {
            if (replace) {
                List<Long> keepIds = new ArrayList<>();
                rows.forEach(row -> keepIds.add(row.getLong("id")));
                deleteRows(entity, new QFilter("candidate", "=", candidateId).and(new QFilter("id", "not in", keepIds)));
            }
            saveRows(entity, rows, candidateId);
        });
        return ok(null);
    }

    private static void saveRows(String entity, Collection<DynamicObject> rows, Long candidateId) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        for (DynamicObject row : rows) {
            if (candidateId != null) {
                row.set("candidate", candidateId);
            }
            if (row.getLong("id") == 0L) {
                long boid = row.getLong("boid");
                row.set("id", boid == 0L ? ORM.create().genLongId(entity) : boid);
            }
            if (row.getLong("boid") == 0L) {
                row.set("boid", row.getLong("id"));
            }
            // hcf stamps a row's creation time on its first save and keeps it
            if (row.get("createtime") == null) {
                DynamicObject stored = new HRBaseServiceHelper(entity).loadSingle(row.getLong("id"));
                row.set("createtime", stored != null && stored.getDate("createtime") != null
                    ? stored.getDate("createtime") : new Date());
            }
        }
        new HRBaseServiceHelper(entity).save(rows.toArray(new DynamicObject[0]));
    }

    private static Map<String, Object> deleteRows(String entity, QFilter filter) {
        new HRBaseServiceHelper(entity).deleteByFilter(new QFilter[]{filter});
        return ok(null);
    }

    // ---------- 人员信息 hrpi ----------

    private static void hrpi() {
        answer("IHRPIPersonSyncService.listFieldsFilterInfo", args -> {
            QFilter[] filters = args[1] instanceof QFilter[] ? (QFilter[]) args[1] : new QFilter[]{(QFilter) args[1]};
            return new HRBaseServiceHelper((String) args[2]).query((String) args[0], filters);
        });
        answer("IHRPIPersonService.listBatchPropPersonAttachs", args -> {
            List<Map<String, Object>> result = new ArrayList<>();
            String props = args[1] == null ? "" : (String) args[1];
            for (DynamicObject row : new HRBaseServiceHelper((String) args[3]).query(props,
                new QFilter[]{new QFilter("person", "in", args[0])})) {
                Map<String, Object> map = toMap(row, props);
                map.put("person", row.getLong("person.id"));
                result.add(map);
            }
            return result;
        });
        answer("IHRPIPersonService.checkPerson", args -> checkPerson(args[0]));
        answer("IHRPIPersonService.getPersonInfoByCert", args -> {
            @SuppressWarnings("unchecked")
            Map<String, Object> certInfos = (Map<String, Object>) args[0];
            List<Map<String, Object>> data = new ArrayList<>();
            DynamicObject[] certs = new HRBaseServiceHelper("hrpi_percre").query("person,credentialstype,number",
                new QFilter[]{new QFilter("number", "in", certInfos.get("numbers")),
                    new QFilter("credentialstype", "=", certInfos.get("credentialsType"))});
            for (DynamicObject cert : certs) {
                for (Map<String, Object> item : personItems(cert.getLong("person.id"))) {
                    item.put("number", cert.getString("number"));
                    data.add(item);
                }
            }
            return ok(data);
        });
        answer("IHRPIPersonService.getPersonInfoFuzzy", args -> {
            @SuppressWarnings("unchecked")
            Map<String, Object> param = (Map<String, Object>) args[0];
            List<Map<String, Object>> data = new ArrayList<>();
            DynamicObject[] persons = new HRBaseServiceHelper("hrpi_person").query("id",
                new QFilter[]{new QFilter("name", "=", param.get("name")), new QFilter("phone", "=", param.get("phone"))});
            for (DynamicObject person : persons) {
                data.addAll(personItems(person.getLong("id")));
            }
            return ok(data);
        });
        answer("IHRPIPersonService.getUserIdByPersonInfo", args -> {
            @SuppressWarnings("unchecked")
            Map<String, List<Long>> idMaps = (Map<String, List<Long>>) args[0];
            Map<Long, Map<String, Object>> data = new HashMap<>();
            for (DynamicObject person : new HRBaseServiceHelper("hrpi_person").query("id,user",
                new QFilter[]{new QFilter("id", "in", idMaps.get("person"))})) {
                long userId = person.getLong("user.id") != 0L ? person.getLong("user.id") : person.getLong("user");
                if (userId != 0L) {
                    Map<String, Object> item = new HashMap<>(2);
                    item.put("user", userId);
                    data.put(person.getLong("id"), item);
                }
            }
            return ok(data);
        });
        answer("IHRPIBlackListService.getBlacklistInfo", args -> {
            @SuppressWarnings("unchecked")
            Map<String, Map<String, Object>> params = (Map<String, Map<String, Object>>) args[0];
            Map<String, Object> data = new HashMap<>();
            params.forEach((key, fields) -> {
                DynamicObject hit = blacklistHit(fields);
                if (hit != null) {
                    data.put(key, blacklistInfo(hit));
                }
            });
            Map<String, Object> result = ok(data);
            result.put("code", data.isEmpty() ? "200" : "300");
            return result;
        });
        // This stub ignores the employee ids and always answers an empty map, where the person
        // service reports a status for each employee.
        answer("IHRPIEmployeeService.checkEmployeeStatus", args -> new HashMap<Long, Boolean>());
        answer("IHRPIPersonGenericQueryService.queryEmployeeInfo", args -> employeeInfo((Map<?, ?>) args[0]));
        answer("IHRPIWorkRoleService.getSuperiorByRole", args -> new ArrayList<Map<String, Object>>());
        answer("IHRPIWorkRoleService.getMainChargeInfoByOrg", args -> new ArrayList<Map<String, Object>>());
        answer("IHRPIWorkRoleService.listSuperior", args -> new HashMap<Long, List<Map<String, Object>>>());
        answer("IHRPIWorkRoleService.listSuperiorByOrg", args -> new HashMap<Long, List<Map<String, Object>>>());
    }

    /**
     * 人员查重：每条入参的工号（number）、手机（phone）、邮箱（email）、证件（cardno，有 cardtype 时同证件类型）与在职人员的
     * 工号（hrpi_employee.empnumber）、联系方式（hrpi_percontact：phone、peremail）、证件（hrpi_percre：number、
     * credentialstype）比较；在职人员是雇佣关系（hrpi_empentrel）的用工状态期间为在职期（1010）的人员。
     * 每条入参原样带回，加 result（是否不重复）与 checkhr（重复项：repeatkey 重复的字段，repeatnumber 该在职人员的工号）
     */
    private static List<Map<String, Object>> checkPerson(Object checkList) {
        List<Map<String, Object>> result = new ArrayList<>();
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> checks = (List<Map<String, Object>>) checkList;
        for (Map<String, Object> check : checks) {
            List<Map<String, Object>> repeats = new ArrayList<>();
            for (String[] field : REPEAT_FIELDS) {
                Object value = check.get(field[0]);
                if (value == null || value.toString().isEmpty()) {
                    continue;
                }
                QFilter filter = new QFilter(field[2], "=", value);
                Object cardType = check.get("cardtype");
                if ("cardno".equals(field[0]) && cardType != null && !"0".equals(cardType.toString())) {
                    filter.and(new QFilter("credentialstype", "=", cardType));
                }
                for (DynamicObject row : new HRBaseServiceHelper(field[1]).loadDynamicObjectArray(
                    new QFilter[]{filter})) {
                    for (DynamicObject empentrel : new HRBaseServiceHelper("hrpi_empentrel").loadDynamicObjectArray(
                        new QFilter[]{new QFilter("person", "=", row.getLong("person.id")),
                            new QFilter("laborrelstatus.labrelstatusprd", "=", 1010L)})) {
                        Map<String, Object> repeat = new HashMap<>(2);
                        repeat.put("repeatkey", field[0]);
                        repeat.put("repeatnumber", empentrel.getString("employee.empnumber"));
                        repeats.add(repeat);
                    }
                }
            }
            Map<String, Object> item = new HashMap<>(check);
            item.put("result", repeats.isEmpty());
            if (!repeats.isEmpty()) {
                item.put("checkhr", repeats);
            }
            result.add(item);
        }
        return result;
    }

    /**
     * 雇员（identifyId 为雇员 id）的工号（empnumber）与所查信息集（searchType）的行，以雇员 id 为键
     */
    private static Map<String, Map<String, Object>> employeeInfo(Map<?, ?> params) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        List<?> searchTypes = (List<?>) params.get("searchType");
        for (Object employeeId : (Collection<?>) params.get("identifyId")) {
            DynamicObject employee = new HRBaseServiceHelper("hrpi_employee")
                .loadSingle(Long.valueOf(employeeId.toString()));
            if (employee == null) {
                continue;
            }
            Map<String, Object> info = new HashMap<>(4);
            info.put("empnumber", employee.getString("empnumber"));
            for (String[] set : EMPLOYEE_INFO_SETS) {
                if (searchTypes.contains(set[0])) {
                    ArrayList<Map<String, Object>> rows = new ArrayList<>();
                    for (DynamicObject row : new HRBaseServiceHelper(set[1]).loadDynamicObjectArray(
                        new QFilter[]{new QFilter("person", "=", employee.getLong("person.id"))})) {
                        rows.add(toMap(row, set[2]));
                    }
                    info.put(set[1], rows);
                }
            }
            result.put(employeeId.toString(), info);
        }
        return result;
    }

    /**
     * 人员（hrpi_person：name、personindexid）与其各段雇佣关系（hrpi_empentrel：person、employee、startdate、
     * laborrelstatus，劳动关系状态带 labrelstatusprd、labrelstatuscls）
     */
    private static List<Map<String, Object>> personItems(long personId) {
        List<Map<String, Object>> items = new ArrayList<>();
        DynamicObject person = new HRBaseServiceHelper("hrpi_person").loadSingle(personId);
        if (person == null) {
            return items;
        }
        Map<String, Object> personMap = new HashMap<>(4);
        personMap.put("id", personId);
        personMap.put("name", person.getString("name"));
        personMap.put("personindexid", person.getLong("personindexid"));
        DynamicObject[] empentrels = new HRBaseServiceHelper("hrpi_empentrel").loadDynamicObjectArray(
            new QFilter[]{new QFilter("person", "=", personId)});
        List<Map<String, Object>> empentrelMaps = new ArrayList<>();
        for (DynamicObject empentrel : empentrels) {
            Map<String, Object> map = new HashMap<>(8);
            map.put("employee_id", empentrel.getLong("employee.id"));
            Date startDate = empentrel.getDate("startdate");
            map.put("startdate", startDate == null ? null : new Timestamp(startDate.getTime()));
            map.put("laborrelstatus_labrelstatusprd_id", empentrel.getLong("laborrelstatus.labrelstatusprd.id"));
            map.put("laborrelstatus_labrelstatuscls_id", empentrel.getLong("laborrelstatus.labrelstatuscls.id"));
            empentrelMaps.add(map);
        }
        if (empentrelMaps.isEmpty()) {
            empentrelMaps.add(null);
        }
        for (Map<String, Object> empentrelMap : empentrelMaps) {
            Map<String, Object> item = new HashMap<>(4);
            item.put("personindexid", person.getLong("personindexid"));
            item.put("hrpi_person", personMap);
            item.put("hrpi_empentrel", empentrelMap);
            items.add(item);
        }
        return items;
    }

    /**
     * 黑名单（hrpi_blacklist：name、cardtype、cardnumber、phone、email、toreason、reasondetail、adminororg、
     * creator、createtime）中与所有给定字段都相同的一条
     */
    private static DynamicObject blacklistHit(Map<String, Object> fields) {
        List<QFilter> filters = new ArrayList<>();
        fields.forEach((field, value) -> filters.add(new QFilter(field, "=", value)));
        DynamicObject[] hits = new HRBaseServiceHelper("hrpi_blacklist").loadDynamicObjectArray(
            filters.toArray(new QFilter[0]));
        return hits.length == 0 ? null : hits[0];
    }

    private static Map<String, Object> blacklistInfo(DynamicObject hit) {
        Map<String, Object> info = new HashMap<>(8);
        info.put("id", hit.getLong("id"));
        info.put("name", hit.getString("name"));
        info.put("toreason", text(hit.get("toreason")));
        info.put("reasondetail", hit.getString("reasondetail"));
        info.put("adminororg", text(hit.get("adminororg")));
        info.put("creator", text(hit.get("creator")));
        info.put("createtime", hit.getDate("createtime"));
        return info;
    }

    // ---------- 人员档案 hpfs ----------

    private static void hpfs() {
        answer("IHPFSDevParamConfigService.queryBusinessValueByBusinessKey",
            args -> DevParamConfigRepository.queryConfigByBusinessKey((String) args[0]).getString("businessvalue"));
        answer("IHPFSPersonChgService.getActionResByBill", args -> {
            List<Long> ids = new ArrayList<>();
            for (DynamicObject action : chgActions(false)) {
                ids.add(action.getLong("id"));
            }
            return ok(ids);
        });
        answer("IHPFSPersonChgService.getActionResByBillSource", args -> {
            List<Map<String, Object>> data = new ArrayList<>();
            for (DynamicObject action : chgActions(true)) {
                Map<String, Object> map = new HashMap<>(2);
                map.put("id", action.getLong("id"));
                map.put("number", action.getString("number"));
                data.add(map);
            }
            return ok(data);
        });
        // Both change-rule lookups answer an empty rule map whatever the action ids in this stub;
        // the real services return the rules configured for those actions.
        answer("IHPFSPersonChgService.getChgRuleByActionIds", args -> ok(new HashMap<>()));
        answer("IHPFSNewChgService.getNewChgRuleByActionIds", args -> ok(new HashMap<>()));
        answer("IHPFSPersonChgService.getChgRecord", args -> ok(chgRecords((Map<?, ?>) args[0])));
        answer("IHPFSPersonChgService.getHCFInfoForReOnboard", args -> new HashMap<String, List<DynamicObject>>());
        // The rollback changes no data here and still reports success, unlike the person-change
        // service, which rolls the data back.
        answer("IHPFSRollbackService.dataRollback", args -> ok(null));
        answer("IHPFSNewChgService.buildPerChgBizInfos", args -> ok(new ArrayList<>()));
        answer("IHPFSNewChgService.effectPerChgBizInfos", args -> ok(null));
    }

    /**
     * 人员的变动记录（hpfs_chgrecord：employee、status、chgevent 引用变动事件 hpfs_chgevent），按参数 signList（雇员 id）
     * 与 status 取，按雇员分组；每条为 chgevent（事件 id，如 JSON 回传的数字，能放进 Integer 时为 Integer）与 chgeventName
     */
    private static Map<Long, List<JSONObject>> chgRecords(Map<?, ?> param) {
        Map<Long, List<JSONObject>> data = new HashMap<>();
        for (DynamicObject record : new HRBaseServiceHelper("hpfs_chgrecord").query("employee,status,chgevent",
            new QFilter[]{new QFilter("employee", "in", param.get("signList")),
                new QFilter("status", "in", param.get("status"))})) {
            JSONObject item = new JSONObject();
            long eventId = record.getLong("chgevent.id");
            item.put("chgevent", eventId == (int) eventId ? (Object) (int) eventId : (Object) eventId);
            item.put("chgeventName", record.getString("chgevent.name"));
            data.computeIfAbsent(record.getLong("employee.id"), k -> new ArrayList<>()).add(item);
        }
        return data;
    }

    /**
     * 变动操作 hpfs_chgaction，按是否新版变动操作（isnewchgaction）
     */
    private static DynamicObject[] chgActions(boolean newChgAction) {
        return new HRBaseServiceHelper("hpfs_chgaction").query("id,number,isnewchgaction",
            new QFilter[]{new QFilter("isnewchgaction", "=", newChgAction)});
    }

    // ---------- 人力共享 hrcs ----------

    private static void hrcs() {
        Function<Object[], Object> operationOk = args -> new OperationResult();
        answer("IHRCSActivityService.batchTransferTask", operationOk);
        answer("IHRCSActivityService.batchAssignTask", operationOk);
        answer("IHRCSActivityService.batchConsentTask", operationOk);
        answer("IHRCSActivityService.batchTerminateTask", operationOk);
        answer("IHRCSActivityService.batchRevocation", args -> null);
        answer("IHRCSActivityService.updateTaskBindBillInfo", args -> null);
        // 宿主没有流程设计：库中的活动方案即单据工作流绑定的方案，没有则未匹配
        answer("IHRCSActivityService.getActivitySchemeFromWorkflow",
            args -> ok(new HRBaseServiceHelper("hrcs_activityscheme").loadDynamicObject(new QFilter[0])));
        answer("IHRCSActivityService.getActivityInsById",
            args -> new HRBaseServiceHelper("hrcs_activityins").loadSingle(args[1]));
        answer("IHRCSActivityService.getActivitySchemeByNumberAndVersion",
            args -> new HRBaseServiceHelper("hrcs_activityscheme").loadDynamicObject(
                new QFilter[]{new QFilter("number", "=", args[1]), new QFilter("version", "=", args[2])}));
        answer("IHRCSActivityService.getLatestActivityTask", args -> {
            DynamicObject[] instances = new HRBaseServiceHelper("hrcs_activityins").query("", new QFilter[]{
                new QFilter("bizbillid", "=", String.valueOf(args[0])), new QFilter("activity", "=", args[1])},
                "createtime desc");
            return instances.length == 0 ? null : instances[0];
        });
        answer("IHRCSService.getPromptContent", args -> new HRBaseServiceHelper("hrcs_prompt").loadSingle(args[0]));
        answer("IHRCSPermissionService.getDataRule", args -> null);
        answer("IHRCSBizDataPermissionService.getEntityDimValueWithSub",
            args -> new DimValueResultWithSub(true, new ArrayList<>()));
        answer("IHRCSPrivacyService.getNewVersionPrivacy", args -> {
            Map<String, Object> result = ok(new ArrayList<>());
            result.put("success", Boolean.FALSE);
            result.put("code", "404");
            result.put("responseCode", "404");
            return result;
        });
        answer("IHRCSPrivacyService.getPrivacyRelation",
            args -> new HRBaseServiceHelper("hrcs_privacyrelation").loadDynamicObjectArray(new QFilter[]{
                new QFilter("bizappid", "=", args[0]), new QFilter("datasubjectidtype", "=", args[1])}));
        answer("IHRCSPrivacyService.setExecStatueCompletedBatch", args -> ((List<?>) args[2]).toArray());
        answer("IHRCSStrategyService.getHrBuByBusinessType", args -> {
            List<Map<String, Long>> result = new ArrayList<>();
            @SuppressWarnings("unchecked")
            Map<Long, ?> orgs = (Map<Long, ?>) args[0];
            for (Long adminOrgId : orgs.keySet()) {
                DynamicObject adminOrg = new HRBaseServiceHelper("haos_adminorghr").loadSingle(adminOrgId);
                if (adminOrg != null && adminOrg.getLong("org.id") != 0L) {
                    Map<String, Long> item = new HashMap<>(2);
                    item.put("adminOrgId", adminOrgId);
                    item.put("hrBuId", adminOrg.getLong("org.id"));
                    result.add(item);
                }
            }
            return result;
        });
    }

    // ---------- 其他应用 ----------

    private static void others() {
        answer("IHAOSBatchAdminOrgInfoQueryService.adminOrgInfoQuery", args -> {
            Map<String, Map<String, Object>> result = new HashMap<>();
            for (DynamicObject adminOrg : new HRBaseServiceHelper("haos_adminorghr").loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", "in", args[0])})) {
                Map<String, Object> info = toMap(adminOrg, null);
                // 日期当时有效的版本：存储中就是这一行
                info.put("vid", adminOrg.getLong("id"));
                result.put(String.valueOf(adminOrg.getLong("id")), info);
            }
            return result;
        });
        // 编制（haos）：业务对象的编制维度（haos_staffdimension：bizobject、staffdimension、mapfield）
        answer("IHAOSStaffService.queryStaffDynamicdimension", args -> {
            List<Map<String, String>> dimensions = new ArrayList<>();
            for (DynamicObject row : new HRBaseServiceHelper("haos_staffdimension").loadDynamicObjectArray(
                new QFilter[]{new QFilter("bizobject", "=", args[0])})) {
                Map<String, String> dimension = new HashMap<>(2);
                dimension.put("staffdimension", row.getString("staffdimension"));
                dimension.put("mapfield", row.getString("mapfield"));
                dimensions.add(dimension);
            }
            return new StaffResponse<>(true, null, dimensions);
        });
        answer("IHAOSStaffService.getStaffUseInfoDetail", args -> {
            Map<String, StaffQueryOutParam> data = new HashMap<>();
            @SuppressWarnings("unchecked")
            List<StaffQueryInParam> params = (List<StaffQueryInParam>) args[0];
            for (StaffQueryInParam param : params) {
                data.put("C" + param.getCandidateId(), staffUse(param));
            }
            return new StaffResponse<>(true, null, data);
        });
        answer("IHBJMService.getJobFamilyScmDyobjsByJobScmIdsAndJobFamilyIds", args -> new DynamicObject[0]);
        answer("IHBJMService.hasPermJobLevelScmIds", args -> permittedScms("hbjm_joblevelscmhr", args));
        answer("IHBJMService.hasPermJobGradeScmIds", args -> permittedScms("hbjm_jobgradescmhr", args));
        answer("IHBJMHisVerService.selectJobHisinfo", args -> {
            List<Map<String, Object>> data = new ArrayList<>();
            for (DynamicObject job : new HRBaseServiceHelper("hbjm_jobhr").loadDynamicObjectArray(
                new QFilter[]{new QFilter("boid", "in", args[0])})) {
                data.add(toMap(job, null));
            }
            return ok(data);
        });
        answer("IHBJMJobLevelGradeService.getJobLevelGradeRangeInfo", args -> ok(new HashMap<>()));
        answer("IHBJMJobLevelGradeService.getAllJobLevelGradeRangeInfoByJobId", args -> ok(new ArrayList<>()));
        answer("IHBJMJobLevelGradeService.getJobLevelRangeByScmId", args -> ok(new ArrayList<>()));
        answer("IHBJMJobLevelGradeService.getJobGradeRangeByScmId", args -> ok(new ArrayList<>()));
        answer("IStandardPositionQueryService.queryStandardPositionByOrg", args -> {
            List<Map<String, Object>> data = new ArrayList<>();
            for (Object orgId : (List<?>) args[0]) {
                Map<String, Object> item = new HashMap<>(4);
                item.put("orgId", orgId);
                item.put("exist", new HRBaseServiceHelper("haos_adminorghr").loadSingle(orgId) != null);
                item.put("standardPositions", Arrays.asList(new HRBaseServiceHelper("hbpm_stposition")
                    .loadDynamicObjectArray(new QFilter[]{new QFilter("adminorg", "=", orgId)})));
                data.add(item);
            }
            return ok(data);
        });
        answer("IStandardPositionQueryService.queryStandardPosition", args -> ok(versions("hbpm_stposition", args[0])));
        answer("IPositionQueryService.queryPositionHis", args -> {
            Map<String, Object> data = new HashMap<>(2);
            data.put("hisdata", versions("hbpm_positionhr", args[0]));
            return ok(data);
        });
        // 标准岗位（hbpm_stposition）属于其行政组织（adminorg）
        answer("IStandardPositionQueryService.valideStandardPositionAndOrg", args -> {
            List<Map<String, Object>> data = new ArrayList<>();
            @SuppressWarnings("unchecked")
            List<Map<String, Long>> pairs = (List<Map<String, Long>>) args[0];
            for (Map<String, Long> pair : pairs) {
                Map<String, Object> item = new HashMap<>(pair);
                DynamicObject stdPosition = new HRBaseServiceHelper("hbpm_stposition")
                    .loadSingle(pair.get("standardPositionId"));
                item.put("valide", stdPosition != null
                    && Long.valueOf(stdPosition.getLong("adminorg.id")).equals(pair.get("orgId")));
                data.add(item);
            }
            return ok(data);
        });
        // 岗位、标准岗位的经营单元（orgdesignbu）、职位体系（jobscm）、职位（job）与职级、职等体系，以 id 为键
        answer("IPositionQueryService.queryPositionBuScmJob", args -> ok(byId("hbpm_positionhr", args[0],
            "orgdesignbu,jobscm,job,highjoblevel.joblevelscm,highjobgrade.jobgradescm")));
        answer("IStandardPositionQueryService.queryStandardPositionBuScmJob", args -> ok(byId("hbpm_stposition",
            args[0], "orgdesignbu.id,jobscm.id,job.id,joblevelscm.id,jobgradescm.id")));
        answer("IPositionQueryService.queryJobLevelAndJobGrade",
            args -> ok(levelsAndGrades("hbpm_positionhr", args[0])));
        answer("IStandardPositionQueryService.queryJobLevelAndJobGrade",
            args -> ok(levelsAndGrades("hbpm_stposition", args[0])));
        Function<Object[], Object> positionOk = args -> ok(new ArrayList<>());
        answer("IStandardPositionService.addDarkPosition", positionOk);
        answer("IStandardPositionService.addDarkPositionByJob", positionOk);
        answer("IStandardPositionService.enableDarkPosition", positionOk);
        answer("IStandardPositionService.disableDarkPosition", positionOk);
        // 规则引擎：场景的规则在存储中（brm_rule：scenenumber、bunumber（空为不限业务单元）、condition（输入参数上的
        // QFilter，空为无条件）、outputs（输出参数名，逗号分隔，缺省为 result）与各输出参数的值），命中的规则各输出其输出参数
        answer("IBRMRuleService.batchCallRuleEngine", args -> {
            List<Map<String, Object>> result = new ArrayList<>();
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> requests = (List<Map<String, Object>>) args[0];
            for (Map<String, Object> request : requests) {
                DynamicObject input = new DynamicObject(new DynamicObjectType());
                Map<?, ?> inputParams = (Map<?, ?>) request.get("inputParams");
                if (inputParams != null) {
                    inputParams.forEach((name, value) -> input.set((String) name, value));
                }
                List<Map<String, Object>> hits = new ArrayList<>();
                for (DynamicObject rule : new HRBaseServiceHelper("brm_rule").loadDynamicObjectArray(
                    new QFilter[]{new QFilter("scenenumber", "=", request.get("sceneNumber"))})) {
                    String buNumber = rule.getString("bunumber");
                    QFilter condition = (QFilter) rule.get("condition");
                    if ((buNumber == null || buNumber.isEmpty() || buNumber.equals(request.get("buNumber")))
                        && (condition == null || DataStore.matches(input, condition))) {
                        String outputs = rule.getString("outputs");
                        hits.add(toMap(rule, outputs == null || outputs.isEmpty() ? "result" : outputs));
                    }
                }
                Map<String, Object> sceneResult = new HashMap<>(2);
                sceneResult.put("responseCode", "200");
                sceneResult.put("results", hits);
                result.add(sceneResult);
            }
            return result;
        });
        answer("SystemConfigMService.enableSihc", args -> Boolean.FALSE);
        answer("ITaskService.terminateOrDeleteTask", args -> {
            Map<String, Object> result = new HashMap<>(2);
            result.put("success", Boolean.TRUE.toString());
            return result;
        });
        answer("IHSBSService.queryAllFileBoByEmp", args -> ok(empFiles((Map<?, ?>) args[0])));
        answer("IHBSSLoginService.getHrLoginConfig", args -> {
            DynamicObject config = new HRBaseServiceHelper("hbss_loginconfig").loadDynamicObject(
                new QFilter("number", "=", args[0]));
            return config == null ? null : new LoginConfigDTO(config.getString("bannerpic"));
        });
        answer("IHBSSSafeUrlService.longToShortByConfig", args -> new SafeUrlDTO((String) args[0]));
        // Every image gets the same fixed error text in this stub, where the OCR service
        // recognizes the image it is given.
        answer("OcrService.distinguishOcrImage", args -> "{\"errorCode\":1,\"description\":\"OCR is not licensed\"}");
        Function<Object[], Object> quitOk = args -> ok(null);
        answer("IHLCMService.quitInvalidContract", quitOk);
        answer("IHLCMService.abandonSignProcess", quitOk);
        answer("IHAMQuitService.quitEffectHam", quitOk);
        answer("IPartBillService.quitNotice", quitOk);
        answer("ITransferService.dealPersonQuit", quitOk);
        answer("IRegBillService.executePersonQuitEffect", quitOk);
    }

    /**
     * 雇员在其他 HR 应用的档案单据（hsbs_empfile：employee、entity 档案实体标识、entityname 档案实体名称、billstatus），
     * 按参数 employees 与 status（单据状态）取：entityName 为档案实体标识到名称，file 每个雇员一项，含 employee_id 与
     * 各档案实体（键为实体标识）的单据列表
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> empFiles(Map<?, ?> param) {
        Map<String, String> entityNames = new HashMap<>();
        Map<Long, Map<String, Object>> files = new LinkedHashMap<>();
        for (DynamicObject file : new HRBaseServiceHelper("hsbs_empfile").query("id,employee,entity,entityname,billstatus",
            new QFilter[]{new QFilter("employee", "in", param.get("employees")),
                new QFilter("billstatus", "in", param.get("status"))})) {
            String entity = file.getString("entity");
            entityNames.put(entity, file.getString("entityname"));
            Map<String, Object> employeeFiles = files.computeIfAbsent(file.getLong("employee.id"), id -> {
                Map<String, Object> map = new HashMap<>();
                map.put("employee_id", id);
                return map;
            });
            ((List<Object>) employeeFiles.computeIfAbsent(entity, k -> new ArrayList<>()))
                .add(toMap(file, "id,billstatus"));
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("entityName", entityNames);
        data.put("file", new ArrayList<>(files.values()));
        return data;
    }

    /**
     * 编制占用检查：入职部门（orgTeamId）的编制（haos_staff：adminorg、position 岗位（空为整个部门）、staffnum 编制数、
     * usednum 已占用数）要有空余；更新（update）时该单已占着一个
     */
    private static StaffQueryOutParam staffUse(StaffQueryInParam param) {
        StaffQueryOutParam out = new StaffQueryOutParam();
        for (DynamicObject staff : new HRBaseServiceHelper("haos_staff").loadDynamicObjectArray(
            new QFilter[]{new QFilter("adminorg", "=", param.getOrgTeamId())})) {
            long position = staff.getLong("position.id");
            int free = staff.getInt("staffnum") - staff.getInt("usednum") + (param.isUpdate() ? 1 : 0);
            if ((position == 0L || Long.valueOf(position).equals(param.getDutyWorkRoleId())) && free <= 0) {
                out.setAllow(false);
                out.getReasonList().add(String.format("%s超编：编制%d人，已占用%d人", staff.getString("adminorg.name"),
                    staff.getInt("staffnum"), staff.getInt("usednum")));
            }
        }
        return out;
    }

    /**
     * 有权限的职级、职等体系：给定体系中满足过滤条件的；flag 为是否有
     */
    private static Map<String, Object> permittedScms(String entity, Object[] args) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject scm : new HRBaseServiceHelper(entity).loadDynamicObjectArray(
            new QFilter[]{new QFilter("id", "in", args[0]), (QFilter) args[1]})) {
            ids.add(scm.getLong("id"));
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("flag", !ids.isEmpty());
        result.put("list", ids);
        return result;
    }

    /**
     * id 在 ids 中的行各取 props，以 id 为键
     */
    private static Map<Long, Map<String, Object>> byId(String entity, Object ids, String props) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper(entity).loadDynamicObjectArray(
            new QFilter[]{new QFilter("id", "in", ids)})) {
            result.put(row.getLong("id"), toMap(row, props));
        }
        return result;
    }

    /**
     * 岗位（或标准岗位）可选的职级（joblevel）与职等（jobgrade），以 id 为键
     */
    private static Map<Long, Map<String, Object>> levelsAndGrades(String entity, Object ids) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        for (DynamicObject position : new HRBaseServiceHelper(entity).loadDynamicObjectArray(
            new QFilter[]{new QFilter("id", "in", ids)})) {
            Map<String, Object> item = new HashMap<>(2);
            item.put("joblevel", range(position, "joblevel"));
            item.put("jobgrade", range(position, "jobgrade"));
            result.put(position.getLong("id"), item);
        }
        return result;
    }

    /**
     * 岗位的最低（low）到最高（high）职级或职等：同一体系（hbjm_joblevelhr.joblevelscm、hbjm_jobgradehr.jobgradescm）中
     * 序号（joblevelseq、jobgradeseq）在两者之间的；没有最低时只有最高
     */
    private static List<DynamicObject> range(DynamicObject position, String kind) {
        DynamicObject high = position.getDynamicObject("high" + kind);
        DynamicObject low = position.getDynamicObject("low" + kind);
        if (high == null || low == null) {
            return high == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(high));
        }
        return Arrays.asList(new HRBaseServiceHelper("hbjm_" + kind + "hr").loadDynamicObjectArray(new QFilter[]{
            new QFilter(kind + "scm", "=", high.getLong(kind + "scm.id")),
            new QFilter(kind + "seq", ">=", low.get(kind + "seq")),
            new QFilter(kind + "seq", "<=", high.get(kind + "seq"))}));
    }

    /**
     * 业务数据（boid 或无 boid 时的 id 在 boIds 中）在日期当时有效的版本：存储中就是这些行，id 即版本 id
     */
    private static List<Map<String, Object>> versions(String entity, Object boIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : new HRBaseServiceHelper(entity).loadDynamicObjectArray(
            new QFilter[]{new QFilter("boid", "in", boIds).or(new QFilter("id", "in", boIds))})) {
            Map<String, Object> map = toMap(row, null);
            map.put("id", row.getLong("id"));
            result.add(map);
        }
        return result;
    }

    // ---------- 结果 ----------

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", Boolean.TRUE);
        result.put("code", "200");
        result.put("responseCode", "200");
        result.put("message", "");
        result.put("msg", "");
        result.put("data", data);
        return result;
    }

    /**
     * 数据行转 Map：引用的基础资料取其 id，分录不输出；props 为空时输出全部属性
     */
    private static Map<String, Object> toMap(DynamicObject row, String props) {
        Map<String, Object> map = new LinkedHashMap<>();
        List<String> names = new ArrayList<>();
        if (props == null || props.trim().isEmpty()) {
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                names.add(property.getName());
            }
        } else {
            for (String prop : props.split(",")) {
                names.add(prop.trim());
            }
        }
        for (String name : names) {
            Object value = row.get(name);
            if (value instanceof DynamicObjectCollection) {
                continue;
            }
            map.put(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return map;
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return ref.containsProperty("name") ? ref.getString("name") : String.valueOf(ref.getPkValue());
        }
        return value == null ? null : value.toString();
    }
}
