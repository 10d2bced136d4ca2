/*
 * Assigns employee numbers to a batch of onboarding bills whose ids the calling view passes as
 * "select_ids", shown as one entry row per bill. On creation the bills are loaded, every bill
 * without a number gets one from the coding rule on a thread pool, and each generated number is
 * kept in a page-cache map from number to bill id. That map lets a generated number be handed back
 * to the coding rule when the user overwrites it, or when the dialog closes before it is saved.
 * Saving checks for duplicates in the grid, a 30-character limit and backend duplicate validators,
 * then writes the numbers onto the bills. The onboarding action also requires every row to have a
 * number, and then invokes "doconfirm" on the parent view.
 */
package kd.hr.hom.formplugin.web.personmange;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hom.business.application.rule.IOnbrdCommonValidator;
import kd.hr.hom.business.application.utils.RuleCodeUtils;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.common.IHomDataMutexService;
import kd.hr.hom.common.constant.EmpNoRuleCodeConstants;
import kd.hr.hom.common.entity.HomCommonWrapper;
import kd.hr.hom.common.enums.EmployeeNoSchemeEnum;

/**
 * @Description 待入职人员接受录用-批量生成工号  <br>
 * 生成的工号先放入页面缓存，页面关闭时回收本次生成但未保存的工号
 */
public class EmpNoRulePlugin extends HRDataBaseList implements EmpNoRuleCodeConstants {
    private static final Log LOGGER = LogFactory.getLog(EmpNoRulePlugin.class);
    /**
     * Shared pool used both to generate numbers in parallel in setNumber and to recycle unsaved
     * numbers in the background in asynRecycleEmpNo.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("EmpNoRulePlugin#&", 10, 1000);

    @Override
    public void afterCreateNewData(EventObject event) {
        // Builds the rows for a new dialog; the ids come from the form show parameters, so no user
        // input is involved yet.
        initDate();
    }

    /**
     * 设置初始化的值
     */
    private void initDate() {
        // setNumber must run before setRows, because it writes each new number onto the same bill
        // objects that setRows then copies into the rows. The label counts every selected bill, so
        // with 3 selected bills of which one got no number it still shows 3.
        DynamicObject[] dys = getRowsCollection();
        // 生成工号
        setNumber(dys);
        setRows(dys);
        initVisible();
        Label label = this.getView().getControl("rehiretips");
        label.setText(ResManager.loadKDString("本次操作共有{0}位员工已生成工号：",
                "EmpNoRulePlugin_3",
                "hr-hom-formplugin",
                dys == null ? 0 : dys.length));

    }

    /**
     * 在数据绑定前将沿用原工号的行设置为工号不可编辑
     *
     * @param evt 事件参数
     */
    @Override
    public void beforeBindData(final EventObject evt) {
        super.beforeBindData(evt);
        DynamicObjectCollection entryentityDys = this.getModel().getEntryEntity("entryentity");
        // Loop index i equals the entry row index, so the lock applies to exactly the row whose
        // bill uses the old-number scheme.
        for (int i = 0; i < entryentityDys.size(); i++) {
            DynamicObject dynamicObject = entryentityDys.get(i);
            String employeeNoScheme = dynamicObject.getString("onbrdbill.employeenoscheme");
            if (EmployeeNoSchemeEnum.OLD_EMPLOYEE_NO.getValue().equals(employeeNoScheme)) {
                this.getView().setEnable(Boolean.FALSE, i, new String[] { "employeeno" });
            }
        }
    }

    /**
     * 将入职单、岗位名称和工号设置到分录行
     *
     * @param dys
     */
    private void setRows(DynamicObject[] dys) {
        // With no bills the default row is left in place and nothing is replaced.
        if (ArrayUtils.isEmpty(dys)) {
            return;
        }
        DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        EntryProp entryProp = (EntryProp) dataEntity.getDataEntityType().getProperties().get("entryentity");
        EntryType entryType = (EntryType) entryProp.getItemType();
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
        // 需要将基类设置的一行数据remove
        rows.remove(0);
        Arrays.stream(dys).forEach(dy -> {
            // Each new row takes the full loaded bill as "onbrdbill", so later checks can read the
            // bill's id, name and number straight from the row.
            DynamicObject row = new DynamicObject(entryType);
            row.set("onbrdbill", dy);
            row.set("aposition", getPositionName(dy));
            // 设置工号
            row.set("employeeno", dy.getString("employeeno"));
            rows.add(row);
        });
    }

