/*
 * Links onboarding records to the personnel service. Several public methods pass a request through
 * HRMServiceHelper to a named hrpi or hpfs service and cast the reply, returning an empty
 * collection first when the input is empty. The duplicate checks turn bill DynamicObjects into
 * check maps, using the service field names from homToHrpiMap, and call checkPerson. They then
 * rebuild a string key from each reply entry, so each result can be matched back to the bill that
 * produced it. handleCheckPersonResult stores either the literal "true" or a dash-joined list of
 * repeat keys, and buildValidPersonMsg turns that list into localized field labels.
 * sendMessageToLeaderAndTeacher finds each bill's teacher, role superiors and organization charge,
 * fetches their contact rows in batches and passes the rows that have a phone to the message
 * service, with one scene per recipient group.
 */
package kd.hr.hom.business.application.impl.hrpi;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.util.query.DateTimeUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hpfs.IPersonFileIntegrateService;
import kd.hr.hom.business.application.hrpi.IHomToHrpiAppService;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.common.ISendMessageService;
import kd.hr.hom.common.constant.BaseDataIdConstants;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;
import kd.hr.hom.common.enums.ViewTypeEnum;
import kd.hr.hom.common.util.HOMObjectUtils;
import kd.hr.hom.common.util.PreOnBrdCommonUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

public class HomToHrpiAppService implements IHomToHrpiAppService {

    private static final Log LOGGER = LogFactory.getLog(HomToHrpiAppService.class);

    /**
     * Initial capacity for the per-bill check maps, which hold six keys: number, name, phone,
     * cardno, cardtype and email.
     */
    private static final int NUMBER_SEVEN = 7;

    /**
     * Translates onboarding-bill field names into the keys the person check service reads and
     * echoes back. Only names present here contribute real values to the matching keys.
     * certificatetype.id maps to cardtype, which always travels together with cardno.
     */
    private Map<String, String> homToHrpiMap = new ImmutableMap.Builder()
            .put("phone", "phone")
            .put("employeeno", "number")
            .put("peremail", "email")
            .put("certificatenumber", "cardno")
            .put("certificatetype.id", "cardtype")
            .put("name", "name")
            .build();

    /**
     * Fetches rows of the entity named by attachEntityName for many persons in one call to the
     * hrpi person service; the third argument is passed as null. A null or empty id list returns
     * an empty list without any remote call.
     */
    @Override
    public List<Map<String, Object>> listBatchPropPersonAttachs(List<Long> personIds, String selectProps, String attachEntityName) {
        if (CollectionUtils.isEmpty(personIds)) {
            return new ArrayList<>(1);
        }
        return (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "listBatchPropPersonAttachs", new Object[]{personIds, selectProps, null, attachEntityName});
    }

    /**
     * Runs the person service's duplicate check on a list of check maps. The validPersonIsExist
     * variants read each reply entry for its result flag and its checkhr and checkbos repeat
     * lists. Empty input returns an empty list at once.
     */
    @Override
    public List<Map<String, Object>> checkPerson(List<Map<String, Object>> checkList) {
        if (CollectionUtils.isEmpty(checkList)) {
            return new ArrayList<>(1);
        }
        return (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "checkPerson", new Object[]{checkList});
    }

    /**
     * Same as checkPerson, but also passes a query type to checkPersonByOpt; empty input returns
     * an empty list.
     */
    @Override
    public List<Map<String, Object>> checkPersonByOpt(List<Map<String, Object>> checkList, String queryType) {
        if (CollectionUtils.isEmpty(checkList)) {
            return new ArrayList<>(1);
        }
        return (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "checkPersonByOpt", new Object[]{checkList, queryType});
    }

    /**
     * Single-key check for first-time onboarding; delegates with isReOnBrd set to false.
     */
    @Override
    public Map<String, String> validPersonIsExist(List<Map<String, Object>> checkList, String keyName) {
        return validPersonIsExist(checkList, keyName, false);
    }

    /**
     * Maps each checkPerson reply entry to a key and records either "true" or a dash-joined
     * repeat-key list for it. Empty input and an empty reply both give an empty map, which callers
     * treat as nothing to report.
     */
    @Override
    public Map<String, String> validPersonIsExist(List<Map<String, Object>> checkList, String keyName, boolean isReOnBrd) {
        if (CollectionUtils.isEmpty(checkList)) {
            return new HashMap<>(1);
        }
        LOGGER.info("===start checkPerson params===");
        // The remote call happens once for the whole list. An empty reply is logged as an error
        // and yields an empty map rather than per-entry failures.
        List<Map<String, Object>> checkPersonList = this.checkPerson(checkList);
        if (CollectionUtils.isEmpty(checkPersonList)) {
            LOGGER.error("checkPersonList is empty");
            return new HashMap<>(1);
        }
        LOGGER.info("===end checkPerson ===");
        Map<String, String> resMap = new HashMap<>(checkPersonList.size());
        for (Map<String, Object> checkPersonMap : checkPersonList) {
            String key;
            // The key is the reply's value for keyName. When keyName is empty, it is cardno
            // followed directly by phone with no separator; for example, cardno A1 and phone 100
            // give "A1100".
            if (HRStringUtils.isEmpty(keyName)) {
                key = String.valueOf(checkPersonMap.get("cardno")) + checkPersonMap.get("phone");
            } else {
                key = String.valueOf(checkPersonMap.get(keyName));
            }
            // A later reply entry with the same key overwrites the earlier one in resMap.
            this.handleCheckPersonResult(checkPersonMap, resMap, key, isReOnBrd);
        }
        return resMap;
    }

    /**
     * Checks one bill against existing persons and returns a tip only on conflict. keyName is a
     * bill field name; the reply side uses its homToHrpiMap translation, while the bill side reads
     * the field itself. For example, keyName employeeno matches the reply's number against the
     * bill's employeeno.
     */
    @Override
    public Optional<String> validOnePersonWithTip(DynamicObject dy, String keyName) {
        List<Map<String, Object>> checkList = new ArrayList<>(2);
        Map<String, Object> tmpMap = new HashMap<>(NUMBER_SEVEN);
        tmpMap.put("number", dy.getString("employeeno"));
        tmpMap.put("name", dy.getString("name"));
        tmpMap.put("phone", dy.getString("phone"));
        // Without a certificate number, cardno is sent as an empty string and cardtype as 0. With
        // a number but no type reference, the type is also 0.
        if (!HRStringUtils.isEmpty(dy.getString("certificatenumber"))) {
            tmpMap.put("cardno", dy.getString("certificatenumber"));
            tmpMap.put("cardtype", dy.get("certificatetype") == null ? 0L : dy.getLong("certificatetype.id"));
        } else {
            tmpMap.put("cardno", "");
            tmpMap.put("cardtype", 0L);
        }
        tmpMap.put("email", dy.getString("peremail"));
        checkList.add(tmpMap);
        String viewType = dy.getString("viewtype");
        // Bills whose view type equals the AGAIN code count as re-onboarding, which makes the
        // checkbos repeat list honour its isforbidden flag.
        boolean isReOnBrd = HRStringUtils.equals(viewType, ViewTypeEnum.AGAIN.getCode());
        Map<String, String> oneMap = this.validPersonIsExist(checkList, homToHrpiMap.get(keyName), isReOnBrd);
        // No reply at all counts as passing and yields no tip.
        if (CollectionUtils.isEmpty(oneMap)) {
            return Optional.empty();
        }
        String key;
        LOGGER.info("=== validPersonIsExist map start===");
        // Must mirror the key built in validPersonIsExist: certificate number plus phone with no
        // separator when keyName is empty, otherwise the bill's own value for keyName.
        if (HRStringUtils.isEmpty(keyName)) {
            key = dy.getString("certificatenumber") + dy.getString("phone");
        } else {
            key = dy.getString(keyName);
        }
        // A "true" entry means either the service reported success or no repeat key survived
        // filtering.
        if (HRStringUtils.equals(oneMap.get(key), "true")) {
            return Optional.empty();
        }
        String value = oneMap.get(key);
        StringBuilder msgBulid = new StringBuilder();
        String msg = ResManager.loadKDString("与在职人员存在数据重复，请仔细核对", "HomToHrpi_0", "hr-hom-business");
        // The stored value is a dash-joined list of repeat keys such as phone-number-. Each known
        // key becomes its localized label, and the generic duplicate-with-in-service-staff
        // sentence is appended after the labels.
        this.buildValidPersonMsg(value, msgBulid);
        msgBulid.append(msg);
        return Optional.of(msgBulid.toString());

    }

