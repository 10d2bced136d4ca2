/*
 * Builds the rule input for onboarding bills of people who were employed before, by collecting
 * their earlier employment records into one parameter map per bill. A bill's employee leads to a
 * person, and that person's personindexid leads to every person record that shares it. The newest
 * hspm_ermanfile (by bsed) across those persons picks the "latest person". That person's job
 * relation, enterprise relation, employee and quit file are then loaded. getInputParams does this
 * one query at a time for a single bill, while batchGetInputParams runs one query per entity for
 * all bills and joins the results through maps keyed by bill, employee, person and personindexid.
 * Most lookups pass through setQFilter, which limits them to current-version, valid-status rows.
 */
package kd.hr.hom.business.application.common;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hom.business.application.hrpi.IHomToHrpiAppService;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.base.IHomConfigDomainService;
import kd.hr.hom.common.enums.EmployeeNoSchemeEnum;
import kd.hr.hom.common.enums.ViewTypeEnum;
import kd.hr.hom.common.util.DateUtils;

/**
 * Holds only constants and no mutable instance state, so the one instance returned by getInstance
 * serves every caller.
 */
public class ReentryRuleService {
    private static Log LOGGER = LogFactory.getLog(ReentryRuleService.class);

    /**
     * Keys of the rule parameter map: Person1 holds the latest ermanfile, Person2 the latest
     * enterprise relation and Person3 the latest job relation, in both getInputParams and
     * batchGetInputParams.
     */
    private static final String PERSON_2 = "Person2";
    private static final String PERSON_3 = "Person3";
    private static final String PERSON_1 = "Person1";

    /**
     * Created eagerly when the class loads; the constructor is never called elsewhere in this
     * class.
     */
    private static final ReentryRuleService RULE_SERVICE = new ReentryRuleService();

    /**
     * Entity names queried below; each is paired with one of the select lists that follow.
     */
    private static final String HRPI_EMPLOYEE = "hrpi_employee";
    private static final String HRPI_EMPNONENTREL = "hrpi_empnonentrel";
    private static final String HSPM_ERMANFILE = "hspm_ermanfile";
    private static final String HRPI_EMPJOBREL = "hrpi_empjobrel";
    private static final String HRPI_EMPENTREL = "hrpi_empentrel";
    private static final String HRPI_PERSON = "hrpi_person";
    private static final String HTM_QUITFILEINFO = "htm_quitfileinfo";

    /**
     * Select lists for the queries; callers read references such as "person.id" or
     * "person.personindexid" from the rows these return.
     */
    private static final String HRPI_EMPLOYEE_SELECT = "person,mid";
    private static final String HRPI_PERSON_SELECT = "id,personindexid";
    private static final String HSPM_ERMANFILE_SELECT = "person,bsed,enddate,empgroup,affiliateadminorg,dependency,cmpemp,org,hbsscmpemp";
    private static final String HRPI_EMPJOBREL_SELECT = "jobgradescm,joblevelscm,jobseq,jobfamily,jobclass,jobscm," +
        "hrbu,position,job,jobgrade,joblevel,company,adminorg,enddate,person";
    private static final String HRPI_EMPENTREL_SELECT = "enterprise,laborreltype,laborrelstatus,laborsubcate,labrelstatusprd,firststartdate,servicelength,adjustlength,startdate,enddate,lastworkdate,sysenddate,person";
    private static final String HRPI_EMPNONENTREL_SELECT = "id,person";

    public static ReentryRuleService getInstance() {
        return RULE_SERVICE;
    }

    /**
     * Looks up the employee with the business-status filter and returns the id of its person; when
     * several rows match, the first array element wins, and no match gives null.
     */
    public Long getPersonId(Long empId) {
        QFilter qFilter = new QFilter("id", QCP.equals, empId);
        DynamicObject[] employees = IHomToHrpiAppService.getInstance().listFieldsFilterInfo(HRPI_EMPLOYEE_SELECT, setQFilter(qFilter, true), HRPI_EMPLOYEE);
        if (ArrayUtils.isEmpty(employees)) {
            return null;
        }
        DynamicObject employee = employees[0];
        DynamicObject person = employee.getDynamicObject("person");
        return person.getLong("id");
    }

