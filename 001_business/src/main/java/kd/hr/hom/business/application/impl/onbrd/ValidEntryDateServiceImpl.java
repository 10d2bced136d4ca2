/*
 * Checks that a re-entry onboarding's entry date is not earlier than a quit date found for the
 * person's last employee file, for a single form, for batch rows, and with separate mobile
 * wording. validEntryDateOfQuitDate first swaps raw long personfield values for hrpi_employee
 * objects. It then maps personfield.id to effectdate for re-entry bills and asks
 * getLastFileQuitDate for each employee's date. That lookup chains employee, person, person index,
 * last file, file person, and finally the latest startdate of matching hrpi_empnonentrel records.
 * The returned map holds a message only for employees whose entry date fails, and both wrapper
 * methods look up their message by personfield.id.
 */
package kd.hr.hom.business.application.impl.onbrd;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hom.business.application.common.ReentryRuleService;
import kd.hr.hom.business.application.hrpi.IHomToHrpiAppService;
import kd.hr.hom.business.application.onbrd.IValidEntryDateService;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.common.constant.BaseDataIdConstants;
import kd.hr.hom.common.entity.HomCommonWrapper;
import kd.hr.hom.common.enums.ViewTypeEnum;
import kd.hr.hom.common.util.FileServiceUtils;

/**
 * description: 由于入职日期不得早于人员最后在职个人事档案中的离职日期，人员界面录入入职日期时，添加前端判断提示，含批量调入操作
 */
public class ValidEntryDateServiceImpl implements IValidEntryDateService {
    /**
     * Every log line of this class goes through this logger.
     */
    private static final Log LOGGER = LogFactory.getLog(FileServiceUtils.class);


    /**
     * Runs one batched check with mobile set to false, then adds the message to each wrapper whose
     * personfield.id has one; rows with the same employee all get it.
     */
    @Override
    public void validEntryDateOfQuitDateByMultiEntity(List<HomCommonWrapper> rowDataWrapperList) {
        List<DynamicObject> bizDatas = rowDataWrapperList.stream().map(HomCommonWrapper::getBizData).collect(Collectors.toList());
        // The wrapped bills themselves are passed, so the personfield replacement done by
        // employeeIdToDy is also visible through the wrappers.
        Map<Long, Optional<String>> validEntryDateOfQuitDateMap = validEntryDateOfQuitDate(bizDatas.toArray(new DynamicObject[0]), false);
        for (HomCommonWrapper homCommonWrapper : rowDataWrapperList) {
            DynamicObject bizData = homCommonWrapper.getBizData();
            // Rows without an entry in the result map get no message.
            Optional<String> message = validEntryDateOfQuitDateMap.getOrDefault(bizData.getLong("personfield.id"), Optional.empty());
            message.ifPresent(homCommonWrapper::addErrMsg);
        }
    }

    /**
     * 入职日期不得早于人员最后在职个人事档案中的离职日期
     *
     * @param onBrdBills
     */
    @Override
    public Map<Long, Optional<String>> validEntryDateOfQuitDate(DynamicObject[] onBrdBills, boolean mobile) {
        LOGGER.info("###validOnbrdDateOfQuitDate-start");
        // 兼容mob端人员是long传值的情况
        employeeIdToDy(onBrdBills);
        // Sized to the bill count because at most one message is stored per employee.
        Map<Long, Optional<String>> resultMap = Maps.newHashMapWithExpectedSize(onBrdBills.length);
        // 获取入职日期和人员id的关系
        Map<Long, Date> idAndEffectDate = Arrays.stream(onBrdBills).filter(data -> data.getDate("effectdate") != null).filter(data -> ViewTypeEnum.AGAIN.getCode().equals(data.getString("viewtype"))).collect(Collectors.toMap(data -> data.getLong("personfield.id"), data -> data.getDate("effectdate"), (k1, k2) -> k1));
        LOGGER.info("###validOnbrdDateOfQuitDate-IdAndEffectDate {}", idAndEffectDate);
        // Without a re-entry bill nothing is queried, and an empty map is returned.
        if (CollectionUtils.isEmpty(idAndEffectDate)) {
            return resultMap;
        }
        // 获取在职档案最晚离职日期和人员id的关系
        Map<Long, Date> lastFileQuitDate = getLastFileQuitDate(onBrdBills);
        for (Map.Entry<Long, Date> entry : idAndEffectDate.entrySet()) {
            Long id = entry.getKey();
            // Employees whose chain of lookups found no date get null here and are skipped.
            Date quitDate = lastFileQuitDate.get(id);
            // 对入职日期和离职日期进行校验
            if (quitDate != null && HRDateTimeUtils.dayBefore(entry.getValue(), quitDate)) {
                // Reached only when dayBefore reports the entry date before the quit date; the
                // quit date is shown formatted as yyyy-MM-dd.
                String date = HRDateTimeUtils.format(quitDate, "yyyy-MM-dd");
                String message;
                // The mobile wording addresses the person entering; the other addresses the
                // operator; both format with Locale.ROOT.
                if (mobile) {
                    message = String.format(Locale.ROOT, ResManager.loadKDString("您属于再次入职，预约入职日期需大于或等于%s", "ValidEntryDateServiceImpl_0", "hr-hom-business"), date);
                } else {
                    message = String.format(Locale.ROOT, ResManager.loadKDString("该员工属于再次入职，入职日期需大于或等于%s", "ValidEntryDateServiceImpl_1", "hr-hom-business"), date);
                }
                resultMap.put(id, Optional.of(message));
            }
        }
        LOGGER.info("###validOnbrdDateOfQuitDate-end resultMap {}", resultMap);
        return resultMap;
    }