    /**
     * Queries persons by certificate; null or empty parameters return an immutable empty map
     * without a remote call.
     */
    @Override
    public Map<String, Object> getPersonInfoByCert(Map<String, Object> certInfos) {
        if (CollectionUtils.isEmpty(certInfos)) {
            return Collections.emptyMap();
        }
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getPersonInfoByCert", new Object[]{certInfos});
    }

    /**
     * Queries persons by the given parameters; null or empty parameters return an immutable empty
     * map without a remote call.
     */
    @Override
    public Map<String, Object> getPersonInfoFuzzy(Map<String, Object> fuzzyParam) {
        if (CollectionUtils.isEmpty(fuzzyParam)) {
            return Collections.emptyMap();
        }
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getPersonInfoFuzzy", new Object[]{fuzzyParam});
    }

    /**
     * 根据证件号码和证件类型查询人员，劳动关系状态为1020时返回人员信息
     *
     * @param credentialsNumbers 证件号码
     * @param credentialsType    证件类型
     * @return 以证件号码为键的人员信息
     */
    @Override
    public Map<String, Map<String, Object>> isFormerEmployeeByCreNumberAndCreType(List<String> credentialsNumbers, Long credentialsType) {
        // The returned map is a mutable HashMap. A missing number list, a null type or type 0
        // returns it empty.
        Map<String, Map<String, Object>> resultMap = Maps.newHashMapWithExpectedSize(2);
        if (CollectionUtils.isEmpty(credentialsNumbers) || credentialsType == null || credentialsType == 0) {
            return resultMap;
        }
        // 查询证件号码对应的人员信息
        Map<String, Object> certInfos = Maps.newHashMapWithExpectedSize(2);
        // The request carries the type once and all numbers together, so one remote call serves
        // the whole list.
        certInfos.put("credentialsType", credentialsType);
        certInfos.put("numbers", credentialsNumbers);
        Map<String, Object> personInfoByCert = getPersonInfoByCert(certInfos);
        Boolean success = MapUtils.getBoolean(personInfoByCert, "success");
        // 查询失败直接返回
        if (personInfoByCert == null || Boolean.FALSE.equals(success)) {
            LOGGER.error("isFormerEmployeeByCreNumberAndCreType-personInfoByCert error");
            return resultMap;
        }
        // Every requested number gets an entry. The entry is empty when data is not a list, when
        // no row has that number, or when the matching row's status is not the 1020 constant.
        // Callers must therefore test for keys such as personfield, not just for the presence of
        // the number.
        for (String credentialsNumber : credentialsNumbers) {
            Map<String, Object> result = Maps.newHashMapWithExpectedSize(2);
            Object data = personInfoByCert.get("data");
            if (data instanceof List) {
                List<Map<String, Object>> dataList = (List<Map<String, Object>>) data;
                for (Map<String, Object> stringObjectMap : dataList) {
                    // Only the first row whose number equals the requested one is examined; the
                    // break stops the search even when that row does not qualify.
                    if (credentialsNumber.equals(stringObjectMap.get("number"))) {
                        Object empentrel = stringObjectMap.get("hrpi_empentrel");
                        if (empentrel instanceof Map) {
                            Map<String, Object> empentrelMap = (Map<String, Object>) empentrel;
                            Object labrelstatusprd = empentrelMap.get("laborrelstatus_labrelstatusprd_id");
                            // The employee id from the employment relation is returned as
                            // personfield; personindexid and name are added only when the row
                            // carries an hrpi_person map.
                            if (BaseDataIdConstants.HBSS_LABRELSTATUSPRD_1020.equals(labrelstatusprd)) {
                                result.put("personfield", empentrelMap.get("employee_id"));
                                if (stringObjectMap.get("hrpi_person") instanceof Map) {
                                    Map<String, Object> person = (Map<String, Object>) stringObjectMap.get("hrpi_person");
                                    result.put("personindexid", person.get("personindexid"));
                                    result.put("name", person.get("name"));
                                }
                            }
                        }
                        break;
                    }
                }
            }
            resultMap.put(credentialsNumber, result);
        }
        return resultMap;
    }