    /**
     * 根据主键获取本次进行操作的数据集合
     *
     * @return
     */
    private DynamicObject[] getRowsCollection() {
        // With no selected ids an empty array is returned, and both setNumber and setRows then do
        // nothing.
        List<Long> ids = getIds();
        if (CollectionUtil.isEmpty(ids)) {
            return new DynamicObject[0];
        }
        return getRowsCollection(ids);
    }

    /**
     * 获取查询参数中的选中的ID
     *
     * @return
     */
    private List<Long> getIds() {
        // Each element of the JSON array is cast directly to Long, with no conversion.
        JSONArray keys = (JSONArray) this.getView().getFormShowParameter().getCustomParam("select_ids");
        if (CollectionUtil.isEmpty(keys)) {
            return new ArrayList<>();
        }
        return keys.stream().map(key -> (Long) key).collect(Collectors.toList());
    }

    /**
     * 根据ID获取所有这次需要展示的数据
     * 按生效日期升序
     *
     * @param ids
     * @return
     */
    private DynamicObject[] getRowsCollection(List<Long> ids) {
        // @formatter:off
        DynamicObject[] dys = HomCommonRepository.queryDynamicObjectByPks("hom_onbrdbillbase",
                "id,effectdate,org,employeeno,acompany,aadminorg,laborreltype,onbrdtype,candidatenumber,org,"
                + "apositiontype,acompany,aadminorg,aposition.name,stdposition.name,ajob.name,employeenoscheme,isreplacenumber",
                "effectdate asc", ids.toArray());
        // Rows follow ascending effective date, not the order of selection. The field list
        // includes employeeno, employeenoscheme and isreplacenumber, which the number generation,
        // the row locking and the save read later.
        return dys;
        // @formatter:on
    }

    /**
     * 根据岗位类型返回对应的标准岗位/岗位/职位名称
     *
     * @param dy 入职登记单
     * @return
     */
    public String getPositionName(DynamicObject dy) {
        // A missing position type is treated as "1". For example, type "2" returns the job name,
        // and an unknown type such as "9" returns a single space.
        String type = dy.getString("apositiontype") == null ? "1" : dy.getString("apositiontype");
        switch (type) {
            case "0":
                return dy.getString("stdposition.name");
            case "1":
                return dy.getString("aposition.name");
            case "2":
                return dy.getString("ajob.name");
            default:
                return " ";
        }
    }

    /**
     * 初始化页面显示
     */
    private void initVisible() {
        // 隐藏入职单字段
        this.getView().setVisible(Boolean.FALSE, new String[] { "onbrdbill" });
    }