    /**
     * 将onBrdBills里personfiled=long的人员转为dy
     * @param onBrdBills
     */
    private void employeeIdToDy(DynamicObject[] onBrdBills) {
        // 兼容mob端人员是long传值的情况
        Map<Long, Long> idAndLongTypeEmployeeId = Arrays.stream(onBrdBills).filter(data -> data.getDate("effectdate") != null).filter(data -> ViewTypeEnum.AGAIN.getCode().equals(data.getString("viewtype"))).filter(data -> data.get("personfield") != null).filter(data -> data.getLong("personfield.id") == 0).collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getLong("personfield")));
        LOGGER.info("###validOnbrdDateOfQuitDate-idAndLongTypeEmployeeId {}", idAndLongTypeEmployeeId);
        // The map goes from bill id to the raw long held in personfield, for re-entry bills with
        // an effectdate whose personfield is set but reads 0 as personfield.id; bill ids must be
        // unique, since this toMap has no merge function.
        if (!CollectionUtils.isEmpty(idAndLongTypeEmployeeId)) {
            // mob端人员是long传值的时候的处理逻辑
            QFilter qFilter = new QFilter("id", "in", idAndLongTypeEmployeeId.values());
            // Loads person and id for those employee ids so getLastFileQuitDate can read
            // personfield.person.id later.
            DynamicObject[] employeeDys = HomCommonRepository.queryDynamicObjects("hrpi_employee", "person,id", qFilter);
            Map<Long, DynamicObject> employeeIdAndDys = Arrays.stream(employeeDys).collect(Collectors.toMap(data -> data.getLong("id"), data -> data, (k1, k2) -> k1));
            for (DynamicObject onBrdBill : onBrdBills) {
                // 只替换人员以long传值的单据
                if (!idAndLongTypeEmployeeId.containsKey(onBrdBill.getLong("id"))) {
                    // Bills whose personfield is already an object are left untouched.
                    continue;
                }
                // When no employee matches the stored long, personfield is set to null.
                DynamicObject employeeDy = employeeIdAndDys.get(idAndLongTypeEmployeeId.getOrDefault(onBrdBill.getLong("id"), 0L));
                // 如果service层校验使用，必须set到onBrdBills上
                onBrdBill.set("personfield", employeeDy);
            }
        }
    }

    /**
     * 针对入职日期变更时的前端校验提示
     * @param view
     */
    @Override
    public Optional<String> validEntryDateByPropertyChanged(IFormView view) {
        // Reads the form's current data entity, which already holds the changed entry date.
        DynamicObject dataEntity = view.getModel().getDataEntity();
        // Called through the service instance with mobile set to false, so the operator wording is
        // used.
        Map<Long, Optional<String>> validEntryDateOfQuitDateMap = IValidEntryDateService.getInstance().validEntryDateOfQuitDate(new DynamicObject[]{dataEntity}, false);
        Optional<String> message = validEntryDateOfQuitDateMap.getOrDefault(dataEntity.getLong("personfield.id"), Optional.empty());
        // Shows the tip on the form and also returns the Optional to the caller.
        message.ifPresent(view::showTipNotification);
        return message;
    }

    /**
     * 获取最后在职档案的离职日期
     * @param onBrdBills
     * @return
     */
    private Map<Long, Date> getLastFileQuitDate(DynamicObject[] onBrdBills) {
        LOGGER.info("###getLastFileQuitDate-start");
        // 获取离职日期，没有为null
        Map<Long, Date> resultMap = Maps.newHashMapWithExpectedSize(onBrdBills.length);
        // 调入人员和id-人员id的关系
        Map<Long, Long> idAndPersonFields = Arrays.stream(onBrdBills).filter(data -> ViewTypeEnum.AGAIN.getCode().equals(data.getString("viewtype"))).filter(data -> data.getLong("personfield.id") != 0).collect(Collectors.toMap(data -> data.getLong("personfield.id"), data -> data.getLong("personfield.person.id"), (k1, k2) -> k1));
        // Built from re-entry bills with a set personfield, mapping employee id to person id;
        // unlike the entry-date map, effectdate is not checked here.
        if (CollectionUtils.isEmpty(idAndPersonFields)) {
            LOGGER.info("###getLastFileQuitDate-idAndPersonFields is null");
            return resultMap;
        }
        // 人员指针id 和 id的关系
        QFilter qFilter = new QFilter("id", "in", idAndPersonFields.values());
        // Reads personindexid for those persons, limited to current-version records with
        // datastatus 1.
        DynamicObject[] persons = IHomToHrpiAppService.getInstance().listFieldsFilterInfo("personindexid", setQFilter(qFilter, false), "hrpi_person");
        if (ArrayUtils.isEmpty(persons)) {
            LOGGER.warn("###getLastFileQuitDate.persons is null");
            return resultMap;
        }
        // Maps person id to person index id; on duplicates the first record wins.
        Map<Long, Long> personIdAndPersonIndexId = Arrays.stream(persons).collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getLong("personindexid"), (k1, k2) -> k1));
        if (CollectionUtils.isEmpty(idAndPersonFields)) {
            LOGGER.warn("###getLastFileQuitDate-personIdAndPersonIndexId is null");
            return resultMap;
        }
        // 人员id和人员指针id 人员id和id的关系 然后通过人员指针id和id的关系获取离职档案
        List<Long> personIndexIds = new ArrayList<>(personIdAndPersonIndexId.values());
        // Gives the last employee file per person index id.
        Map<Long, DynamicObject> lastErmanfiles = ReentryRuleService.getInstance().getLastErmanfiles(personIndexIds);
        if (CollectionUtils.isEmpty(lastErmanfiles)) {
            LOGGER.warn("###getLastFileQuitDate.persons is null");
            return resultMap;
        }
        // Maps each person index id to the person.id stored on its last file, which is the key
        // used for the hrpi_empnonentrel query.
        Map<Long, Long> personIndexIdAndPersonId= Maps.newHashMapWithExpectedSize(lastErmanfiles.size());
        for (Map.Entry<Long, DynamicObject> entry : lastErmanfiles.entrySet()) {
            long personId = entry.getValue().getLong("person.id");
            personIndexIdAndPersonId.put(entry.getKey(), personId);
        }
        if (CollectionUtils.isEmpty(personIndexIdAndPersonId)) {
            LOGGER.warn("###getLastFileQuitDate-personIndexIdAndPersonId is null");
            return resultMap;
        }

        // 获取人员与离职档案离职日期的关系
        QFilter qFilter1 = new QFilter("person", "in", personIndexIdAndPersonId.values());
        // Limited to current, valid records with businessstatus 1 and the labrelstatusprd given by
        // the constant.
        DynamicObject[] empnonentrel = IHomToHrpiAppService.getInstance().listFieldsFilterInfo("startdate,person", setQFilter(qFilter1, true).and(new QFilter("laborrelstatus.labrelstatusprd.id", "=", BaseDataIdConstants.HBSS_LABRELSTATUSPRD_1020)), "hrpi_empnonentrel");
        if (ArrayUtils.isEmpty(empnonentrel)) {
            LOGGER.warn("###getLastFileQuitDate.empnonentrel is null");
            return resultMap;
        }
        // When a person has several records, the merge keeps the later startdate.
        Map<Long, Date> personIdAndStartDate = Arrays.stream(empnonentrel).collect(Collectors.toMap(data -> data.getLong("person.id"), data -> data.getDate("startdate"), (k1, k2) -> k1.before(k2) ? k2 : k1));
        if (ArrayUtils.isEmpty(empnonentrel)) {
            LOGGER.warn("###getLastFileQuitDate.personIdAndStartDate is null");
            return resultMap;
        }
        for (Map.Entry<Long, Long> entry : idAndPersonFields.entrySet()) {
            Long key = entry.getKey();
            // Chains employee to person, person index, file person and startdate; for example,
            // employee 5 with person 7, index 9, file person 11 gets person 11's date, and any
            // missing link yields null.
            Date value = personIdAndStartDate.getOrDefault(personIndexIdAndPersonId.getOrDefault(personIdAndPersonIndexId.getOrDefault(entry.getValue(), 0L), 0L), null);
            resultMap.put(key, value);
        }
        LOGGER.info("###getLastFileQuitDate-end result {} ", resultMap);
        return resultMap;
    }


    /**
     * Adds iscurrentversion=1 and datastatus=1, plus businessstatus=1 when the flag is true, and
     * returns the combined filter.
     */
    private QFilter setQFilter(QFilter qFilter, boolean businesss) {
        qFilter = qFilter.and("iscurrentversion", "=", "1").and("datastatus", "=", "1");
        if (businesss) {
            qFilter = qFilter.and("businessstatus", "=", "1");
        }
        return qFilter;
    }
}