    /**
     * 根据姓名和手机号查询人员，同一人员只取排序后的第一段雇佣关系，并按劳动关系状态分类过滤
     *
     * @param name  姓名
     * @param phone 手机号
     * @return result
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Map<String, Object>> getPersonInfoFuzzyDedupByPhoneAndName(String name, String phone) {
        // Both name and phone must be non-blank; otherwise an empty list is returned without a
        // remote call.
        List<Map<String, Object>> resultList = new ArrayList<>();
        if (StringUtils.isBlank(name) || StringUtils.isBlank(phone)) {
            return resultList;
        }
        Map<String, Object> fuzzyParam = Maps.newHashMapWithExpectedSize(3);
        fuzzyParam.put("name", name);
        fuzzyParam.put("phone", phone);
        // fuzzyFlag is sent as false. The null or success-false handling below matches the
        // certificate lookup.
        fuzzyParam.put("fuzzyFlag", Boolean.FALSE);
        Map<String, Object> personInfoFuzzy = this.getPersonInfoFuzzy(fuzzyParam);
        // 查询失败直接返回
        if (personInfoFuzzy == null || Boolean.FALSE.equals(personInfoFuzzy.get("success"))) {
            LOGGER.error("getPersonInfoFuzzyDedupByPhoneAndName is error");
            return resultList;
        }
        Object data = personInfoFuzzy.get("data");
        // Rows are grouped by personindexid, and each group is sorted so its first row has the
        // latest employment start date. Only that first row is kept. The kept rows are then
        // filtered to those whose employment relation has the status category 1040 constant. A
        // data value that is not a list returns the empty list.
        if (data instanceof List) {
            List<Map<String, Object>> dataLists = (List<Map<String, Object>>) data;
            // groupingBy rejects null keys, so every row must carry a personindexid.
            Map<Object, List<Map<String, Object>>> pidMap = dataLists.stream().collect(Collectors.groupingBy(personData -> personData.get("personindexid")));
            for (Map.Entry<Object, List<Map<String, Object>>> objectListEntry : pidMap.entrySet()) {
                List<Map<String, Object>> value = objectListEntry.getValue();
                // Sorts in descending order of startdate. A row without an employment relation
                // gets a fixed early date, so it falls behind later starts. The non-null case
                // returns dateTwo compared to dateOne, which puts the later start first.
                Collections.sort(value, (first, second) -> {
                    Object empentrel1 = first.get("hrpi_empentrel");
                    Object empentrel2 = second.get("hrpi_empentrel");
                    Timestamp dateOne = null;
                    Timestamp dateTwo = null;
                    try {
                        dateOne = empentrel1 == null ? new Timestamp(DateTimeUtils.parseDate("1900-01-01").getTime()) :
                                (Timestamp) ((Map<String, Object>) empentrel1).get("startdate");
                        dateTwo = empentrel2 == null ? new Timestamp(DateTimeUtils.parseDate("1900-01-01").getTime()) :
                                (Timestamp) ((Map<String, Object>) empentrel2).get("startdate");
                    } catch (ParseException parseException) {
                        LOGGER.error("getPersonInfoFuzzyDedupByPhoneAndName parseDate error");
                    }
                    // A null date here, from a missing startdate or a failed parse of the fixed
                    // date, ranks after any non-null date; two nulls compare equal.
                    if (dateOne == null || dateTwo == null) {
                        return dateOne == null ? (dateTwo == null ? 0 : 1) : -1;
                    }
                    return dateTwo.compareTo(dateOne);
                });
                // groupingBy never yields an empty group, so the first element always exists.
                resultList.add(value.get(0));
            }
            // 只保留劳动关系状态分类为1040的数据
            return resultList.stream().filter(map -> map.get("hrpi_empentrel") != null &&
                    BaseDataIdConstants.HBSS_LABRELSTATUSCLS_1040.equals((((Map<String, Object>) map.get("hrpi_empentrel")).get("laborrelstatus_labrelstatuscls_id")))).collect(Collectors.toList());
        }
        return resultList;
    }

    /**
     * Checks all bills at once on the fixed fields phone, employeeno and name plus keyNames, and
     * returns one entry per bill id: an empty string when the bill passes, otherwise a tip listing
     * the duplicated fields. Empty input, or empty results from both remote checks, give an empty
     * map.
     */
    @Override
    public Map<Long, String> validAllPersonWithTip(List<DynamicObject> dys, List<String> keyNames) {
        if (CollectionUtils.isEmpty(dys)) {
            return new HashMap<>(1);
        }
        int size = dys.size();
        List<Map<String, Object>> onBrdCheckList = new ArrayList<>(size),
                reOnBrdCheckList = new ArrayList<>(size);
        // A set, so the fixed fields and keyNames merge without duplicates. The same set, turned
        // into a list, drives key building on both the bill side and the reply side, which keeps
        // the field order identical.
        Set<String> fieldNameSet = Sets.newHashSet("phone", "employeeno", "name");
        fieldNameSet.addAll(keyNames);
        Map<Long, String> onBrdMap = new HashMap<>(size);
        for (DynamicObject dy : dys) {
            // The check map always carries all six service keys, whatever keyNames contains.
            Map<String, Object> tmpMap = new HashMap<>(NUMBER_SEVEN);
            tmpMap.put("number", dy.getString("employeeno"));
            tmpMap.put("name", dy.getString("name"));
            tmpMap.put("phone", dy.getString("phone"));
            if (!HRStringUtils.isEmpty(dy.getString("certificatenumber"))) {
                tmpMap.put("cardno", dy.getString("certificatenumber"));
                tmpMap.put("cardtype", dy.get("certificatetype") == null ? 0L : dy.getLong("certificatetype.id"));
            } else {
                tmpMap.put("cardno", "");
                tmpMap.put("cardtype", 0L);
            }
            tmpMap.put("email", dy.getString("peremail"));

            StringBuilder builder = new StringBuilder();
            // Builds the bill's matching key by joining each field's value with a trailing dash.
            // For example, phone 100, employeeno E01 and name Li in set order give a key like
            // "100-E01-Li-". Strings are trimmed, other values use their string form, and null is
            // written as "null".
            for (String str : fieldNameSet) {
                Object value = dy.get(str);
                // 证件号码为空时证件类型按0拼接，与校验数据中的默认值保持一致
                if (HRStringUtils.equals(str, "certificatetype.id") &&
                        HRStringUtils.isEmpty(dy.getString("certificatenumber"))) {
                    // With no certificate number the check map sent cardtype 0, so the type is
                    // written as 0 here to keep the bill key and the reply key equal.
                    builder.append('0').append('-');
                } else {
                    builder.append(value instanceof String ? value.toString().trim() : value).append('-');
                }
            }
            String value = builder.toString();
            // Bills are tracked by id; two bills with identical field values share one key and
            // therefore one result.
            onBrdMap.put(dy.getLong("id"), value);
            String viewType = dy.getString("viewtype");
            // First-time and re-onboarding bills go to separate lists, so each batch is checked
            // with its own isReOnBrd flag.
            boolean isReOnBrd = HRStringUtils.equals(viewType, ViewTypeEnum.AGAIN.getCode());
            if (isReOnBrd) {
                reOnBrdCheckList.add(tmpMap);
            } else {
                onBrdCheckList.add(tmpMap);
            }
        }
        Map<String, String> resMap = new HashMap<>(size);
        // Two remote checks. Re-onboarding results are merged second, so they win when a key is
        // shared with a first-time bill.
        Map<String, String> onBrdResMap = this.validPersonIsExist(onBrdCheckList, new ArrayList<>(fieldNameSet), false);
        Map<String, String> reOnBrdResMap = this.validPersonIsExist(reOnBrdCheckList, new ArrayList<>(fieldNameSet), true);
        resMap.putAll(onBrdResMap);
        resMap.putAll(reOnBrdResMap);
        // When neither check returned anything, no bill is reported at all, not even as passing.
        if (CollectionUtils.isEmpty(resMap)) {
            return new HashMap<>(1);
        }
        Map<Long, String> returnMap = new HashMap<>(size);
        for (Map.Entry<Long, String> entry : onBrdMap.entrySet()) {
            String value = entry.getValue();
            Long onbrdId = entry.getKey();
            // Passing bills get an empty string, so callers can tell them apart from bills missing
            // from the map.
            if ("true".equals(resMap.get(value))) {
                returnMap.put(onbrdId, "");
                continue;
            }
            // 查询结果映射
            String errMsg = resMap.get(value);
            StringBuilder msgBulid = new StringBuilder();
            // A missing entry means the reply had no row matching this bill's key, so a specific
            // localized message is used instead of field labels.
            if (HRStringUtils.isEmpty(errMsg)) {
                // 人员接口没有返回该数据的查询结果
                msgBulid.append(ResManager.loadKDString("人员接口没有返回该数据的查询结果", "HomToHrpi_5", "hr-hom-business"));
            } else {
                this.buildValidPersonMsg(errMsg, msgBulid);
            }
            returnMap.put(onbrdId, msgBulid.toString());
        }
        return returnMap;
    }