    /**
     * 属性变化监听
     *
     * @param event 事件参数
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs event) {
        String fieldKey = event.getProperty().getName();
        if (HRStringUtils.equals("employeeno", fieldKey)) {
            // Only the first change in the change set is handled.
            ChangeData change = event.getChangeSet()[0];
            String newNo = (String) change.getNewValue();
            String oldNo = (String) change.getOldValue();
            DynamicObject dy = change.getDataEntity();
            DynamicObject onbrdDy = dy.getDynamicObject("onbrdbill");
            // 从页面获取当前所有行数据
            List<DynamicObject> collection = getEntityCollection();
            // The backend check runs only for a non-empty number when the grid has no duplicates.
            // checkEntityNum shows its own message when it finds duplicates. The old number is
            // recycled whatever the outcome of these checks.
            if (HRStringUtils.isNotEmpty(newNo) && checkEntityNum(collection)) {
                checkNumber(onbrdDy);
            }
            // 回收旧工号
            oldNoHand(oldNo, onbrdDy);
        }
    }

    /**
     * 获取工号的批量操作
     *
     * @param onbrds 入职登记单 集合
     */
    private void setNumber(DynamicObject[] onbrds) {
        // Bills that already have a number are never sent to the coding rule.
        if (ArrayUtils.isEmpty(onbrds)) {
            return;
        }
        // 生成的工号为key，入职单ID为value
        Map<String, String> recycleMap = new ConcurrentHashMap<>();
        List<Future> futurelist = new ArrayList<>(onbrds.length);
        LOGGER.info("EmpNoRulePlugin_getNumber_start");
        // Set by any worker that obtained a code. Together with match, it drives the "no matching
        // rule" tip, which appears only when some bill needed a number and none was produced.
        AtomicBoolean anyNumberGenerated = new AtomicBoolean(false);
        boolean match = Arrays.stream(onbrds).anyMatch(dy -> HRStringUtils.isEmpty(dy.getString("employeeno")));
        Arrays.stream(onbrds)
                .filter(dy -> HRStringUtils.isEmpty(dy.getString("employeeno")))
                .forEach(dy -> {
                    // 多线程执行
                    Future<String> future = THREAD_POOL.submit(() -> {
                        List<String> codeList = new ArrayList<>(1);
                        // 每个线程使用独立的serviceHelper
                        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hom_employeeno");
                        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
                        dynamicObject.set("onbrdbill", dy);
                        // The rule handler fills codeList. An empty list means no rule matched
                        // this bill, and the bill then keeps its empty number.
                        RuleCodeUtils.codeRuleHandler(dynamicObject, codeList, 1, 1);
                        if (CollectionUtil.isEmpty(codeList)) {
                            return " ";
                        }
                        anyNumberGenerated.set(true);
                        // Each task writes only to its own bill. recycleMap is concurrent because
                        // several tasks add entries at the same time.
                        dy.set("employeeno", codeList.get(0));
                        recycleMap.put(codeList.get(0), dy.getString("id"));
                        return codeList.get(0);
                    }, RequestContext.get());
                    futurelist.add(future);
                });
        // 多线程任务需要全部完成后在进行下一步
        futurelist.stream().forEach(future -> {
            try {
                future.get();
            } catch (Exception ext) {
                LOGGER.error("EmpNoRulePlugin_setNumber_error", ext);
            }
        });
        LOGGER.info("EmpNoRulePlugin_getNumber_end");
        if (!anyNumberGenerated.get() && match) {
            this.getView().showTipNotification(ResManager.loadKDString("员工无适配的工号生成规则，可手动填写工号",
                    "EmpNoRulePlugin_5",
                    "hr-hom-formplugin"));
        }
        // The number-to-bill map is later read by oldNoHand and cancel to decide which numbers
        // were generated in this dialog.
        HRPageCache pageCache = new HRPageCache(this.getView());
        pageCache.put("recycleMap", recycleMap);
        pageCache.put("oldno", recycleMap.keySet());
    }

    /**
     * 校验工号是否唯一
     *
     * @param onbrdDy
     */
    public void checkNumber(DynamicObject onbrdDy) {
        // 校验工号是否重复
        Set<String> numlist = checkDataBase(new ArrayList<>(Collections.singletonList(onbrdDy)));
        if (CollectionUtil.isNotEmpty(numlist)) {
            String msg = numlist.toString();
            this.getView()
                    .showTipNotification(ResManager.loadKDString("{0}的工号已重复，请调整。", "EmpNoRulePlugin_1",
                            "hr-hom-formplugin",
                            msg.substring(1, msg.length() - 1)));
        } else {
            IPageCache pageCache = this.getPageCache();
            // When there is no duplicate, the warning that checkDataBase cached under this bill's
            // id string is shown, if there is one.
            String warnMsg = pageCache.get(onbrdDy.getString("id"));
            if (StringUtils.isNotBlank(warnMsg)) {
                this.getView().showTipNotification(warnMsg);
            }
        }
    }