    /**
     * Maps each employee id to its person id; if two rows share an id, the later row's person
     * replaces the earlier one.
     */
    public Map<Long, Long> batchGetPersonId(Set<Long> empIds) {
        QFilter qFilter = new QFilter("id", QCP.in, empIds);
        DynamicObject[] employees = IHomToHrpiAppService.getInstance().listFieldsFilterInfo(HRPI_EMPLOYEE_SELECT, setQFilter(qFilter, true), HRPI_EMPLOYEE);
        if (ArrayUtils.isEmpty(employees)) {
            return new HashMap<>(0);
        }

        return Arrays.stream(employees).collect(Collectors.toMap(emp -> emp.getLong("id"),
                emp -> emp.getLong("person.id"), (oldV, newV) -> newV));
    }

    /**
     * Runs an arbitrary select on the given entity with the version and status conditions added,
     * and returns the first row or null when nothing matches.
     */
    public DynamicObject getCommonPersonObj(String entityName, String selectStr, QFilter qFilter, boolean business) {
        DynamicObject[] dynamicObjects = IHomToHrpiAppService.getInstance().listFieldsFilterInfo(selectStr, setQFilter(qFilter, business), entityName);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }
        return dynamicObjects[0];
    }

    /**
     * Expands one person to every person record with the same personindexid, e.g. person 10 with
     * index 500, where persons 10, 11 and 12 carry 500, gives [10, 11, 12]; a null or unknown
     * person gives an empty list.
     */
    List<Long> getPersonIds(Long personId) {
        if (Objects.isNull(personId)) {
            return new ArrayList<>(0);
        }
        QFilter qFilter = new QFilter("id", QCP.equals, personId);
        // business is false here, so person records are not limited by businessstatus, only by
        // version and data status.
        DynamicObject[] persons = IHomToHrpiAppService.getInstance().listFieldsFilterInfo(HRPI_PERSON_SELECT, setQFilter(qFilter, false), HRPI_PERSON);
        if (ArrayUtils.isEmpty(persons)) {
            return new ArrayList<>(0);
        }
        DynamicObject person = persons[0];
        long personIndexId = person.getLong("personindexid");
        QFilter personFilter = new QFilter("personindexid", QCP.equals, personIndexId);
        DynamicObject[] allPerson = IHomToHrpiAppService.getInstance().listFieldsFilterInfo(HRPI_PERSON_SELECT, setQFilter(personFilter, false), HRPI_PERSON);
        if (ArrayUtils.isEmpty(allPerson)) {
            return new ArrayList<>(0);
        }
        return Arrays.stream(allPerson).map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Batch form of getPersonIds whose result is keyed by personindexid, not person id, e.g.
     * persons 10 and 11 with index 500 give {500: [10, 11]}.
     */
    private Map<Long, List<Long>> batchGetPersonIds(Map<Long, Long> personAndPersonindexidMap) {
        QFilter personFilter = new QFilter("personindexid", QCP.in, personAndPersonindexidMap.values());
        DynamicObject[] allPerson = IHomToHrpiAppService.getInstance().listFieldsFilterInfo(HRPI_PERSON_SELECT, setQFilter(personFilter, false), HRPI_PERSON);
        if (ArrayUtils.isEmpty(allPerson)) {
            return new HashMap<>(0);
        }

        Map<Long, List<Long>> resultMap = new HashMap<>(personAndPersonindexidMap.size());
        for (DynamicObject person : allPerson) {
            long personindexid = person.getLong("personindexid");
            // getOrDefault followed by put builds each group; a new list is created only for the
            // first person of an index.
            List<Long> personIdList = resultMap.getOrDefault(personindexid, new ArrayList<>());
            personIdList.add(person.getLong("id"));
            resultMap.put(personindexid, personIdList);
        }
        return resultMap;
    }

    /**
     * Reads every ermanfile of the listed persons and returns the one with the latest bsed
     * together with the id of the person who owns it; an empty list or no files give a tuple of
     * two nulls.
     */
    Tuple<Long, DynamicObject> getLastErmanfile(List<Long> personIds) {

        if (CollectionUtils.isEmpty(personIds)) {
            return new Tuple<>(null, null);
        }
        QFilter qFilter = new QFilter("person", QCP.in, personIds);
        DynamicObject[] ermanfiles = IHomToHrpiAppService.getInstance().listFieldsFilterInfo(HSPM_ERMANFILE_SELECT, setQFilter(qFilter, true), HSPM_ERMANFILE);
        if (ArrayUtils.isEmpty(ermanfiles)) {
            return new Tuple<>(null, null);
        }
        //latest bsed first
        List<DynamicObject> ermanfileList = Arrays.stream(ermanfiles).sorted(Comparator.comparing(dy -> dy.getDate("bsed"), Comparator.reverseOrder())).collect(Collectors.toList());
        DynamicObject dynamicObject = ermanfileList.get(0);
        // item1 is the "latest person" whose relations getInputParams loads next, which may differ
        // from the person on the bill.
        return new Tuple<>(dynamicObject.getLong("person.id"), dynamicObject);
    }

    /**
     * Latest ermanfile per personindexid; also fills the latest person id per personindexid.
     *
     * @param personIdsMap
     * @param personindexidAndLatestPersonMap
     * @return
     */
    private Map<Long, DynamicObject> batchGetLastErmanfile(Map<Long, List<Long>> personIdsMap, Map<Long, Long> personindexidAndLatestPersonMap) {
        // An empty map returns at once, leaving the caller's latest-person map untouched.
        if (CollectionUtils.isEmpty(personIdsMap)) {
            return new HashMap<>(0);
        }

        // All person ids of all indexes are flattened into one list so that a single query covers
        // every bill.
        List<Long> personIds = personIdsMap.entrySet().stream().map(entry -> entry.getValue()).flatMap(Collection::stream).collect(Collectors.toList());
        QFilter qFilter = new QFilter("person", QCP.in, personIds);
        DynamicObject[] ermanfiles = IHomToHrpiAppService.getInstance().listFieldsFilterInfo(HSPM_ERMANFILE_SELECT, setQFilter(qFilter, true), HSPM_ERMANFILE);
        if (ArrayUtils.isEmpty(ermanfiles)) {
            return new HashMap<>(0);
        }

        Map<Long, DynamicObject> resultMap = new HashMap<>();
        // Groups by the personindexid read from each file's person, so the result keys are the
        // indexes that actually have files.
        Map<Long, List<DynamicObject>> ermanfileMap = Arrays.stream(ermanfiles)
                .collect(Collectors.groupingBy(ermanfile -> ermanfile.getLong("person.personindexid")));
        ermanfileMap.forEach((personindexid, ermanfileList) -> {
            //latest bsed first
            List<DynamicObject> list = ermanfileList.stream()
                    .sorted(Comparator.comparing(dy -> dy.getDate("bsed"), Comparator.reverseOrder()))
                    .collect(Collectors.toList());

            DynamicObject lastestErmanfile = list.get(0);
            // Writes into the caller's map as a side effect, so the caller must pass a mutable
            // map; batchGetInputParams uses it to choose whose relations to load.
            personindexidAndLatestPersonMap.put(lastestErmanfile.getLong("person.personindexid"), lastestErmanfile.getLong("person.id"));
            resultMap.put(lastestErmanfile.getLong("person.personindexid"), lastestErmanfile);
        });
        return resultMap;
    }

    /**
     * Returns the latest ermanfile per personindexid for files whose filetype is 1050; an empty
     * list returns the empty map without a query.
     */
    public Map<Long, DynamicObject> getLastErmanfiles(List<Long> personIndexIds) {
        Map<Long, DynamicObject> resultMap = Maps.newHashMapWithExpectedSize(personIndexIds.size());
        if (CollectionUtils.isEmpty(personIndexIds)) {
            return resultMap;
        }
        QFilter qFilter = new QFilter("person.personindexid", QCP.in, personIndexIds);
        DynamicObject[] ermanfiles = IHomToHrpiAppService.getInstance().listFieldsFilterInfo(HSPM_ERMANFILE_SELECT, setQFilter(qFilter, true).and(new QFilter("filetype", QCP.equals, Long.valueOf(1050L))), HSPM_ERMANFILE);
        if (ArrayUtils.isEmpty(ermanfiles)) {
            return resultMap;
        }
        //latest bsed first
        List<DynamicObject> ermanfileList = Arrays.stream(ermanfiles).sorted(
                Comparator.comparing(dy -> dy.getDate("bsed"), Comparator.reverseOrder())
        ).collect(Collectors.toList());

        // The rows are already newest-first, so the merge keeps k1, the row with the later bsed,
        // when two files share an index.
        return ermanfileList.stream().collect(Collectors.toMap(data -> data.getLong("person.personindexid"),
                data -> data,
                (k1, k2) -> k1));
    }

    /**
     * Latest job relation of a person, meaning the row with the greatest enddate; a null id or no
     * rows give null.
     */
    public DynamicObject getEmpjobrelByPersonId(Long personId) {
        return getDynamicObject(personId, HRPI_EMPJOBREL_SELECT, HRPI_EMPJOBREL);
    }

    /**
     * Keyed by person id, with one row per person, the one with the greatest enddate.
     */
    private Map<Long, DynamicObject> batchGetEmpjobrelByPersonId(Set<Long> personIds) {
        return batchGetDynamicObject(personIds, HRPI_EMPJOBREL_SELECT, HRPI_EMPJOBREL);
    }

    public DynamicObject getEmpentrelByPersonId(Long personId) {
        return getDynamicObject(personId, HRPI_EMPENTREL_SELECT, HRPI_EMPENTREL);
    }

    public Map<Long, DynamicObject> batchGetEmpentrelByPersonId(Set<Long> personIds) {
        return batchGetDynamicObject(personIds, HRPI_EMPENTREL_SELECT, HRPI_EMPENTREL);
    }

    /**
     * Shared single-person lookup: queries by person with the business-status filter and keeps the
     * row whose enddate is greatest, so selectStr must contain enddate.
     */
    private DynamicObject getDynamicObject(Long personId, String selectStr, String entityName) {
        if (Objects.isNull(personId)) {
            return null;
        }
        QFilter qFilter = new QFilter("person", QCP.equals, personId);
        DynamicObject[] dynamicObjects = IHomToHrpiAppService.getInstance().listFieldsFilterInfo(selectStr, setQFilter(qFilter, true), entityName);
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            return null;
        }
        List<DynamicObject> list = Arrays.stream(dynamicObjects).sorted(Comparator.comparing(dy -> dy.getDate("enddate"), Comparator.reverseOrder())).collect(Collectors.toList());
        return list.get(0);
    }

    /**
     * Batch form of getDynamicObject: groups rows by person id and keeps the greatest enddate for
     * each person; an empty set returns an empty map without querying, and selectStr must include
     * both person and enddate.
     */
    private Map<Long, DynamicObject> batchGetDynamicObject(Set<Long> personIds, String selectStr, String entityName) {
        if (personIds.isEmpty()) {
            return new HashMap<>(0);
        }
        QFilter qFilter = new QFilter("person", QCP.in, personIds);
        DynamicObject[] dynamicObjects = IHomToHrpiAppService.getInstance().listFieldsFilterInfo(selectStr, setQFilter(qFilter, true), entityName);
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            return new HashMap<>(0);
        }
        Map<Long, DynamicObject> resultMap = new HashMap<>();
        Map<Long, List<DynamicObject>> dyMap = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dy -> dy.getLong("person.id")));
        dyMap.forEach((personId, list) ->{
            List<DynamicObject> orderList = list.stream().sorted(Comparator.comparing(dy -> dy.getDate("enddate"), Comparator.reverseOrder())).collect(Collectors.toList());
            resultMap.put(personId, orderList.get(0));
        });
        return resultMap;
    }

    /**
     * Counts non-enterprise relation rows across all given persons; it returns -1 both for an
     * empty list and when no rows are found, so 0 is never returned and getInputParams adds
     * "count" only for values of 0 or more.
     */
    public int getEmpnonentrelNum(List<Long> personIds) {
        if (CollectionUtils.isEmpty(personIds)) {
            return -1;
        }
        QFilter qFilter = new QFilter("person", QCP.in, personIds);
        DynamicObject[] dynamicObjects = IHomToHrpiAppService.getInstance().listFieldsFilterInfo(HRPI_EMPNONENTREL_SELECT, setQFilter(qFilter, true), HRPI_EMPNONENTREL);
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            return -1;
        }
        return dynamicObjects.length;
    }

    /**
     * Per-personindexid count of non-enterprise relation rows; indexes with no rows are absent
     * from the map, so batchGetInputParams omits "count" for them.
     */
    private Map<Long, Integer> batchGetEmpnonentrelNum(Map<Long, List<Long>> personIdsMap) {
        List<Long> personIds = personIdsMap.entrySet().stream().map(entry -> entry.getValue()).flatMap(Collection::stream).collect(Collectors.toList());
        Map<Long, Integer> resultMap = new HashMap<>();
        if (CollectionUtils.isEmpty(personIds)) {
            return resultMap;
        }
        new HRBaseServiceHelper(HRPI_EMPNONENTREL);
        QFilter qFilter = new QFilter("person", QCP.in, personIds);
        DynamicObject[] dynamicObjects = IHomToHrpiAppService.getInstance().listFieldsFilterInfo(HRPI_EMPNONENTREL_SELECT, setQFilter(qFilter, true), HRPI_EMPNONENTREL);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return resultMap;
        }
        // Each group from groupingBy has at least one element, so every index found gets an entry.
        Map<Long, List<DynamicObject>> collect = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dy -> dy.getLong("person.personindexid")));
        collect.forEach((personindexid, list) -> {
            if (list.size() >= 1) {
                resultMap.put(personindexid, list.size());
            }
        });
        return resultMap;
    }

    /**
     * Employee id of the person's employee row with the greatest enddate, or null when the person
     * is null or has none.
     */
    public Long getEmployeeIdByPersonId(Long personId) {
        DynamicObject employee = getDynamicObject(personId, "enddate", HRPI_EMPLOYEE);
        if (Objects.isNull(employee)) {
            return null;
        }
        return employee.getLong("id");
    }

    /**
     * Maps person id to employee id (not the reverse), using the employee row with the greatest
     * enddate for each person.
     */
    public Map<Long, Long> batchGetEmployeeIdByPersonId(Set<Long> personIds) {
        Map<Long, DynamicObject> employeeMap = batchGetDynamicObject(personIds, "enddate,person", HRPI_EMPLOYEE);
        if (employeeMap == null || employeeMap.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<Long, Long> resultMap = new HashMap<>(employeeMap.size());
        employeeMap.forEach((personId, employee) -> resultMap.put(personId, employee.getLong("id")));
        return resultMap;
    }

    /**
     * Reads the quit file through HomCommonRepository with only the employee condition, without
     * the version or status conditions used for the hrpi lookups, and returns the first row.
     */
    public DynamicObject getQuitfileinfoByEmployeeId(Long employeeId) {
        QFilter qFilter = new QFilter("employee", QCP.equals, employeeId);
        DynamicObject[] dynamicObjects = HomCommonRepository.queryDynamicObjects(HTM_QUITFILEINFO, null, qFilter);
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            return null;
        }
        return dynamicObjects[0];
    }

    /**
     * Maps employee id to quit file; when an employee has several rows, the last one in the array
     * replaces the others.
     */
    private Map<Long, DynamicObject> batchGetQuitfileinfoByEmployeeIds(Set<Long> employeeIds) {
        QFilter qFilter = new QFilter("employee", QCP.in, employeeIds);
        DynamicObject[] dynamicObjects = HomCommonRepository.queryDynamicObjects(HTM_QUITFILEINFO, null, qFilter);
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            return new HashMap<>(0);
        }

        return Arrays.stream(dynamicObjects).collect(
                Collectors.toMap(dy -> dy.getLong("employee.id"),
                        Function.identity(),
                        (oldV, newV) -> newV));
    }

    /**
     * Latest hspm_ermanfile record of the bill's person.
     *
     * @param onbrd onboarding bill
     * @return latest ermanfile, or null
     */
    public DynamicObject getLastFile(DynamicObject onbrd) {
        DynamicObject personfield = onbrd.getDynamicObject("personfield");
        if (Objects.isNull(personfield)) {
            return null;
        }
        Long empId = personfield.getLong("id");
        Date effectdate = onbrd.getDate("effectdate");
        // Same chain as getInputParams: employee, then person, then all persons sharing its index,
        // then the newest ermanfile across them.
        Long personId = getPersonId(empId);
        List<Long> personIds = getPersonIds(personId);
        Tuple<Long, DynamicObject> tuple = getLastErmanfile(personIds);
        return tuple.item2;
    }

    /**
     * Builds the rule input parameters for a re-entry bill.
     *
     * @param onbrd onboarding bill
     * @return input parameters
     */
    public Map<String, Object> getInputParams(DynamicObject onbrd) {
        // The map is returned empty when the bill has no personfield; otherwise it gets language,
        // reboard, exit and the three Person keys, plus count, exit_duration and appearances when
        // their data exists.
        Map<String, Object> map = new HashMap<>();
        DynamicObject personfield = onbrd.getDynamicObject("personfield");
        if (Objects.isNull(personfield)) {
            return map;
        }
        Long empId = personfield.getLong("id");
        Long personId = getPersonId(empId);
        List<Long> personIds = getPersonIds(personId);
        Tuple<Long, DynamicObject> tuple = getLastErmanfile(personIds);
        DynamicObject lastErmanfile = tuple.item2;
        // Relations and the quit file are fetched for the owner of the newest ermanfile; when no
        // file exists this is null and each lookup below returns null, so those map values are
        // null.
        Long lastPersonId = tuple.item1;
        LOGGER.info("lastPersonId=={}", lastPersonId);
        DynamicObject empjobrel = getEmpjobrelByPersonId(lastPersonId);
        DynamicObject empentrel = getEmpentrelByPersonId(lastPersonId);
        Long lastEmployeeId = getEmployeeIdByPersonId(lastPersonId);
        LOGGER.info("lastEmployeeId=={}", lastEmployeeId);
        DynamicObject quitfileinfo = getQuitfileinfoByEmployeeId(lastEmployeeId);
        // Language is the request's language enum name in upper case.
        map.put("language", RequestContext.get().getLang().name().toUpperCase());
        map.put("reboard", onbrd);
        map.put("exit", quitfileinfo);
        map.put(PERSON_2, empentrel);
        map.put(PERSON_3, empjobrel);
        map.put(PERSON_1, lastErmanfile);
        // count is added only when at least one non-enterprise relation exists, since the method
        // gives -1 otherwise.
        int empnonentrelNum = getEmpnonentrelNum(personIds);
        if (empnonentrelNum >= 0) {
            map.put("count", empnonentrelNum);
        }
        if (Objects.nonNull(empentrel)) {
            // Both durations come from DateUtils.getMonths: the first from the relation's enddate
            // to now, the second from its startdate to its enddate.
            int exitduration = DateUtils.getMonths(empentrel.getDate("enddate"), new Date(), false);
            map.put("exit_duration", exitduration);
            int appearances = DateUtils.getMonths(empentrel.getDate("startdate"), empentrel.getDate("enddate"), true);
            map.put("appearances", appearances);
        }
        return map;
    }

    /**
     * Builds the same map as getInputParams for many bills with one query per entity; the output
     * list follows HashMap iteration over bill ids, not the order of the input array.
     */
    public List<Map<String, Object>> batchGetInputParams(DynamicObject[] againOnbrdArray) {
        Map<Long, DynamicObject> onbrdMap = new HashMap<>(againOnbrdArray.length);
        Map<Long, Long> onbrdHRParsonMap = new HashMap<>(againOnbrdArray.length);
        // Bills are keyed by id, so repeated ids collapse to one entry; bills without personfield
        // are still kept and get no employee mapping.
        for (DynamicObject onbrd : againOnbrdArray) {
            long billId = onbrd.getLong("id");
            DynamicObject hrPerson = onbrd.getDynamicObject("personfield");
            if (hrPerson != null) {
                onbrdHRParsonMap.put(billId, hrPerson.getLong("id"));
            }
            onbrdMap.put(billId, onbrd);
        }

        //employee id => person
        //person => personindexid
        //personindexid => person ids
        Map<Long, Long> empAndPersonIdMap = batchGetPersonId(new HashSet<>(onbrdHRParsonMap.values()));
        Map<Long, Long> personAndPersonindexidMap = getPersonindexid(new HashSet<>(empAndPersonIdMap.values()));
        Map<Long, List<Long>> personIdsMap = batchGetPersonIds(personAndPersonindexidMap);

        //latest ermanfile and latest person per personindexid
        Map<Long, Long> personindexidAndLatestPersonMap = new HashMap<>();
        // Must run before the relation lookups, because it fills personindexidAndLatestPersonMap,
        // whose values are the only persons queried below.
        Map<Long, DynamicObject> lastestErmanfileMap = batchGetLastErmanfile(personIdsMap, personindexidAndLatestPersonMap);

        Set<Long> lastestPersonIds = new HashSet<>(personindexidAndLatestPersonMap.values());
        Map<Long, DynamicObject> empjobrelMap = batchGetEmpjobrelByPersonId(lastestPersonIds);
        Map<Long, DynamicObject> empentrelMap = batchGetEmpentrelByPersonId(lastestPersonIds);
        Map<Long, Long> employeeIdAndPersonMap = batchGetEmployeeIdByPersonId(lastestPersonIds);
        // The values of this person-to-employee map are employee ids, which is what the quit-file
        // lookup needs.
        Map<Long, DynamicObject> quitfileinfoMap = batchGetQuitfileinfoByEmployeeIds(new HashSet<>(employeeIdAndPersonMap.values()));
        Map<Long, Integer> empnonentrelNumMap = batchGetEmpnonentrelNum(personIdsMap);

        List<Map<String, Object>> inputParamList = new ArrayList<>(againOnbrdArray.length);

        // Read once for all bills instead of once per map.
        String language = RequestContext.get().getLang().name().toUpperCase();

        onbrdMap.forEach((billId, onbrd) -> {
            Map<String, Object> map = new HashMap<>();
            long empId = onbrd.getLong("personfield.id");
            // Walks the chain for this bill; any missing link gives null, and HashMap.get(null)
            // then returns null, so later values become null instead of throwing.
            Long personindexid = personAndPersonindexidMap.get(empAndPersonIdMap.get(empId));
            Long lastestPersonId = personindexidAndLatestPersonMap.get(personindexid);
            Long lastestEmpolyeeId = employeeIdAndPersonMap.get(lastestPersonId);
            DynamicObject empentrel = empentrelMap.get(lastestPersonId);
            map.put("language", language);
            map.put("reboard", onbrd);
            map.put("exit", quitfileinfoMap.get(lastestEmpolyeeId));
            map.put(PERSON_2, empentrel);
            map.put(PERSON_3, empjobrelMap.get(lastestPersonId));
            map.put(PERSON_1, lastestErmanfileMap.get(personindexid));
            // count is present only for indexes that had non-enterprise relation rows, matching
            // the single-bill rule.
            if (empnonentrelNumMap.containsKey(personindexid)) {
                map.put("count", empnonentrelNumMap.get(personindexid));
            }
            if (Objects.nonNull(empentrel)) {
                int exitduration = DateUtils.getMonths(empentrel.getDate("enddate"), new Date(), false);
                map.put("exit_duration", exitduration);
                int appearances = DateUtils.getMonths(empentrel.getDate("startdate"), empentrel.getDate("enddate"), true);
                map.put("appearances", appearances);
            }
            inputParamList.add(map);
        });
        return inputParamList;
    }

    /**
     * Groups parameter maps by the bill's org.number; each map must carry a DynamicObject under
     * "reboard", as the two builders above produce.
     */
    public Map<String, List<Map<String, Object>>> groupByBuNumber(List<Map<String, Object>> inputParamList) {
        Map<String, List<Map<String, Object>>> resultMap = new HashMap<>(inputParamList.size());
        inputParamList.forEach(map -> {
            DynamicObject onbrd = (DynamicObject) map.get("reboard");
            String orgNumber = onbrd.getString("org.number");

            // getOrDefault followed by put creates a group's list the first time its org number is
            // seen.
            List<Map<String, Object>> mapList = resultMap.getOrDefault(orgNumber, new ArrayList<>());
            mapList.add(map);
            resultMap.put(orgNumber, mapList);
        });
        return resultMap;
    }

    /**
     * Maps person id to personindexid without the businessstatus condition; duplicate ids keep the
     * later row.
     */
    private Map<Long, Long> getPersonindexid(HashSet<Long> personIds) {

        QFilter qFilter = new QFilter("id", QCP.in, personIds);
        if (Objects.isNull(personIds)) {
            return new HashMap<>(0);
        }
        DynamicObject[] persons = IHomToHrpiAppService.getInstance().listFieldsFilterInfo(HRPI_PERSON_SELECT, setQFilter(qFilter, false), HRPI_PERSON);
        if (ArrayUtils.isEmpty(persons)) {
            return new HashMap<>(0);
        }

        return Arrays.stream(persons).collect(Collectors.toMap(dy -> dy.getLong("id"),
                dy -> dy.getLong("personindexid"),
                (oldV, newV) -> newV));
    }

    /**
     * Adds iscurrentversion = 1 and datastatus = 1, and businessstatus = 1 when the flag is set,
     * and returns the combined filter; person lookups pass false, while relation and file lookups
     * pass true.
     */
    private QFilter setQFilter(QFilter qFilter, boolean businesss) {
        qFilter = qFilter.and("iscurrentversion", QCP.equals, "1").and("datastatus", QCP.equals, "1");
        if (businesss) {
            qFilter = qFilter.and("businessstatus", QCP.equals, "1");
        }
        return qFilter;
    }

    /**
     * Queries hrpi_person rows whose number is among those given, with datastatus 1, returning
     * name and number sorted by createtime, newest first; no current-version condition is applied
     * here.
     */
    public DynamicObject[] queryEmpentrelInfoByNumber(String... numbers) {
        QFilter qFilter = new QFilter("number", QCP.in, numbers).and(new QFilter(
                "datastatus", QCP.equals, "1"));
        return HomCommonRepository.queryDynamicObjects(HRPI_PERSON, "name,number", "createtime desc", qFilter);
    }

    /**
     * Whether the replace-number switch is on ("true" in config).
     */
    public boolean queryReplaceNumberSwitch() {
        // Any config value other than exactly "true", null included, turns the switch off.
        String replaceNumberSwitch = ServiceFactory.getService(IHomConfigDomainService.class)
                .getConfig("replacenumber_switch");
        return "true".equals(replaceNumberSwitch);
    }

    /**
     * Whether the bill needs a replaced employee number.
     */
    public boolean isReplaceNumber(DynamicObject dataEntity) {
        // True for every routine bill; for an again bill, true only when the numbering scheme is
        // the new-employee-number value; false for any other view type, including null.
        String viewType = dataEntity.getString("viewtype");
        String employeenoScheme = dataEntity.getString("employeenoscheme");
        return ViewTypeEnum.ROUTINE.getCode().equals(viewType) ||
                (ViewTypeEnum.AGAIN.getCode().equals(viewType) &&
                        EmployeeNoSchemeEnum.NEW_EMPLOYEE_NO.getValue().equals(employeenoScheme));
    }
}