    /**
     * 传入参数
     * 1.数据表单DynamicObject集合
     * 2.校验的字段名称
     * 根据传入的字段名称，进行数据校验
     * 校验成功，没有返回
     * 校验失败，返回重复字段的提示信息
     *
     * @param onbrdBills 入职单据
     * @param fieldNames 入职单据中的字段名称
     */
    @Override
    public Map<Long, String> checkAndTipByPersonFields(List<DynamicObject> onbrdBills, List<String> fieldNames) {

        // Unlike validAllPersonWithTip, only failing bills appear in the result, and only fields
        // present in homToHrpiMap are sent or used in the key.
        if (CollectionUtils.isEmpty(onbrdBills)) {
            return new HashMap<>(1);
        }

        //固定的校验 联系电话、工号、姓名
        Set<String> fieldNameSet = Sets.newHashSet("phone", "employeeno", "name");
        // Caller field names join the fixed three. The resulting set order governs the bill key
        // here and the reply key in validPersonIsExist.
        fieldNameSet.addAll(fieldNames);

        int size = onbrdBills.size();
        List<Map<String, Object>> onBrdCheckList = new ArrayList<>(size);
        List<Map<String, Object>> reOnBrdCheckList = new ArrayList<>(size);

        Map<Long, String> onbrdMap = new HashMap<>(onbrdBills.size());

        for (DynamicObject onbrdBill : onbrdBills) {
            StringBuilder uniqueKey = new StringBuilder();
            // Holds only the mapped fields from the set, with a certificate number also adding its
            // type.
            Map<String, Object> tmpMap = new HashMap<>(8);
            for (String fieldName : fieldNameSet) {

                if (HRStringUtils.isEmpty(fieldName)) {
                    continue;
                }
                // Field names missing from homToHrpiMap are skipped entirely, adding nothing to
                // the check map or the unique key.
                String keyName = homToHrpiMap.get(fieldName);
                if (HRStringUtils.isEmpty(keyName)) {
                    continue;
                }

                Object value = onbrdBill.get(fieldName);
                // Each value is a trimmed string or the raw object, followed by a dash, matching
                // the reply-side key format.
                uniqueKey.append(value instanceof String ? value.toString().trim() : value).append('-');

                // A certificate number also brings its type: cardno becomes an empty string when
                // blank, and cardtype is 0 when the type reference is missing.
                if (!HRStringUtils.equals("certificatenumber", fieldName)) {
                    tmpMap.put(keyName, onbrdBill.getString(fieldName));
                } else {
                    String certificateNumber = onbrdBill.getString("certificatenumber");
                    tmpMap.put(keyName, HRStringUtils.isEmpty(certificateNumber) ? "" : certificateNumber);
                    tmpMap.put(homToHrpiMap.get("certificatetype.id"), onbrdBill.get("certificatetype") == null ? 0L : onbrdBill.getLong("certificatetype.id"));
                }
            }
            // Maps bill id to unique key; bills with the same field values map to the same result.
            onbrdMap.put(onbrdBill.getLong("id"), uniqueKey.toString());
            String viewType = onbrdBill.getString("viewtype");
            boolean isReOnBrd = HRStringUtils.equals(viewType, ViewTypeEnum.AGAIN.getCode());
            if (isReOnBrd) {
                reOnBrdCheckList.add(tmpMap);
            } else {
                onBrdCheckList.add(tmpMap);
            }
        }
        // Re-onboarding results are merged last and override first-time results that share a key;
        // if both are empty, no bill is reported.
        Map<String, String> resMap = new HashMap<>(size);
        //第三个参数表示是否重新入职，true代表重新入职
        Map<String, String> onBrdResMap = this.validPersonIsExist(onBrdCheckList, new ArrayList<>(fieldNameSet), false);
        Map<String, String> reOnBrdResMap = this.validPersonIsExist(reOnBrdCheckList, new ArrayList<>(fieldNameSet), true);
        resMap.putAll(onBrdResMap);
        resMap.putAll(reOnBrdResMap);
        if (CollectionUtils.isEmpty(resMap)) {
            return new HashMap<>(1);
        }
        Map<Long, String> resultMap = new HashMap<>(onbrdBills.size());
        for (Map.Entry<Long, String> entry : onbrdMap.entrySet()) {
            //按单据的唯一键取校验结果
            String uniqueKey = entry.getValue();
            // A null lookup is logged and then handled as a failure that gets the no-result
            // message.
            String isSuccess = resMap.get(uniqueKey);
            if (isSuccess == null) {
                LOGGER.error("isSuccess is null");
            }
            if (!HRStringUtils.equals(isSuccess, "true")) {
                //校验未通过，需要返回提示信息
                // 查询结果映射
                String errMsg = resMap.get(uniqueKey);
                StringBuilder msgBulid = new StringBuilder();
                if (HRStringUtils.isEmpty(errMsg)) {
                    // 人员接口没有返回该数据的查询结果
                    msgBulid.append(ResManager.loadKDString("人员接口没有返回该数据的查询结果", "HomToHrpi_5", "hr-hom-business"));
                } else {
                    LOGGER.info("errMsg:{}", errMsg);
                    // Passing fieldNames limits the tip to repeats on requested fields, so a
                    // repeat on number is named only if employeeno is requested. An empty
                    // fieldNames names every known repeat key.
                    this.buildValidPersonMsg(errMsg, msgBulid, fieldNames);
                }
                Long onbrdId = entry.getKey();
                resultMap.put(onbrdId, msgBulid.toString());
            }
        }
        return resultMap;
    }