    /**
     * 回收被修改掉的本次生成的工号
     *
     * @param oldNo
     * @param onbrdDy
     */
    public void oldNoHand(String oldNo, DynamicObject onbrdDy) {
        HRPageCache cache = new HRPageCache(this.getView());
        Map<String, String> map = cache.get("recycleMap", Map.class);
        // Without a cached map there is nothing generated here to recycle.
        if (Objects.isNull(map) || CollectionUtil.isEmpty(map.keySet())) {
            return;
        }
        Set<String> numSet = map.keySet();
        // Only numbers this dialog generated are recycled. A number typed by hand or loaded from
        // the database is ignored.
        if (!numSet.contains(oldNo)) {
            return;
        }
        String billId = onbrdDy.getString("id");
        String dyId = String.valueOf(map.get(oldNo));
        // The map's value is compared as a string, and the number is recycled only if it was
        // generated for this same bill. The bill is then reloaded by id to fill the rule object.
        if (HRStringUtils.equals(billId, dyId)) {
            List<Long> ids = new ArrayList<>(1);
            ids.add(Long.valueOf(dyId));
            Map<Long, DynamicObject> onbrdBillMap = getOnbrdBillMap(ids);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hom_employeeno");
            DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
            dynamicObject.set("onbrdbill", onbrdBillMap.get(Long.valueOf(dyId)));
            RuleCodeUtils.recycleNumber(dynamicObject, oldNo);
            map.remove(oldNo);
        }
        // The map is written back under the same key after any removal, so a recycled number is
        // not recycled a second time on close.
        cache.put("recycleMap", map);
    }

    /**
     * 对应操作后的逻辑处理
     *
     * @param args 事件参数
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Save path: checks, database update, success message on the parent, a form action sent to
        // the parent, then close.
        if (HRStringUtils.equals("donothing_save", args.getOperateKey())) {
            List<DynamicObject> collection = getEntityCollection();
            if (saveCheck(collection)) {
                saveUpData(collection);
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功!", "EmpNoRulePlugin_2",
                        "hr-hom-formplugin"));
                this.getView().sendFormAction(this.getView().getParentView());
                this.getView().close();
            }
        }
        if (HRStringUtils.equals("donothing_onbor", args.getOperateKey())) {
            List<DynamicObject> collection = getEntityCollection();
            // The onboarding path first refuses rows with an empty number, then saves like the
            // save path and invokes "doconfirm" on the parent before closing.
            if (checkNumberIsEmpty(collection)) {
                return;
            }
            if (saveCheck(collection)) {
                saveUpData(collection);
                this.getView().getParentView().invokeOperation("doconfirm");
                this.getView().sendFormAction(this.getView().getParentView());
                this.getView().close();
            }
        }
    }

    /**
     * 在进行接受录用时检验工号是否不为空
     *
     * @param collection
     * @return
     */
    public boolean checkNumberIsEmpty(List<DynamicObject> collection) {
        // An empty row list counts as blocked, returning true without any message.
        if (CollectionUtil.isEmpty(collection)) {
            return true;
        }
        boolean result = collection.stream().anyMatch(dy -> HRStringUtils.isEmpty(dy.getString("employeeno")));
        if (result) {
            this.getView().showErrorNotification(ResManager.loadKDString("存在工号为空的数据，不能确认入职",
                    "EmpNoRulePlugin_4",
                    "hr-hom-formplugin"));
        }
        return result;
    }

    /**
     * 工号保存前的逻辑校验
     */
    private boolean saveCheck(List<DynamicObject> collection) {
        // 校验分录中是否有重复的工号
        if (!checkEntityNum(collection)) {
            return false;
        }
        // 工号长度校验
        List<String> numberList = collection.stream().map(dynamicObject -> dynamicObject.getString("employeeno"))
                .collect(Collectors.toList());
        for (String number : numberList) {
            // Length is measured after trimming, so "  E001  " counts as 4 characters against the
            // limit of 30.
            if (number.trim().length() > 30) {
                this.getView().showTipNotification(ResManager.loadKDString("工号最多只能输入30个字符",
                        "EmpNoRulePlugin_6",
                        "hr-hom-formplugin"));
                return false;
            }
        }
        // 校验数据库中是否有重复的
        Set<String> list = checkDataBase(collection);
        if (CollectionUtil.isNotEmpty(list)) {
            String msg = list.toString();
            this.getView()
                    .showTipNotification(ResManager.loadKDString("{0}的工号已重复，请调整。", "EmpNoRulePlugin_1",
                            "hr-hom-formplugin",
                            msg.substring(1, msg.length() - 1)));
            return false;
        }
        return true;
    }

