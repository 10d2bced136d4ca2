/*
 * Drives the onboarding-info edit form, with most of its logic for the re-entry ("again") view
 * type. When a new bill is created, the view type is taken from a custom parameter and, for
 * re-entry, the person fields are filled from a serialized record and an HR personnel query.
 * Before binding, configuration switches decide which scheme fields are shown, required or
 * enabled, and some values are copied into the parent view's page cache. Field edits are routed
 * through a dispatch map in propertyChanged. Clicking startschema validates the input, generates
 * or reuses an employee number held in this view's page cache, and runs the re-entry rule checks,
 * whose result is stored on the bill and in the parent cache.
 */
package kd.hr.hom.formplugin.web.personmange;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hom.business.application.common.ReentryRuleService;
import kd.hr.hom.business.application.hbpm.IHrmpExternalService;
import kd.hr.hom.business.application.hrpi.IHomToHrpiAppService;
import kd.hr.hom.business.application.mobile.IMobCommonAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.application.onbrd.IValidEntryDateService;
import kd.hr.hom.business.application.onbrd.OnbrdAgainRuleUtils;
import kd.hr.hom.business.application.utils.RuleCodeUtils;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.base.IHomConfigDomainService;
import kd.hr.hom.common.enums.AgainCheckResultsEnum;
import kd.hr.hom.common.enums.EmployeeNoSchemeEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.ServiceAgeSchemeEnum;
import kd.hr.hom.common.enums.ViewTypeEnum;
import kd.hr.hom.common.util.UpdateControlUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 再次入职信息编辑插件
 */