    /**
     * 传入参数
     * 1.数据表单DynamicObject集合
     * 2.校验的字段名称
     * 根据传入的字段名称，进行数据校验
     * 校验成功，没有返回
     * 校验失败，以预入职主键为键返回重复提示信息
     *
     * @param onbrdBills
     * @param fieldNames
     */
    @Override
    public Map<String, String> checkAndTipByPersonFieldsForPre(List<DynamicObject> onbrdBills, List<String> fieldNames) {
        // Variant for pre-onboarding data. Results are keyed by each check entry's prepkid instead
        // of a bill id, and tips come from the checkhr detail rows grouped by repeat number.
        if (CollectionUtils.isEmpty(onbrdBills)) {
            return new HashMap<>(1);
        }
        //固定的校验 联系电话、工号、姓名
        Set<String> fieldNameSet = Sets.newHashSet("phone", "employeeno", "name");
        fieldNameSet.addAll(fieldNames);

        int size = onbrdBills.size();

        // PreOnBrdCommonUtil builds the check list from the bills and the merged field set. The
        // same map objects are read again below, after validPersonIsExistForPre has written
        // checkhr into them.
        List<Map<String, Object>> onBrdCheckList = PreOnBrdCommonUtil.genOnBrdCheckList(onbrdBills, fieldNameSet);

        Map<String, String> resMap = new HashMap<>(size);
        Map<String, String> onBrdResMap = this.validPersonIsExistForPre(onBrdCheckList, new ArrayList<>(fieldNameSet), false);
        resMap.putAll(onBrdResMap);
        // resMap only acts as a gate here: when the check returned nothing, no tips are produced.
        if (CollectionUtils.isEmpty(resMap)) {
            return new HashMap<>(1);
        }
        Map<String, String> resultMap = new HashMap<>(onbrdBills.size());
        for (Map<String, Object> stringObjectMap : onBrdCheckList) {
            //如果校验结果为true 代表数据没有问题
            if (Boolean.TRUE.equals(stringObjectMap.get("result"))) {
                continue;
            }
            List<Map<String, String>> checkhr = (List) stringObjectMap.get("checkhr");
            if (CollectionUtils.isEmpty(checkhr)) {
                continue;
            }
            StringBuilder msgBulid = new StringBuilder();
            // checkhr rows are grouped by repeatnumber, and each group appends its text through
            // getPersonRepeatMsg, whose returned builder is used from then on.
            Map<String, List<Map<String, String>>> groupByRepeatNumber = checkhr.stream().collect(Collectors.groupingBy(c -> c.get("repeatnumber")));
            LOGGER.info("checkAndTipByPersonFieldsForPre.groupByRepeatNumber：{}", HOMObjectUtils.toJSONString(groupByRepeatNumber));
            Collection<List<Map<String, String>>> listCollection = groupByRepeatNumber.values();
            for (List<Map<String, String>> check : listCollection) {
                msgBulid = PreOnBrdCommonUtil.getPersonRepeatMsg(msgBulid,check);
            }
            // 取得预入职主键
            String prepkid = (String) stringObjectMap.get("prepkid");
            // A later entry with the same prepkid replaces an earlier tip.
            resultMap.put(prepkid, msgBulid.toString());
            LOGGER.info("checkAndTipByPersonFieldsForPre.prepkid：{}", prepkid);
            LOGGER.info("checkAndTipByPersonFieldsForPre.msgBulid：{}", msgBulid.toString());
        }
        return resultMap;
    }

    /**
     * 预入职人员校验，并把员工档案的重复信息写回对应预入职主键的校验数据
     *
     * @param checkList
     * @param keyNames
     * @param isReOnBrd
     * @return
     */
    private Map<String, String> validPersonIsExistForPre(List<Map<String, Object>> checkList, List<String> keyNames, boolean isReOnBrd) {
        // Same flow as the list-key validPersonIsExist, plus copying each reply's checkhr list
        // onto the check-list entry with the same prepkid, so the caller can read the detail rows.
        if (CollectionUtils.isEmpty(checkList)) {
            return new HashMap<>(1);
        }
        LOGGER.info("===start checkPerson params===");
        List<Map<String, Object>> checkPersonList = this.checkPerson(checkList);
        if (CollectionUtils.isEmpty(checkPersonList)) {
            LOGGER.error("checkPersonList is empty");
            return new HashMap<>(1);
        }
        LOGGER.info("===end checkPerson ===");
        Map<String, String> resMap = new HashMap<>(checkPersonList.size());
        for (Map<String, Object> checkPersonMap : checkPersonList) {
            Object prepkid = checkPersonMap.get("prepkid");
            if (prepkid != null) {
                // Every check-list entry must carry a prepkid, because equals is called on it.
                // Only the first match receives checkhr, and only when the reply's list is
                // non-empty.
                List<Map<String, Object>> mapList = checkList.stream().filter(c -> c.get("prepkid").equals(prepkid)).collect(Collectors.toList());
                if (ObjectUtils.isNotEmpty(checkPersonMap.get("checkhr")) && mapList.size() > 0) {
                    mapList.get(0).put("checkhr", checkPersonMap.get("checkhr"));
                }
            }
            String key;
            // The key format matches validPersonIsExist: cardno plus phone with no separator when
            // no key names are given, otherwise the mapped reply values, each followed by a dash.
            if (CollectionUtils.isEmpty(keyNames)) {
                key = String.valueOf(checkPersonMap.get("cardno")) + checkPersonMap.get("phone");
            } else {
                StringBuilder builder = new StringBuilder();
                for (String str : keyNames) {
                    String keyName = homToHrpiMap.get(str);
                    Object value = checkPersonMap.get(keyName);
                    builder.append(value instanceof String ? value.toString().trim() : value).append('-');
                }
                key = builder.toString();
            }
            //是否重复
            this.handleCheckPersonResult(checkPersonMap, resMap, key, isReOnBrd);
        }
        return resMap;
    }

    /**
     * Splits a dash-joined repeat-key string and appends the localized label for each part;
     * String.split drops the trailing empty part left by the final dash.
     */
    private void buildValidPersonMsg(String errMsg, StringBuilder msgBulid) {
        String[] strs = errMsg.split("-");
        Map<String, String> msgMap = buildMsgMap();
        for (String str : strs) {
            msgBulid.append(msgMap.get(str));
        }
    }

    /**
     * Same as the method above, but keeps only repeat keys that are homToHrpiMap translations of
     * fieldNames. For example, fieldNames [peremail] turns phone-email- into just the email label;
     * an empty fieldNames keeps all keys.
     */
    private void buildValidPersonMsg(String errMsg, StringBuilder msgBulid, List<String> fieldNames) {
        String[] strs = errMsg.split("-");
        Map<String, String> msgMap = buildMsgMap();
        for (String str : strs) {
            //只提示传入字段对应的重复项
            List<String> fieldNameHrips = fieldNames.stream().map(fieldName -> homToHrpiMap.getOrDefault(fieldName, "")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(fieldNames) || fieldNameHrips.contains(str)) {
                msgBulid.append(msgMap.get(str));
            }
        }
    }

    /**
     * Multi-key check for first-time onboarding; delegates with isReOnBrd set to false.
     */
    @Override
    public Map<String, String> validPersonIsExist(List<Map<String, Object>> checkList, List<String> keyNames) {
        return this.validPersonIsExist(checkList, keyNames, false);
    }

    /**
     * Multi-key check. The key for each reply entry is rebuilt from its values in keyNames order,
     * so callers must build the bill-side key from the same list in the same order.
     */
    @Override
    public Map<String, String> validPersonIsExist(List<Map<String, Object>> checkList, List<String> keyNames, boolean isReOnBrd) {
        if (CollectionUtils.isEmpty(checkList)) {
            return new HashMap<>(1);
        }
        LOGGER.info("===start checkPerson params===");
        List<Map<String, Object>> checkPersonList = this.checkPerson(checkList);
        if (CollectionUtils.isEmpty(checkPersonList)) {
            LOGGER.error("checkPersonList is empty");
            return new HashMap<>(1);
        }
        LOGGER.info("===end checkPerson ===");
        Map<String, String> resMap = new HashMap<>(checkPersonList.size());

        for (Map<String, Object> checkPersonMap : checkPersonList) {
            String key;
            // Empty keyNames falls back to cardno followed directly by phone.
            if (CollectionUtils.isEmpty(keyNames)) {
                key = String.valueOf(checkPersonMap.get("cardno")) + checkPersonMap.get("phone");
            } else {
                StringBuilder builder = new StringBuilder();
                for (String str : keyNames) {
                    // keyNames hold bill field names; each is translated to its service key before
                    // the reply is read.
                    String keyName = homToHrpiMap.get(str);
                    Object value = checkPersonMap.get(keyName);
                    builder.append(value instanceof String ? value.toString().trim() : value).append('-');
                }
                key = builder.toString();
            }
            this.handleCheckPersonResult(checkPersonMap, resMap, key, isReOnBrd);
        }
        return resMap;
    }