    /**
     * 将工号保存到入职单
     *
     * @param collection
     */
    private void saveUpData(List<DynamicObject> collection) {
        if (CollectionUtil.isEmpty(collection)) {
            return;
        }
        // Bills are reloaded from the database by the selected ids, and only the number and the
        // replace flag are copied over from the page rows, matched by id.
        DynamicObject[] dys = getRowsCollection();
        Map<Long, String> map = collection.stream().collect(Collectors.toMap(dy -> dy.getLong("id"),
                dy -> dy.getString("employeeno")));
        Map<Long, String> isreplacenumberMap = collection.stream().collect(Collectors.toMap(dy -> dy.getLong("id"),
                dy -> dy.getString("isreplacenumber")));
        Arrays.stream(dys).forEach(dy -> {
            dy.set("employeeno", map.get(dy.getLong("id")));
            dy.set("isreplacenumber", isreplacenumberMap.get(dy.getLong("id")));
        });
        HomCommonRepository.updateDynamicObjects("hom_onbrdbillbase", dys);
        // The generated-number map is dropped once the numbers are written to the bills.
        this.getView().getPageCache().remove("recycleMap");
    }

    /**
     * 回收本次生成但未保存的工号
     */
    public void cancel() {
        // 取本次操作界面中的关联数据
        List<DynamicObject> collection = getEntityCollection();
        HRPageCache cache = new HRPageCache(this.getView());
        // Recycling is given the current rows together with the cached map of numbers generated in
        // this dialog.
        Map<String, String> map = cache.get("recycleMap", Map.class);
        asynRecycleEmpNo(collection, map);
    }

    /**
     * 获取页面上要操作的数据集合
     *
     * @return
     */
    public List<DynamicObject> getEntityCollection() {
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("entryentity");
        // Each row's current number is copied onto its bill object, so the checks that read
        // "employeeno" from the bill see the value in the grid. The bills held by the rows are
        // modified in place.
        return entryEntity.stream().map(dy -> {
            DynamicObject obrd = dy.getDynamicObject("onbrdbill");
            obrd.set("employeeno", dy.getString("employeeno"));
            return obrd;
        }).collect(Collectors.toList());
    }