public class AgainOnbrdInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    /**
     * Key of the continuation-scheme panel, hidden outside the re-entry view and when the panel
     * switch is off.
     */
    private static final String FS_AGAINCONTISCHEME = "fs_againcontischeme";
    /**
     * Config key of the employee-number connection switch; genCode reads a page-cache entry under
     * the same key, where Boolean.valueOf turns a missing or non-"true" value into false.
     */
    public static final String EMPLOYEENO_CONNECTION_SWITCH = "employeeno_connection_switch";

    private static final Log LOGGER = LogFactory.getLog(AgainOnbrdInfoEdit.class);

    /**
     * Wires the startschema button to click() and the personfield F7 to beforeF7Select(); without
     * these registrations neither handler runs.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        Button startschema = getView().getControl("startschema");
        startschema.addClickListener(this);
        // 人员字段F7选择前传递查询参数
        BasedataEdit personFieldEdit = this.getView().getControl("personfield");
        personFieldEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 新建单据后，根据页面参数设置视图类型及人员相关默认值
     *
     * @param evt
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        // A missing or blank viewtype parameter falls back to the routine view, so viewtype is
        // always set on a new bill.
        String viewType = (String) this.getView().getFormShowParameter().getCustomParam("viewtype");
        if (StringUtils.isBlank(viewType)) {
            viewType = ViewTypeEnum.ROUTINE.getCode();
        }
        this.getModel().setValue("viewtype", viewType);
        // 非再次入职不处理，直接返回
        if (!ViewTypeEnum.AGAIN.getCode().equals(viewType)) {
            return;
        }
        Long pid = HRJSONUtils.getLongValOfCustomParam(
                this.getView().getFormShowParameter().getCustomParam("personindexid"));
        String pidData = (String) this.getView().getFormShowParameter().getCustomParam("piddata");
        // piddata is a Base64-serialized DynamicObject; org is copied whenever it is present, but
        // the person fields below are copied only when a non-zero personindexid parameter was also
        // passed.
        if (pidData != null) {
            DynamicObject dynamicObject = (DynamicObject) SerializationUtils.deSerializeFromBase64(pidData);
            if (dynamicObject.get("org") != null) {
                this.getModel().setValue("org", dynamicObject.get("org"));
            }
            if (pid != null && pid != 0) {
                this.getModel().setValue("name", dynamicObject.get("name"));
                this.getModel().setValue("oemployeeno", dynamicObject.get("oemployeeno"));
                this.getModel().setValue("phone", dynamicObject.get("phone"));
                this.getModel().setValue("gender", dynamicObject.get("gender"));
                this.getModel().setValue("personindexid", dynamicObject.get("personindexid"));
                // 应聘人员
                this.getModel().setValue("personfield", dynamicObject.get("personfield"));
                // Reads personfield back from the data entity after setting it and queries HR
                // personnel info, which can overwrite name, gender, phone and oemployeeno with the
                // fetched values.
                getHrpiInfoOfPersonField(this.getModel().getDataEntity().getDynamicObject("personfield"));
            }
        }
    }

    /*
     * 加载数据后设置任职情况字段
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // Logs the open status to tell new, edit and view loads apart.
        LOGGER.info("AgainOnbrdInfoEdit.afterLoadData,status:{}", this.getView().getFormShowParameter().getStatus());
        // 设置b_ermanfile默认值
        setBermanfile();
    }

    /**
     * 父页面（无父页面时为当前页面）参数change_b_ermanfile为"1"时，重新设置b_ermanfile的值
     */
    @Override
    public void afterBindData(EventObject e) {
        // afterLoadData already sets b_ermanfile once; this reruns it only when the caller asks
        // for it.
        super.afterBindData(e);

        IFormView parentView = this.getView().getParentView();
        // The flag is read from the parent view's show parameters when a parent exists, otherwise
        // from this view's own.
        IFormView view = parentView != null ? parentView : this.getView();
        String changeBErmanfile = (String) view.getFormShowParameter().getCustomParam("change_b_ermanfile");
        LOGGER.info("AgainOnbrdInfoEdit.afterBindData,changeBErmanfile:{}", changeBErmanfile);
        // Only the exact string "1" triggers the lookup; null or any other value leaves
        // b_ermanfile unchanged.
        if ("1".equals(changeBErmanfile)) {
            // 根据人员id查找离职任职情况赋值给任职情况字段
            setBermanfile();
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Opens an init block that endInit closes at the end of this method; the two calls must
        // stay paired around every default written here.
        getModel().beginInit();
        DynamicObject onbrdBill = this.getModel().getDataEntity();
        String viewType = onbrdBill.getString("viewtype");
        // oemployeeno starts hidden for every view type, but dealNumberSwitch makes it visible
        // again when the connection switch is off.
        this.getView().setVisible(Boolean.FALSE, "oemployeeno");// 所有情况下原工号都不显示
        if (ViewTypeEnum.AGAIN.getCode().equals(viewType)) {
            IFormView parentView = this.getView().getParentView();
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // Rule tips are prepared only while adding or editing, never in view mode.
            if (OperationStatus.ADDNEW.equals(status) || OperationStatus.EDIT.equals(status)) {
                // 处理规则校验错误、错误信息提示及警告
                addAndEditTip(onbrdBill, parentView, status);
            }
            // 离职终止、已入职状态隐藏分析按钮
            String enrollstatus = onbrdBill.getString("enrollstatus");
            // A bill that is broken off or already onboarded cannot be analysed again, so the
            // startschema panel is hidden.
            if (OnbrdStatusEnum.BREAK_UP.getValue().equals(enrollstatus)
                    || OnbrdStatusEnum.HAS_ONBRD.getValue().equals(enrollstatus)) {
                this.getView().setVisible(Boolean.FALSE, "startschemaflex");
            }
            // 保存部分属性值到父页面缓存
            putValueInCache(onbrdBill);

            // 再入职不需要显示正式员工信息
            this.getView().setVisible(Boolean.FALSE, "name", "employeeno", "oldemployeeno");
            // 必填处理
            UpdateControlUtil.setMustInput(this.getView(),
                    new String[]{"personfield", "employeenoscheme", "serviceagescheme"}, true);
            // name is hidden for re-entry, so it is made optional; the deal* calls below can show
            // employeeno and oldemployeeno again, so they must run after these hide calls.
            UpdateControlUtil.setMustInput(this.getView(), new String[]{"name"}, false);

            // 处理工号连接方案开关
            dealNumberSwitch(onbrdBill);

            // 处理计算司龄配置
            dealScSwitch();

            //处理自动提请信息
            dealAtSwitch();

            // 处理连接方案面板开关
            dealCspSwitch();
        } else {
            // 非再次入职界面隐藏相关控件
            this.getView().setVisible(Boolean.FALSE, "personfield", FS_AGAINCONTISCHEME);
        }
        // Closes the init block opened at the start of this method.
        getModel().endInit();
        // Clears the dirty flag so the defaults written by dealNumberSwitch and dealScSwitch do
        // not count as user edits.
        getModel().setDataChanged(false);
    }

    /**
     * Hides the continuation-scheme panel unless its switch reads "true", then disables the scheme
     * fields and automaticinfo either way, so they stay read-only after binding.
     */
    private void dealCspSwitch() {
        // 查询配置是否打开连接方案面板设置
        String cspSwitch = ((IHomConfigDomainService) ServiceFactory
                .getService(IHomConfigDomainService.class)).getConfig(this.getView(),
                        "connection_scheme_panel_switch", "connection_scheme_panel_switch");

        // Any value other than the exact string "true", including null, counts as off.
        if (!"true".equals(cspSwitch)) {
            this.getView().setVisible(Boolean.FALSE, FS_AGAINCONTISCHEME);
        }
        this.getView().setEnable(Boolean.FALSE, "employeenoscheme", "oldemployeeno", "serviceagescheme",
                "automaticinfo");
    }

    /**
     * Toggles only the visibility of automaticinfo; dealCspSwitch, called after this, disables the
     * field whatever this switch says.
     */
    private void dealAtSwitch() {
        String atSwitch = ((IHomConfigDomainService) ServiceFactory
                .getService(IHomConfigDomainService.class)).getConfig(this.getView(),
                        "automaticinfo_switch", "automaticinfo_switch");
        // Only the exact string "true" shows the field.
        if ("true".equals(atSwitch)) {
            this.getView().setVisible(Boolean.TRUE, "automaticinfo");
        } else {
            this.getView().setVisible(Boolean.FALSE, "automaticinfo");
        }
    }

    /**
     * 司龄配置处理
     */
    private void dealScSwitch() {
        // 查询配置是否打开计算司龄方案字段
        String scSwitch = ((IHomConfigDomainService) ServiceFactory
                .getService(IHomConfigDomainService.class)).getConfig(this.getView(),
                        "seniority_connection_switch", "seniority_connection_switch");
        // With the seniority switch off, the field is hidden and a blank value defaults to
        // recalculate; a value already stored on the bill is kept.
        if (!"true".equals(scSwitch)) {
            this.getView().setVisible(Boolean.FALSE, "serviceagescheme");

            // 配置未打开，则字段默认值采用重新计算
            this.getModel().setValue("serviceagescheme", StringUtils.isBlank(this.getModel().getValue("serviceagescheme"))
                    ? ServiceAgeSchemeEnum.RECALCULATE.getValue()
                    : this.getModel().getValue("serviceagescheme"));
        }
    }

    /**
     * 工号配置处理
     *
     * @param onbrdBill
     */
    private void dealNumberSwitch(DynamicObject onbrdBill) {
        // 查询配置是否打开工号连接方案
        String ecSwitch = ((IHomConfigDomainService) ServiceFactory
                .getService(IHomConfigDomainService.class)).getConfig(this.getView(),
                        EMPLOYEENO_CONNECTION_SWITCH, "employeeno_connection_switch");

        // Switch on: the scheme fields are shown and the standalone employeeno field is hidden,
        // with its value mirrored into newemployeeno.
        if ("true".equals(ecSwitch)) {
            // Under the new-number scheme, the previous number is shown for reference and the new
            // number stays editable; under any other scheme the new number is locked.
            if (HRStringUtils.equals(onbrdBill.getString("employeenoscheme"),
                    EmployeeNoSchemeEnum.NEW_EMPLOYEE_NO.getValue())) {
                this.getView().setVisible(Boolean.TRUE, "oldemployeeno");
                this.getView().setEnable(Boolean.TRUE, "newemployeeno");
            } else {
                this.getView().setEnable(Boolean.FALSE, "newemployeeno");
            }
            // Copies employeeno into newemployeeno and oemployeeno into oldemployeeno, so the
            // scheme panel shows the values already stored on the bill.
            this.getModel().setValue("newemployeeno", this.getModel().getValue("employeeno"));
            this.getModel().setValue("oldemployeeno", this.getModel().getValue("oemployeeno"));
            this.getView().setVisible(Boolean.FALSE, "employeeno");
        } else {
            // 未打开工号连接方案
            this.getView().setVisible(Boolean.FALSE, "employeenoscheme", "oldemployeeno", "newemployeeno");
            // 未打开连接方案，则字段默认值采用新工号方案
            this.getModel().setValue("employeenoscheme", StringUtils.isBlank(this.getModel().getValue("employeenoscheme"))
                    ? EmployeeNoSchemeEnum.NEW_EMPLOYEE_NO.getValue()
                    : this.getModel().getValue("employeenoscheme"));
            this.getView().setVisible(Boolean.TRUE, "employeeno", "oemployeeno");
            this.getView().setEnable(Boolean.FALSE, "oemployeeno");
        }
    }

    /**
     * 新增和编辑态，处理错误信息提示及警告
     *
     * @param onbrdBill
     * @param parentView
     * @param status
     */
    private void addAndEditTip(DynamicObject onbrdBill, IFormView parentView, OperationStatus status) {
        // 仅父窗口为hom_persononbrdhandlebody时处理，并将单据上的校验结果放入父页面缓存
        if (parentView == null
                || !"hom_persononbrdhandlebody".equals(parentView.getFormShowParameter().getFormId())) {
            return;
        }
        parentView.getPageCache().put("againcheckresults", onbrdBill.getString("againcheckresults"));

        // The parameter is cast to Boolean, and when it is absent the null falls through to the
        // normal tip branch.
        Boolean routineSkip = (Boolean) this.getView().getFormShowParameter().getCustomParam("routine_skip");
        if (Boolean.TRUE.equals(routineSkip)) {
            // 处理校验警告
            IMobCommonAppService.getInstance().getTipByHRCS(parentView, 1576924661738921984L, "warnhtmlap");
            parentView.setVisible(Boolean.TRUE, "warnflexpanelap");
            routineSkipOpenModal();
        } else {
            // 处理新增和编辑态，引用提示工具栏
            IMobCommonAppService.getInstance().getTipByHRCS(parentView, 1566578302267842560L, "tiphtmlap");
            // The tip toolbar panel is made visible only for a new bill; in edit mode its content
            // is filled but its visibility is not changed.
            if (OperationStatus.ADDNEW.equals(status)) {
                parentView.setVisible(Boolean.TRUE, "tipflexpanelap");
            }
        }
        // 处理入职提请固定文案
        String tipByHRCS = IMobCommonAppService.getInstance().getTipByHRCS(parentView, 1593633815979461632L,
                null);
        Label labelap1 = parentView.getControl("labelap1");
        labelap1.setText(tipByHRCS);

        // 处理末尾固定提示
        String tipByHRCS1 = IMobCommonAppService.getInstance().getTipByHRCS(parentView, 1645009647679232000L,
                null);
        Label labelap2 = parentView.getControl("labelap21");
        labelap2.setText(tipByHRCS1);

        // The changes above are made on the parent from this child view, so they are pushed to the
        // parent explicitly.
        this.getView().sendFormAction(parentView);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Changes on routine bills are ignored entirely.
        DynamicObject onbrdBill = this.getModel().getDataEntity();
        String viewType = onbrdBill.getString("viewtype");
        // 非再次入职不处理
        if (!ViewTypeEnum.AGAIN.getCode().equals(viewType)) {
            return;
        }
        // Only the first entry of the change set is used, so a change to several rows at once is
        // handled as if only the first row changed.
        Object newVal = args.getChangeSet()[0].getNewValue();
        String name = args.getProperty().getName();

        // The map is rebuilt on every event so each lambda captures this event's newVal and bill.
        Map<String, Runnable> propertyChangedMap = Maps.newHashMapWithExpectedSize(4);
        // 每次修改应聘人员时刷新应聘映射人员相关属性值
        propertyChangedMap.put("personfield", this::changePersonField);
        // 关联工号方案中是否试用期
        propertyChangedMap.put("isprobation", () -> changeIsprobation((Boolean) newVal));
        // 关联工号方案中选择工号方案
        propertyChangedMap.put("employeenoscheme", () -> caseWhenEmpScheme(newVal));
        // 新工号值变更
        propertyChangedMap.put("newemployeeno", () -> changeNewEmployeeNo(onbrdBill, newVal));
        // 入职日期校验
        propertyChangedMap.put("effectdate", () -> entryDate());

        // A property without an entry gets an empty Runnable, so unhandled fields do nothing.
        propertyChangedMap.getOrDefault(name, () -> {
        }).run();
    }

    /**
     * 入职日期校验
     */
    private void entryDate() {
        // Delegates the entry-date check to the shared service, which works on the whole view.
        IValidEntryDateService.getInstance().validEntryDateByPropertyChanged(this.getView());
    }

    /**
     * 新工号方案下，新工号不能与原工号相同，否则清空；相同以外的情况同步到工号字段
     *
     * @param onbrdBill
     * @param newVal
     */
    private void changeNewEmployeeNo(DynamicObject onbrdBill, Object newVal) {
        // Only the new-number scheme allows manual entry, so other schemes ignore the change.
        String empScheme = onbrdBill.getString("employeenoscheme");
        if (!HRStringUtils.equals(empScheme, EmployeeNoSchemeEnum.NEW_EMPLOYEE_NO.getValue())) {
            return;
        }
        String oldNumber = onbrdBill.getString("oldemployeeno");
        // newVal is compared as a string, so null becomes "null". For example, with old "E001",
        // entering "E001" shows a tip and clears both number fields, while entering "E002" copies
        // "E002" into employeeno.
        if (StringUtils.isNotBlank(oldNumber) && HRStringUtils.equals(newVal + "", oldNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("新工号不允许与原工号相同。",
                    "ReservationOnbrdPlugin_7", "hr-hom-formplugin", new Object[0]));
            this.getModel().setValue("employeeno", "");
            this.getModel().setValue("newemployeeno", "");
        } else {
            this.getModel().setValue("employeeno", newVal);
        }
    }

    /**
     * 关联工号方案中是否试用期
     *
     * @param newVal
     */
    private void changeIsprobation(Boolean newVal) {
        // Only a true value opens the recheck modal; false or null does nothing.
        if (Boolean.TRUE.equals(newVal)) {
            openModal();
        }
    }

    /**
     * 应聘人员字段变化时，映射人员相关字段被赋值
     */
    private void changePersonField() {
        IDataModel model = this.getModel();
        // 应聘人员
        Object personField = model.getValue("personfield");
        // 应聘人员为空，清空工号方案相关字段的值
        if (HRObjectUtils.isEmpty(personField)) {
            clearSchemeData();
            return;
        }
        // A non-empty value that is not a DynamicObject is ignored.
        if (personField instanceof DynamicObject) {
            // 清空工号方案相关字段
            clearSchemeData();
            // 查询映射人员信息，并赋值对应字段
            getHrpiInfoOfPersonField((DynamicObject) personField);
            // 设置原工号
            DynamicObject lastFile = ReentryRuleService.getInstance().getLastFile(getModel().getDataEntity());
            if (lastFile != null) {
                String oldNumber = lastFile.getString("number");
                this.getModel().setValue("oldemployeeno", oldNumber);
                // oemployeeno also takes the previous number only when the bill is on the
                // old-number scheme.
                if (EmployeeNoSchemeEnum.OLD_EMPLOYEE_NO.getValue().equals(this.getModel().getValue("employeenoscheme"))) {
                    this.getModel().setValue("oemployeeno", oldNumber);
                }
            }
            // 变更b_ermanfile数据
            setBermanfile();
            // 修改应聘映射人员时，处理F7名称
            changeF7Name();
            // 校验入职日期
            IValidEntryDateService.getInstance().validEntryDateByPropertyChanged(this.getView());
        }
    }

    /**
     * 查询映射人员并赋值相应字段
     *
     * @param personField
     */
    private void getHrpiInfoOfPersonField(DynamicObject personField) {
        // 映射人员姓名值
        this.getModel().setValue("name", personField.getString("person.name"));
        // 查询非时序属性、证件、联系方式信息集
        Map<String, Object> paramsMap = Maps.newHashMapWithExpectedSize(3);
        // Requests three info sets by code, and the results are read below under the keys
        // hrpi_pernontsprop, hrpi_percre and hrpi_percontact.
        paramsMap.put("searchType", new ArrayList<>(ImmutableList.of("001", "003", "007")));
        paramsMap.put("identifyIdType", "EMPID");
        // The id is passed as a string, and the result map is keyed by that same string.
        String personFieldId = personField.getString("id");
        paramsMap.put("identifyId", ImmutableList.of(personFieldId));
        Map<String, Map<String, Object>> resultMaps = IHomToHrpiAppService.getInstance().queryEmployeeInfo(paramsMap);
        // An empty response leaves every field except name as it was.
        if (MapUtils.isEmpty(resultMaps)) {
            return;
        }
        Map<String, Object> resultMap = resultMaps.get(personFieldId);
        if (MapUtils.isEmpty(resultMap)) {
            return;
        }

        // Each info set falls back to an empty map, so the getOrDefault calls below yield defaults
        // instead of failing.
        Map<String, Object> hrpiPernontspropMap = getObjectToMap(resultMap, "hrpi_pernontsprop");
        Map<String, Object> hrpiPercreMap = getObjectToMap(resultMap, "hrpi_percre");
        Map<String, Object> hrpiPercontactMap = getObjectToMap(resultMap, "hrpi_percontact");

        // 性别
        setEnableValue(hrpiPernontspropMap, "gender_id", "hbss_sex", "gender");
        // employeeno takes the fetched number only under the old-number scheme; oemployeeno always
        // takes it, or "" when it is absent.
        if (EmployeeNoSchemeEnum.OLD_EMPLOYEE_NO.getValue()
                .equals(this.getModel().getValue("employeenoscheme"))) {
            // 原工号方案下赋值工号
            this.getModel().setValue("employeeno", resultMap.getOrDefault("empnumber", ""));
        }
        this.getModel().setValue("oemployeeno", resultMap.getOrDefault("empnumber", ""));
        // 证件类型
        this.getModel().setValue("certificatetype", 0L);
        // 证件号码
        this.getModel().setValue("certificatenumber", "");
        setEnableValue(hrpiPercreMap, "credentialstype_id", "hbss_credentialstype", "certificatetype");
        this.getModel().setValue("certificatenumber", hrpiPercreMap.getOrDefault("number", ""));
        // 手机号码
        this.getModel().setValue("phone", hrpiPercontactMap.getOrDefault("phone", ""));
        // 邮箱
        this.getModel().setValue("peremail", hrpiPercontactMap.getOrDefault("peremail", ""));
        // nationality 国籍
        setEnableValue(hrpiPernontspropMap, "nationality_id", "hbss_nationality", "nationality");
        // personphoto 头像
        this.getModel().setValue("picturefield", hrpiPernontspropMap.getOrDefault("headsculpture", ""));
    }

    /**
     * 为了赋值字段的有效性，这里校验如果调用hrpi接口得到的主键值在对应基础资料中存在且启用，则赋值
     *
     * @param map
     * @param key
     * @param entityName
     * @param realKey
     */
    private void setEnableValue(Map<String, Object> map, String key, String entityName, String realKey) {
        // A missing key is looked up as 0L, and the target field is written only if an enabled
        // record with that id exists in the named base-data entity; otherwise it keeps its current
        // value.
        Object value = map.getOrDefault(key, 0L);
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(2);
        qFilters.add(new QFilter("id", "=", value));
        qFilters.add(new QFilter("enable", "=", "1"));
        // Both filters must match: the id and enable = "1".
        boolean flag = HomCommonRepository.isExists(entityName, qFilters.toArray(new QFilter[] {}));
        if (flag) {
            this.getModel().setValue(realKey, value);
        }
    }

    /**
     * 取结果中指定信息集的首条记录，值不是列表或为空时返回空Map
     *
     * @param resultMap
     * @param key
     * @return
     */
    private Map<String, Object> getObjectToMap(Map<String, Object> resultMap, final String key) {
        Map<String, Object> finalResultMap = Maps.newHashMapWithExpectedSize(16);
        Object value = resultMap.get(key);
        // Only an ArrayList is accepted; a value of any other type, or an empty list, yields a new
        // empty map.
        if (value instanceof ArrayList) {
            List<Map<String, Object>> valueList = (List<Map<String, Object>>) resultMap.get(key);
            if (CollectionUtils.isNotEmpty(valueList)) {
                // Only the first record of the info set is used.
                finalResultMap = valueList.get(0);
            }
        }
        return finalResultMap;
    }
    /**
     * 清除工号方案相关字段值
     */
    private void clearSchemeData() {
        // Clears the four scheme values and disables the matching controls; newemployeeno is
        // cleared but its enabled state is not changed here.
        this.getModel().setValue("oldemployeeno", null);
        this.getModel().setValue("employeenoscheme", null);
        this.getModel().setValue("newemployeeno", null);
        this.getModel().setValue("serviceagescheme", null);
        this.getView().setEnable(Boolean.FALSE, "employeenoscheme", "oldemployeeno", "serviceagescheme",
                "automaticinfo");
    }

    /**
     * 修改应聘映射人员时，处理F7名称
     *
     * @return
     */
    private Optional<String> changeF7Name() {
        // Callers ignore the returned Optional; the service call is made for its effect on the
        // view.
        return IOnbrdCommonAppService.getInstance().validateF7Name(this.getView());
    }

    /**
     * 关联工号方案中选择原工号方案或新工号方案
     *
     * @param newVal
     */
    private void caseWhenEmpScheme(Object newVal) {
        // Without a selected person nothing changes, and the same holds when the person has no
        // previous file.
        if (this.getView().getModel().getValue("personfield") instanceof DynamicObject) {
            // 设置原工号
            DynamicObject lastFile = ReentryRuleService.getInstance().getLastFile(getModel().getDataEntity());
            if (lastFile == null) {
                return;
            }
            String oldNumber = lastFile.getString("number");
            // The previous file's number is written to both previous-number fields whatever scheme
            // is chosen.
            this.getModel().setValue("oldemployeeno", oldNumber);
            this.getModel().setValue("oemployeeno", oldNumber);
            String newValue = newVal + "";
            // Old scheme: the previous number is reused as the new number, that field is locked,
            // and employeeno is cleared.
            if (HRStringUtils.equals(newValue, EmployeeNoSchemeEnum.OLD_EMPLOYEE_NO.getValue())) {
                this.getView().setVisible(Boolean.FALSE, "oldemployeeno");
                this.getView().setEnable(Boolean.FALSE, "newemployeeno");
                this.getModel().setValue("newemployeeno", oldNumber);
                this.getModel().setValue("employeeno", "");
            } else if (HRStringUtils.equals(newValue, EmployeeNoSchemeEnum.NEW_EMPLOYEE_NO.getValue())) {
                this.getModel().setValue("newemployeeno", "");
                this.getView().setVisible(Boolean.TRUE, "newemployeeno", "oldemployeeno");
                this.getView().setEnable(Boolean.TRUE, "newemployeeno");
                // 取缓存中已生成的新工号
                String newNumberCache = this.getPageCache().get("newemployeeno");
                if (!HRStringUtils.isEmpty(newNumberCache)) {
                    this.getModel().setValue("newemployeeno", newNumberCache);
                    this.getModel().setValue("employeeno", newNumberCache);
                } else {
                    // With no cached number, a tip fetched by fixed id is shown; the number
                    // becomes available only after startschema has run genCode. Other scheme
                    // values, including null, match neither branch.
                    String tipByHRCS = IMobCommonAppService.getInstance().getTipByHRCS(null, 1652273215520792576L, null);
                    this.getView().showTipNotification(tipByHRCS);
                }

            }
        }
    }

    /**
     * Opens the recheck tips form as a modal over this view.
     */
    private void openModal() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hom_rechecktips");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the routine-skip tip form as a modal, called only when the routine_skip parameter is
     * true.
     */
    private void routineSkipOpenModal() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hom_routineskiptip");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 获取规则编码
     */
    private void genCode() {
        // The cache holds at most one generated number per page, so repeated analysis clicks reuse
        // it instead of consuming new numbers.
        String newNumberCache = this.getPageCache().get("newemployeeno");
        // A missing cache entry gives false, which sends the number straight into employeeno.
        Boolean ecSwitch = Boolean.valueOf(this.getPageCache().get(AgainOnbrdInfoEdit.EMPLOYEENO_CONNECTION_SWITCH));
        if (HRStringUtils.isEmpty(newNumberCache)) {
            // Builds an empty employee-number object whose nested onboarding bill carries only the
            // labour relation type, as input to the coding rule.
            DynamicObject data = this.getModel().getDataEntity();
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hom_employeeno");
            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hom_onbrdbillbase");
            DynamicObject dy = serviceHelper.generateEmptyDynamicObject();
            DynamicObject baseDy = baseServiceHelper.generateEmptyDynamicObject();
            baseDy.set("laborreltype", data.get("laborreltype"));
            dy.set("onbrdbill", baseDy);
            List<String> numberList = new ArrayList<>(1);
            // Asks the rule handler to fill numberList; if it stays empty, nothing is set or
            // cached.
            RuleCodeUtils.codeRuleHandler(dy, numberList, 1, 1);
            if (!numberList.isEmpty()) {
                String newNumber = numberList.get(0);
                // With the switch off the number goes straight to employeeno; with it on, the
                // number is only cached until caseWhenEmpScheme applies it under the new-number
                // scheme.
                if (Boolean.FALSE.equals(ecSwitch)) {
                    this.getModel().setValue("employeeno", newNumber);
                }
                this.getPageCache().put("newemployeeno", newNumber);
            }
        } else {
            if (Boolean.FALSE.equals(ecSwitch)) {
                this.getModel().setValue("employeeno", newNumberCache);
            } else {
                // A cached number reaches newemployeeno only when the bill is already on the
                // new-number scheme.
                if (HRStringUtils.equals(this.getModel().getDataEntity().getString("employeenoscheme"), EmployeeNoSchemeEnum.NEW_EMPLOYEE_NO.getValue())) {
                    this.getModel().setValue("newemployeeno", newNumberCache);
                }
            }

        }
    }

    /**
     * 分析逻辑
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Only the startschema button triggers analysis; other clicks just reach the superclass.
        super.click(evt);
        DynamicObject data = this.getModel().getDataEntity();
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("startschema".equals(key)) {
            // 分析前初始化工具栏
            initTipsTool();

            // A failed parameter check stops before any number is generated.
            if (!OnbrdAgainRuleUtils.checkParam(this.getView(), data)) {
                return;
            }

            // 生成编码规则
            genCode();

            // 各项规则校验
            Map<String, Object> inputParams = ReentryRuleService.getInstance().getInputParams(data);
            // Bills waiting for onboarding skip the lure check and go straight to
            // reentryCheckHandle.
            String enrollStatus = data.getString("enrollstatus");
            if (!HRStringUtils.equals(enrollStatus, OnbrdStatusEnum.WAIT_ONBRD.getValue())) {
                String checkResult = OnbrdAgainRuleUtils.reentryLureCheck(inputParams, this.getView(),this.getModel().getDataEntity());
                // The check result goes both onto the bill and into the parent cache, the same key
                // addAndEditTip fills from the stored bill.
                this.getModel().setValue("againcheckresults", checkResult);
                this.getView().getParentView().getPageCache().put("againcheckresults", checkResult);
                // A prohibiting result stops here, so neither the result panel nor the cache
                // update below runs.
                if (AgainCheckResultsEnum.PROHIBIT.getCode().equals(checkResult)) {
                    return;
                }
            }
            // 展示面板并处理规则检查结果
            OnbrdAgainRuleUtils.reentryCheckHandle(inputParams, this.getView(),this.getModel().getDataEntity());
            // 保存部分属性值到父页面缓存
            putValueInCache(data);
        }

    }

    /**
     * Needs a parent view. status and viewtype are always written; the three scheme values are
     * copied only in view status.
     */
    private void putValueInCache(DynamicObject dynamicObject) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        pageCache.put("status", status.toString());
        if (status.equals(OperationStatus.VIEW)) {
            pageCache.put("employeenoscheme", dynamicObject.getString("employeenoscheme"));
            pageCache.put("serviceagescheme", dynamicObject.getString("serviceagescheme"));
            pageCache.put("automaticinfo", dynamicObject.getString("automaticinfo"));
        }
        pageCache.put("viewtype", ViewTypeEnum.AGAIN.getCode());
    }

    /**
     * 初始化提示工具栏
     */
    private void initTipsTool() {

        // Hides the parent's four error and warning panels so results from an earlier analysis do
        // not remain visible during a new one.
        IFormView parentView = this.getView().getParentView();
        //硬性规则错误信息提示
        parentView.setVisible(Boolean.FALSE, "errorflexpanelap");
        //警告信息提示
        parentView.setVisible(Boolean.FALSE, "rulewarnap");
        //硬性规则校验面板
        parentView.setVisible(Boolean.FALSE, "cerrorflexpanelap");
        parentView.setVisible(Boolean.FALSE, "cwarningflexpanelap");

        // The panels belong to the parent view, so the changes are pushed to it explicitly.
        this.getView().sendFormAction(parentView);
    }

    /*
     * 人员字段F7选择前设置查询参数
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        // Only the personfield F7 gets the querylastonbrd parameter, which is passed on to the
        // selection form.
        if ("personfield".equals(propertyName)) {
            FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setCustomParam("querylastonbrd", "querylastonbrd");
        }
    }

    /*
     * 根据人员id查找离职任职情况赋值给任职情况字段
     */
    private void setBermanfile() {
        // Re-entry only; routine bills keep whatever b_ermanfile holds.
        IDataModel model = this.getModel();
        String viewType = model.getDataEntity().getString("viewtype");
        LOGGER.info("AgainOnbrdInfoEdit.setBermanfile,viewType:{}", viewType);
        if (!ViewTypeEnum.AGAIN.getCode().equals(viewType)) {
            return;
        }
        // Reads the person id through personfield, which is 0 when no person is set; in that case
        // the lookup is skipped and the field is left unchanged.
        long personId = model.getDataEntity().getLong("personfield.person.id");
        LOGGER.info("AgainOnbrdInfoEdit.setBermanfile,personId:{},bErmanfile:{}",
                personId, model.getValue("b_ermanfile"));
        if (personId != 0) {
            // 根据人员id查找离职任职情况
            DynamicObject bErmanfile = IHrmpExternalService.getInstance().getQuitErManFile(personId);
            // Writes whatever the quit-file lookup returns for this person.
            model.setValue("b_ermanfile", bErmanfile);
            LOGGER.info("AgainOnbrdInfoEdit.setBermanfile,bErmanfile:{}", bErmanfile);
        }
    }
}