    /**
     * Collects repeat keys first from checkhr, with no forbidden filtering, and then from
     * checkbos, where re-onboarding keeps only entries whose isforbidden is 0. The collected
     * string is stored only when the service result is false and at least one key survived.
     * Otherwise the key is marked "true", so a false result with no surviving key still passes.
     */
    private void handleCheckPersonResult(Map<String, Object> checkPersonMap, Map<String, String> resMap, String key, boolean isReOnBrd) {
        LOGGER.info("isReOnBrd:{}", isReOnBrd);
        // Each reply entry must carry a boolean result; unboxing a missing value would throw.
        boolean res = (boolean) checkPersonMap.get("result");

        StringBuilder strBuild = new StringBuilder();
        // 员工档案规则判断
        this.checkRepeatKey(checkPersonMap, strBuild, "checkhr", false);
        // 入职档案是否可再入职判断（重新入职情况）
        this.checkRepeatKey(checkPersonMap, strBuild, "checkbos", isReOnBrd);

        String msg = strBuild.toString();
        if (!res && !HRStringUtils.isEmpty(msg)) {
            resMap.put(key, msg);
        } else {
            resMap.put(key, "true");
        }
    }

    /**
     * Notifies three recipient groups per bill: its teacher, the superiors of its role (only for
     * bills with both aposition and role), and the main charge of its admin organization (every
     * bill). Any exception is caught and logged, and a failure in one stage skips all the stages
     * after it.
     */
    @Override
    public void sendMessageToLeaderAndTeacher(List<DynamicObject> dys) {
        try {
            List<Long> teacherIdList = new ArrayList<>(dys.size());
            List<Long> roleIdList = new ArrayList<>(dys.size());
            Map<Long, Long> teachOnbrdMap = new HashMap<>(dys.size());
            Map<Long, List<Long>> leaderOnbrdMap = new HashMap<>(dys.size());
            Map<Long, List<Long>> responOnbrdMap = new HashMap<>(dys.size());

            List<DynamicObject> leaderOnbrdList = new ArrayList<>(dys.size());
            List<DynamicObject> responOnbrdList = new ArrayList<>(dys.size());
            // Contact fields read for every recipient: phone, person id, personal email and person
            // name.
            String selProp = new StringBuilder()
                    .append("phone").append(",")
                    .append("person.id").append(",")
                    .append("peremail").append(",")
                    .append("person.name").toString();
            // teachOnbrdMap keeps one teacher per bill id; teacherIdList may repeat an id when
            // several bills share a teacher.
            for (DynamicObject dy : dys) {
                DynamicObject teacherDy = dy.getDynamicObject("teacher");
                if (teacherDy != null) {
                    teacherIdList.add(teacherDy.getLong("id"));
                    teachOnbrdMap.put(dy.getLong("id"), teacherDy.getLong("id"));
                }
                DynamicObject apositionDy = dy.getDynamicObject("aposition");
                if (apositionDy != null) {
                    DynamicObject roleDy = dy.getDynamicObject("role");
                    if (roleDy != null) {
                        roleIdList.add(roleDy.getLong("id"));
                        leaderOnbrdList.add(dy);
                    }
                }
                // Every bill goes to the organization-charge lookup, whether or not it has a
                // teacher or role.
                responOnbrdList.add(dy);
            }
            //负责人
            LOGGER.info("===sendMessageToLeaderAndTeacher getMainChargeInfoByOrg start===");
            // The result is keyed by admin organization id and is read through each bill's
            // aadminorg in bulidResponOnbrdMap.
            Map<Long, List<Map<String, Object>>> responMap = IPersonFileIntegrateService.getInstance().
                    getListMainChargeInfoByOrg(responOnbrdList.toArray(new DynamicObject[dys.size()]));
            LOGGER.info("===sendMessageToLeaderAndTeacher getMainChargeInfoByOrg end===");
            if (!CollectionUtils.isEmpty(responMap)) {
                if (!CollectionUtils.isEmpty(responOnbrdList) && !CollectionUtils.isEmpty(responMap)) {
                    responOnbrdMap = this.bulidResponOnbrdMap(responOnbrdList, responMap);
                    LOGGER.info("===sendMessageToLeaderAndTeacher bulidResponOnbrdMap:{}===", responOnbrdMap);
                }
            }
            if (!CollectionUtils.isEmpty(roleIdList)) {
                if (!CollectionUtils.isEmpty(leaderOnbrdList)) {
                    LOGGER.info("===sendMessageToLeaderAndTeacher getLeaderByRoleIdHrpi start===");
                    // The superior lookup is keyed by role id. Bills without aposition or role
                    // were never added, so they get no leader notice.
                    Map<Long, List<Map<String, Object>>> leaderMap =
                            IPersonFileIntegrateService.getInstance().getListSuperiorByOrg(roleIdList);
                    LOGGER.info("===sendMessageToLeaderAndTeacher getLeaderByRoleIdHrpi end===");
                    if (!CollectionUtils.isEmpty(leaderMap)) {
                        leaderOnbrdMap = this.bulidLeaderOnbrdMap(leaderOnbrdList, leaderMap);
                        LOGGER.info("===sendMessageToLeaderAndTeacher bulidLeaderOnbrdMap:{}===", leaderOnbrdMap);
                    }
                }
            }
            if (!CollectionUtils.isEmpty(teacherIdList)) {
                if (!CollectionUtils.isEmpty(teachOnbrdMap)) {
                    LOGGER.info("===teachOnbrPhoneMap start===");
                    Map<Long, List<Map<Long, Map<String, String>>>> teachOnbrPhoneMap =
                            this.buildOnbrdPhoneMap(teacherIdList, teachOnbrdMap, selProp);
                    if (!CollectionUtils.isEmpty(teachOnbrPhoneMap)) {
                        LOGGER.info("===teachOnbrPhoneMap end===");
                        // Each group is sent with its own rule-engine scene, and only when at
                        // least one of its recipients has a phone.
                        ServiceFactory.getService(ISendMessageService.class).sendMessage(teachOnbrPhoneMap, RuleEngineSceneNumberEnum.HOMSCE_TEACHER_MESSAGE);
                    }
                }
            }
            if (!CollectionUtils.isEmpty(leaderOnbrdMap)) {
                LOGGER.info("===leaderOnbrdMap start===");
                Map<Long, List<Map<Long, Map<String, String>>>> leaderOnbrdPhoneMap = this.buildOnbrdPhoneMap(leaderOnbrdMap, selProp);
                if (!CollectionUtils.isEmpty(leaderOnbrdPhoneMap)) {
                    LOGGER.info("===leaderOnbrdPhoneMap end===");
                    ServiceFactory.getService(ISendMessageService.class).sendMessage(leaderOnbrdPhoneMap, RuleEngineSceneNumberEnum.HOMSCE_LEADER_MESSAGE);
                }
            }
            if (!CollectionUtils.isEmpty(responOnbrdMap)) {
                LOGGER.info("===responOnbrdMap start===");
                Map<Long, List<Map<Long, Map<String, String>>>> responListMap = this.buildOnbrdPhoneMap(responOnbrdMap, selProp);
                if (!CollectionUtils.isEmpty(responListMap)) {
                    LOGGER.info("===responListMap end===");
                    ServiceFactory.getService(ISendMessageService.class).sendMessage(responListMap, RuleEngineSceneNumberEnum.HOMSCE_RESPONSIBLE_MESSAGE);
                }
            }
        } catch (Exception exp) {
            LOGGER.error("===sendMessageToLeaderAndTeacher===", exp);
        }
    }