    /**
     * 异步完成工号回收
     *
     * @param collection
     */
    public void asynRecycleEmpNo(List<DynamicObject> collection, Map<String, String> map) {
        // Returns early when there are no rows or no generated numbers to recycle.
        if (CollectionUtil.isEmpty(collection) || HRObjectUtils.isEmpty(map) || map.isEmpty()) {
            return;
        }
        List<Long> ids = collection.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // The bills are loaded on the calling thread, before the work is handed to the pool.
        Map<Long, DynamicObject> onbrdBillMap = getOnbrdBillMap(ids);
        THREAD_POOL.execute(() -> collection.stream().forEach(dy -> {
            String emId = map.get(dy.getString("employeeno"));
            // Only numbers still in the map for the same bill are recycled. For example, if bill
            // 101 got "E001" and the user changed it to "X9", oldNoHand already recycled "E001",
            // and "X9" is not in the map, so nothing more happens for that bill.
            if (HRStringUtils.equals(dy.getString("id"), emId)) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hom_employeeno");
                DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
                dynamicObject.set("onbrdbill", onbrdBillMap.get(dy.getLong("id")));
                RuleCodeUtils.recycleNumber(dynamicObject, dy.getString("employeeno"));
            }
        }));
    }

    /**
     * 页面关闭前的数据处理
     *
     * @param event 事件参数
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent event) {
        super.beforeClosed(event);
        // 释放锁表的数据
        IHomDataMutexService.getInstance().batchRelease(getIds(), "hom_personwaitonbrd", "getempno");
        cancel();
    }

    /**
     * 校验分录中工号是否有重复的
     *
     * @param collection 入职登记单本次用到的数据
     * @return 无重复时返回true
     */
    private boolean checkEntityNum(List<DynamicObject> collection) {
        // An empty list counts as free of duplicates.
        if (CollectionUtil.isEmpty(collection)) {
            return true;
        }
        List<String> identicalName = getIdenticalName(collection);
        if (CollectionUtil.isNotEmpty(identicalName)) {
            String msg = identicalName.toString();
            // The message lists every person who shares a number, not just the second one found.
            this.getView().showTipNotification(ResManager.loadKDString("{0}的工号已重复，请调整。", "EmpNoRulePlugin_1",
                    "hr-hom-formplugin",
                    msg.substring(1, msg.length() - 1)));
            return false;
        }
        return true;
    }

    /**
     * 校验数据库中的工号是否有重复的
     *
     * @param collection 入职登记单
     * @return 工号重复的人员姓名
     */
    private Set<String> checkDataBase(List<DynamicObject> collection) {
        if (CollectionUtil.isEmpty(collection)) {
            return new HashSet<>(0);
        }
        AtomicInteger num = new AtomicInteger();
        // Each bill is wrapped as both its source and its business data, with a running row index.
        // The three validators then record errors and warnings on those wrappers.
        List<HomCommonWrapper> rowDataWrapperList = collection.stream()
                .map(entity -> new HomCommonWrapper(entity, entity, num.getAndIncrement(),
                        this, null))
                .collect(Collectors.toList());
        IOnbrdCommonValidator onbrdCommonValidator = IOnbrdCommonValidator.getInstance();
        onbrdCommonValidator.judgeEmployeenoIfDuplicate(rowDataWrapperList);
        // 通过人员信息服务校验重复
        onbrdCommonValidator.judgeDuplicateByHrpiRpc(rowDataWrapperList, ImmutableList.of("employeeno"));
        onbrdCommonValidator.validNumber(rowDataWrapperList);
        
        IPageCache pageCache = this.getPageCache();
        // Only the first warning of each row is kept, cached under the bill id as a string so that
        // checkNumber can show it later.
        Map<Long, String> warningMap = rowDataWrapperList.stream()
                .filter(rowData -> rowData.getWarningMsgs() != null && rowData.getWarningMsgs().peek() != null)
                .collect(Collectors.toMap(rowData -> rowData.getBizData().getLong("id"), rowData -> rowData.getWarningMsgs().element().toString()));
        for (DynamicObject dynamicObject : collection) {
            String warnMsg = warningMap.get(dynamicObject.getLong("id"));
            if (StringUtils.isNotBlank(warnMsg)) {
                pageCache.put(dynamicObject.getString("id"), warnMsg);
            }
        }
        // Names of rows with errors are returned as a set, so two people with the same name appear
        // once.
        return rowDataWrapperList.stream()
                .filter(rowData -> rowData.getErrorMsgNum() > 0)
                .map(rowData -> rowData.getBizData().getString("name")).collect(Collectors.toSet());
    }

    /**
     * 获取工号相同的人员姓名
     *
     * @param onbrds
     * @return 重复的 姓名
     */
    private List<String> getIdenticalName(List<DynamicObject> onbrds) {
        if (CollectionUtil.isEmpty(onbrds)) {
            return new ArrayList<>(0);
        }
        // Rows with empty numbers are left out, so several blank rows are not reported as
        // duplicates. For example, A and B both with "E01" and C with "E02" give [A, B].
        Map<String, List<DynamicObject>> listMap = onbrds.stream()
                .filter(dy -> HRStringUtils.isNotEmpty(dy.getString("employeeno")))
                .collect(Collectors.groupingBy(dy -> dy.getString("employeeno")));
        List<String> list = new ArrayList<>();
        listMap.forEach((key, value) -> {
            if (CollectionUtil.isNotEmpty(value) && value.size() > 1) {
                getName(list, value);
            }
        });
        return list;
    }

    private void getName(List<String> list, List<DynamicObject> dys) {
        if (CollectionUtil.isEmpty(dys)) {
            return;
        }
        // Appends the name of every bill in the group to the shared result list.
        dys.stream().forEach(dy -> list.add(dy.getString("name")));
    }

    /**
     * 按主键查询入职单，并按ID建立映射
     *
     * @param ids 数据主键
     * @return
     */
    public Map<Long, DynamicObject> getOnbrdBillMap(List<Long> ids) {
        // Uses the same query and field list as the rows, keyed by bill id, so recycling gets
        // fully loaded bills.
        DynamicObject[] dys = getRowsCollection(ids);
        if (ArrayUtils.isEmpty(dys)) {
            return new HashMap<>(0);
        }
        return Arrays.stream(dys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
    }
}