    /**
     * Maps each bill id to the person ids listed for its admin organization. Person values that
     * are not Long are dropped, and bills without an organization or a listed charge are left out.
     */
    private Map<Long, List<Long>> bulidResponOnbrdMap(List<DynamicObject> responOnbrdList, Map<Long, List<Map<String, Object>>> responMap) {
        Map<Long, List<Long>> responOnbrdMap = new HashMap<>(responOnbrdList.size());
        for (DynamicObject onbrd : responOnbrdList) {
            DynamicObject adminorgDy = onbrd.getDynamicObject("aadminorg");
            if (adminorgDy != null) {
                Long adminorgId = adminorgDy.getLong("id");
                List<Map<String, Object>> responList = responMap.get(adminorgId);
                if (!CollectionUtils.isEmpty(responList)) {
                    responOnbrdMap.put(onbrd.getLong("id"), responList.stream().filter(map -> map.get("person") instanceof Long)
                            .map(map -> (Long) map.get("person")).collect(Collectors.toList()));
                }
            }
        }
        return responOnbrdMap;
    }

    /**
     * Maps each bill that has an aposition to the superiors of its role.
     */
    private Map<Long, List<Long>> bulidLeaderOnbrdMap(List<DynamicObject> leaderOnbrdList, Map<Long, List<Map<String, Object>>> leaderMap) {
        Map<Long, List<Long>> leaderOnbrdMap = new HashMap<>(leaderOnbrdList.size());
        for (DynamicObject onbrd : leaderOnbrdList) {
            DynamicObject apositionDy = onbrd.getDynamicObject("aposition");
            if (apositionDy != null) {
                leaderOnbrdMapByRoles(leaderMap, leaderOnbrdMap, onbrd);
            }
        }
        return leaderOnbrdMap;
    }

    /**
     * Reads the role's superior list and keeps only person.id values that are Long. A bill without
     * a role, or whose role has no superiors, gets no entry.
     */
    private void leaderOnbrdMapByRoles(Map<Long, List<Map<String, Object>>> leaderMap, Map<Long, List<Long>> leaderOnbrdMap, DynamicObject onbrd) {
        DynamicObject roleDy = onbrd.getDynamicObject("role");
        if (roleDy != null) {
            Long roleId = roleDy.getLong("id");
            List<Map<String, Object>> superiorList = leaderMap.get(roleId);
            if (!CollectionUtils.isEmpty(superiorList)) {
                leaderOnbrdMap.put(onbrd.getLong("id"), superiorList.stream().filter(map -> map.get("person.id") instanceof Long)
                        .map(map -> (Long) map.get("person.id")).collect(Collectors.toList()));
            }
        }
    }

    /**
     * Collects every recipient id across bills into one list for a single contact query on
     * hrpi_percontact, then splits the reply per bill. Bills whose recipients have no phone are
     * left out of the result.
     */
    private Map<Long, List<Map<Long, Map<String, String>>>> buildOnbrdPhoneMap(Map<Long, List<Long>> leaderOnbrdMap, String selProp) {
        List<Long> personIdList = new ArrayList<>();
        for (Map.Entry<Long, List<Long>> entry : leaderOnbrdMap.entrySet()) {
            personIdList.addAll(entry.getValue());
        }
        List<Map<String, Object>> personAttachList = this.listBatchPropPersonAttachs(personIdList, selProp, "hrpi_percontact");
        if (CollectionUtils.isEmpty(personAttachList)) {
            return new HashMap<>(1);
        }
        Map<Long, List<Map<Long, Map<String, String>>>> phoneMap = new HashMap<>(leaderOnbrdMap.size());
        for (Map.Entry<Long, List<Long>> entry : leaderOnbrdMap.entrySet()) {
            Long onbrdId = entry.getKey();
            List<Long> pesontTmpList = entry.getValue();
            List<Map<Long, Map<String, String>>> phoneList = this.buildPhoneList(personAttachList, pesontTmpList);
            if (!CollectionUtils.isEmpty(phoneList)) {
                phoneMap.put(onbrdId, phoneList);
            }
        }
        return phoneMap;
    }

    /**
     * Builds a one-entry map from person id to name, phone and email for each contact row of the
     * given person that has a phone; several such rows give several entries. pesonIdTmp must be
     * non-null.
     */
    private List<Map<Long, Map<String, String>>> buildPhoneList(List<Map<String, Object>> personAttachList, Long pesonIdTmp) {
        List<Map<Long, Map<String, String>>> phoneList = new ArrayList<>();
        for (Map<String, Object> map : personAttachList) {
            Long personId = (Long) map.get("person.id");
            String personName = (String) map.get("person.name");
            String phone = (String) map.get("phone");
            String email = (String) map.get("peremail");
            if (!HRStringUtils.isEmpty(phone) && pesonIdTmp.equals(personId)) {
                Map<Long, Map<String, String>> tmpMap = new HashMap<>(1);
                Map<String, String> concatMap = new HashMap<>(16);
                concatMap.put("phone", phone);
                concatMap.put("name", personName);
                concatMap.put("email", email);
                tmpMap.put(personId, concatMap);
                phoneList.add(tmpMap);
            }
        }
        return phoneList;
    }

    /**
     * List counterpart of the single-id builder: keeps contact rows that have a phone and whose
     * person id is in the given list.
     */
    private List<Map<Long, Map<String, String>>> buildPhoneList(List<Map<String, Object>> personAttachList, List<Long> pesontTmpList) {
        List<Map<Long, Map<String, String>>> phoneList = new ArrayList<>();
        for (Map<String, Object> map : personAttachList) {
            Long personId = (Long) map.get("person.id");
            String personName = (String) map.get("person.name");
            String phone = (String) map.get("phone");
            String email = (String) map.get("peremail");
            if (!HRStringUtils.isEmpty(phone) && pesontTmpList.contains(personId)) {
                Map<Long, Map<String, String>> tmpMap = new HashMap<>(1);
                Map<String, String> concatMap = new HashMap<>(16);
                concatMap.put("name", personName);
                concatMap.put("phone", phone);
                concatMap.put("email", email);

                tmpMap.put(personId, concatMap);
                phoneList.add(tmpMap);
            }
        }
        return phoneList;
    }

    /**
     * Teacher variant: one contact query for all teacher ids, after which each bill receives the
     * entries for its single teacher.
     */
    private Map<Long, List<Map<Long, Map<String, String>>>> buildOnbrdPhoneMap(List<Long> personIdList, Map<Long, Long> onbrdMap, String selProp) {
        List<Map<String, Object>> personAttachList = this.listBatchPropPersonAttachs(personIdList, selProp, "hrpi_percontact");
        if (CollectionUtils.isEmpty(personAttachList)) {
            return new HashMap<>(1);
        }
        Map<Long, List<Map<Long, Map<String, String>>>> phoneMap = new HashMap<>(onbrdMap.size());
        for (Map.Entry<Long, Long> entry : onbrdMap.entrySet()) {
            Long onbrdId = entry.getKey();
            Long pesonIdTmp = entry.getValue();
            List<Map<Long, Map<String, String>>> phoneList = this.buildPhoneList(personAttachList, pesonIdTmp);
            if (!CollectionUtils.isEmpty(phoneList)) {
                phoneMap.put(onbrdId, phoneList);
            }
        }
        return phoneMap;
    }

    /**
     * Reads the repeat list stored under type (checkhr or checkbos); the value must be an
     * ArrayList for the cast to hold.
     */
    private void checkRepeatKey(Map<String, Object> checkPersonMap, StringBuilder strBuild, String type, boolean isValidForbidden) {
        if (checkPersonMap.get(type) != null) {
            List<Map<String, Object>> checkResultList = (ArrayList) checkPersonMap.get(type);
            buildMsg(strBuild, checkResultList, isValidForbidden);
        }
    }

    private void buildMsg(StringBuilder strBuild, List<Map<String, Object>> checkResultList, boolean isValidForbidden) {
        if (!CollectionUtils.isEmpty(checkResultList)) {
            for (Map<String, Object> bosMap : checkResultList) {
                // A repeat key already in the builder is not added again, so several matching
                // rules on one field give one label; the test is a substring search over the whole
                // string. With isValidForbidden set, an entry passes only if isforbidden reads 0,
                // so a re-onboarding checkbos entry with isforbidden 1 adds nothing.
                String repeatKey = (String) bosMap.get("repeatkey");
                // 添加重复key判断，多项重复配置时，减少提示数量
                if (!strBuild.toString().contains(repeatKey) && (!isValidForbidden || HRStringUtils.equals(bosMap.get("isforbidden").toString(), "0"))) {
                    strBuild.append(repeatKey).append('-');
                }
            }
        }
    }

    /**
     * Labels for the repeat keys that messages can name: phone, number, email and cardno. A new
     * map is built on every call.
     */
    private Map<String, String> buildMsgMap() {
        Map<String, String> buildMap = new HashMap<>(4);
        buildMap.put("phone", ResManager.loadKDString("\"联系电话\"", "HomToHrpi_1", "hr-hom-business"));
        buildMap.put("number", ResManager.loadKDString("\"工号\"", "HomToHrpi_2", "hr-hom-business"));
        buildMap.put("email", ResManager.loadKDString("\"电子邮箱\"", "HomToHrpi_3", "hr-hom-business"));
        buildMap.put("cardno", ResManager.loadKDString("\"证件号码\"", "HomToHrpi_4", "hr-hom-business"));
        return buildMap;
    }

    /**
     * Generic query through the hrpi person sync service. Any exception is logged and turned into
     * a null return, so callers must handle null as well as an empty array.
     */
    @Override
    public DynamicObject[] listFieldsFilterInfo(String selectFields, QFilter custFilter, String entityName) {
        LOGGER.info("HomToHrpiAppService_listFieldsFilterInfo_entityName:{},selectFields:{}", entityName, selectFields);
        try {
            DynamicObject[] result = (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonSyncService", "listFieldsFilterInfo", new Object[]{selectFields, custFilter, entityName});
            LOGGER.info("HomToHrpiAppService_listFieldsFilterInfo_size:{}", ArrayUtils.isEmpty(result) ? 0 : result.length);
            return result;
        } catch (Exception ext) {
            LOGGER.error("HomToHrpiAppService_listFieldsFilterInfo_error", ext);
            return null;
        }
    }

    /**
     * Passes the parameters unchanged to the hrpi generic query service and casts its reply; there
     * is no empty-input check here.
     */
    @Override
    public Map<String, Map<String, Object>> queryEmployeeInfo(Map<String, Object> queryParams) {
        LOGGER.info("###IHRPIPersonGenericQueryService.queryEmployeeInfo params:{}", queryParams);
        return (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonGenericQueryService", "queryEmployeeInfo", new Object[]{queryParams});
    }

    /**
     * Calls the hpfs person change service through invokeHRService, unlike the hrpi calls, which
     * use invokeHRMPService.
     */
    @Override
    public Map<String, List<DynamicObject>> getHCFInfoForReOnboard(Long employeeId) {
        LOGGER.info("###IHPFSPersonChgService.getHCFInfoForReOnboard params:{}", employeeId);
        return (Map<String, List<DynamicObject>>) HRMServiceHelper.invokeHRService("hpfs", "IHPFSPersonChgService", "getHCFInfoForReOnboard", new Object[]{employeeId});
    }

    /**
     * Looks up appoint-removal relations for one employee and dispatch number, reading the listed
     * fields from hrpi_appointremoverel.
     */
    @Override
    public DynamicObject[] queryAppointRemovErels(Long employeeId, String appdispatchnum) {
        LOGGER.info("###HomToHrpiAppService.queryAppointRemovErels param employeeId:{},appdispatchnum:{}", employeeId, appdispatchnum);
        String selectFields = String.format("%s,%s,%s,%s,%s,%s,%s", "company", "adminorgvid", "positionvid", "empposrel", "jobvid", "stdpositionvid", "apositiontype");
        // All five conditions are joined with and: employee id, dispatch number, appointtypestatus
        // 1, empposrel 0 and businessstatus 1.
        QFilter qFilters = new QFilter("employee", "=", employeeId)
                .and(new QFilter("appointdispatchnymber", "=", appdispatchnum))
                .and(new QFilter("appointtypestatus", "=", "1"))
                .and(new QFilter("empposrel", "=", 0))
                .and(new QFilter("businessstatus", "=", "1"));
        String entityName = "hrpi_appointremoverel";
        // Routed through invokeBizService with the hrmp cloud and the hrpi app, rather than
        // through invokeHRMPService as in listFieldsFilterInfo.
        DynamicObject[] appointRemovErels = (DynamicObject[]) HRMServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonSyncService", "listFieldsFilterInfo", new Object[]{selectFields, qFilters, entityName});
        LOGGER.info("###HomToHrpiAppService.queryAppointRemovErels result appointRemovErels length is :{}", appointRemovErels.length);
        return appointRemovErels;
    }

}
