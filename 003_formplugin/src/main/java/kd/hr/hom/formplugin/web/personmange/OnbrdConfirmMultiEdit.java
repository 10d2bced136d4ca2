/*
 * Backs a batch onboarding-confirmation form. It loads the onboarding bills whose ids arrive in
 * the "fitIds" custom parameter and fills the "entryentity" grid with their fields and a
 * validation message per row. It shows a total count and per-check failure counts, using the
 * "nofitnum" parameter set by the opening page. Editing a row's effect date re-validates that row
 * and recounts the labels, and deleting rows also recounts them. Confirm first re-reads effect
 * dates from the database and returns the grid rows to the parent only if no date changed. Export
 * writes the grid to an Excel download.
 */
package kd.hr.hom.formplugin.web.personmange;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hom.business.application.impl.rule.OnbrdConfirmValidatorService;
import kd.hr.hom.business.application.rule.IOnbrdConfirmValidatorService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.formplugin.common.PermissionHelper;

import org.apache.commons.lang3.time.DateUtils;

public class OnbrdConfirmMultiEdit extends HRDataBaseEdit {
	/**
	 * Used only when building the Excel export URL throws an IOException.
	 */
	private static final Log logger = LogFactory.getLog(OnbrdConfirmMultiEdit.class);
	/**
	 * Each count label is paired with a LBL_TXT_* text label, and updateLabel(int,int,int) shows
	 * or hides the two together.
	 */
	private static final String LBL_TOTALNUM = "totalnum";
	private static final String LBL_NOFITNUM = "nofitnum";
	private static final String LBL_DATEINVALIDNUM = "dateinvalidnum";
	private static final String LBL_TXT_INVALID_DATE = "lbltxt_invaliddate";
	private static final String LBL_DEPARTMENTINVALIDNUM = "departmentinvalidnum";
	private static final String LBL_TXT_INVALID_DEPARTMENT = "lbltxt_invaliddepartment";
	/**
	 * This business pair is hidden on every call to updateLabel(int,int,int), so it is never shown
	 * whatever the counts.
	 */
	private static final String LBL_BUSINESSINVALIDNUM = "businessinvalidnum";
	private static final String LBL_TXT_INVALID_USINESS = "lbltxt_invalidbusiness";
	private static final String LBL_POSITIONINVALIDNUM = "positioninvalidnum";
	private static final String LBL_TXT_INVALID_POSITION = "lbltxt_invalidposition";
	private static final String BTN_CONFIRM = "btn_confirm";
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String EXPORT_EXCEL = "exportexcel";
	private static final String CHECK_MESSAGE = "checkmessage";

    /**
     * Properties queried by getOnbrdPersonInfo; initEntry copies these values into the grid row by
     * row.
     */
    public static final String SELECT_PROPERTIES = "id,name,candidate,resumeno,employeeno," +
            "certificatetype.name,certificatenumber,effectdate,iseligibleonboard";

	/**
	 * Loads the bills once and feeds the same array to both the grid and the count labels, so both
	 * reflect the same query.
	 */
	@Override
    public void beforeBindData(EventObject eventObject) {
	    super.beforeBindData(eventObject);
        DynamicObject[] dynamicObjects = getOnbrdPersonInfo();
        //初始化分录
        initEntry(dynamicObjects);

        //不符合数量
        int nofitnum = (int) this.getView().getFormShowParameter().getCustomParam(LBL_NOFITNUM);
        // The opener must set "nofitnum" as an Integer, since the cast above unboxes it and a
        // missing value would throw before any label is set.
        Label nofitNumLabel = this.getView().getControl(LBL_NOFITNUM);
        nofitNumLabel.setText(String.valueOf(nofitnum));

        //显示标签
        this.updateLabel(dynamicObjects);

        // 初始化生效日期的填写范围
        this.initScopeForEffectDateControl();
    }

    /**
     * Reads the "fitIds" list passed by the opening page and queries the matching bills with
     * SELECT_PROPERTIES.
     */
    private DynamicObject[] getOnbrdPersonInfo(){
        List<Object> fitIds = (List<Object>) this.getView().getFormShowParameter().getCustomParam("fitIds");

        QFilter idFilter = new QFilter("id", "in", fitIds); // 入职档案ID

        return IOnbrdBillDomainService.getInstance()
										.findOnbrdBills(SELECT_PROPERTIES, new QFilter[]{ idFilter });
    }

    private void initScopeForEffectDateControl() {
        DateEdit effectDateEdit = this.getView().getControl("effectdate");
        // The limit is the current moment, so the date picker cannot select a future date;
        // validateDataWithDB still compares by day.
        effectDateEdit.setMaxDate(new Date()); // 最大值为当前日期
    }

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		// Both buttons are handled in click by their control key.
		this.addClickListeners(BTN_CONFIRM);
		this.addClickListeners(EXPORT_EXCEL);
	}

	@Override
	public void click(EventObject evt) {
		// Clicks raised by anything other than a control are ignored.
		if (!(evt.getSource() instanceof Control)) {
			return;
		}
		Control control = (Control) evt.getSource();
		switch (control.getKey()) {
			case BTN_CONFIRM:
				// 权限判断
				if (PermissionHelper.lacksParentViewPerm(this.getView())) {
					return;
				}
				boolean validDataWithDB = this.validateDataWithDB();
				if (validDataWithDB) {
					this.doConfirm();
				}
				break;
			case EXPORT_EXCEL:
				this.exportExcel();
				break;
		}
	}

	/**
	 * 从数据库中获取数据，用来校验入职日期是否被修改。
	 */
    private boolean validateDataWithDB() {
		// Uses the same "fitIds" parameter as getOnbrdPersonInfo, so the database rows are the
		// ones the grid was built from.
		List<Object> fitIds = (List<Object>) this.getView().getFormShowParameter().getCustomParam("fitIds");
		QFilter idFilter = new QFilter("id", "in", fitIds);

		StringBuilder peoperties = new StringBuilder();
		// Only the effect date for comparison and the name for messages are requested here.
		peoperties.append("effectdate").append(',').append("name");

		DynamicObject[] onbrdBills = IOnbrdBillDomainService.getInstance()
				.findOnbrdBills(peoperties.toString(), new QFilter[]{ idFilter });

		// 数据库中的入职档案信息
		Map<Long, DynamicObject> onbrdBillMap = Stream.of(onbrdBills)
				.collect(Collectors.toMap(onbrdBill -> onbrdBill.getLong("id"), onbrdBill -> onbrdBill, (olValue, newValue) -> newValue));

		// 校验结果
		boolean flag = true;
		EntryGrid entry = this.getView().getControl(ENTRY_ENTITY);
		// The loop walks model rows 0 to endIndex - 1 as reported by the grid's entry data.
		int endIndex = entry.getEntryData().getEndIndex();
		// 员工姓名记录
		StringBuilder nameUnEnable = new StringBuilder();
		StringBuilder nameEnable = new StringBuilder();

		// 日期比较前先截断到天，避免时分秒精度导致的比较问题
		for (int i = 0; i < endIndex; i++) {
			// 页面上入职档案中的信息
			DynamicObject onbrdBillFromPage = this.getModel().getEntryRowEntity(ENTRY_ENTITY, i);
			// 根据页面入职档案id得到数据库中的入职档案对象
			DynamicObject onbrdBillFromDB = onbrdBillMap.get(onbrdBillFromPage.getLong("id"));
			// Each grid row's id must be among the queried bills, because the map lookup result is
			// dereferenced on the next line without a null check.
			Date effectDateFromPage = onbrdBillFromPage.getDate("effectdate");
			Date effectDateFromDB = onbrdBillFromDB.getDate("effectdate");
			// 数据库入职档案的生效日期不为空且不在页面选择的日期之后
            if (effectDateFromDB != null && !HRDateTimeUtils.dayAfter(HRDateTimeUtils.truncateDate(effectDateFromDB), HRDateTimeUtils.truncateDate(effectDateFromPage))) {
                // 数据库日期早于页面日期时，返回的flag在最后为false，弹出提示
                if (HRDateTimeUtils.dayBefore(HRDateTimeUtils.truncateDate(effectDateFromDB), HRDateTimeUtils.truncateDate(effectDateFromPage))) {
                    // Database day earlier than page day, e.g. database day 8 and page day 10,
                    // puts the name in the "check again" list; an equal day adds nothing and keeps
                    // flag true.
                    nameEnable.append(onbrdBillFromDB.getString("name")).append('，');
                    flag = false;
                }
            } else {
                // 数据库入职档案的生效日期为空或者在页面选择的日期之后，暂不可确认
                nameUnEnable.append(onbrdBillFromDB.getString("name")).append('，');
                // A missing database date, or one later than the page day (e.g. database day 12
                // and page day 10), puts the name in the "cannot confirm" list.
                flag = false;
            }
		}
		// [user1]的入职日期已被修改，暂不可确认入职。
		if (HRStringUtils.isNotEmpty(nameUnEnable.toString())) {
			// The substring drops the trailing full-width comma appended after the last name; both
			// notifications can appear in the same click.
			this.getView().showTipNotification(String.format(ResManager.loadKDString("%s的入职日期已被修改，暂不可确认入职", "OnbrdConfirmMultiEdit_8", "hr-hom-formplugin", new Object[0]), nameUnEnable.substring(0, nameUnEnable.length() - 1)));
		}
		// [user2]的入职日期已被修改，请再次核对后确认。
		if (HRStringUtils.isNotEmpty(nameEnable.toString())) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("%s的入职日期已被修改，请再次核对后确认", "OnbrdConfirmMultiEdit_9", "hr-hom-formplugin", new Object[0]), nameEnable.substring(0, nameEnable.length() - 1)));
		}
		// False as soon as any row landed in either name list, so one changed date blocks the
		// whole batch.
		return flag;
	}

	private void doConfirm() {
		IFormView formView = this.getView();
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRY_ENTITY);
		// The entire remaining grid collection goes back to the parent, and the view closes only
		// after the data has been handed over.
		formView.returnDataToParent(dynamicObjectCollection);
		formView.close();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
		String propertyName = propertyChangedArgs.getProperty().getName();
		// Only effect date edits trigger re-validation; other field changes are ignored here.
		if (!"effectdate".equals(propertyName)) {
			return;
		}
		ChangeData[] changeDatas = propertyChangedArgs.getChangeSet();
		// An empty change set means there is nothing to re-check.
		if (HRArrayUtils.isEmpty(changeDatas)) {
			return;
		}
		// 改变的行号
		int rowIndex = changeDatas[0].getRowIndex();
		// Only the first change in the set is handled, giving one row index and its row entity.
		DynamicObject simpleInfo = changeDatas[0].getDataEntity();
		IOnbrdConfirmValidatorService onbrdConfirmValidatorService = new OnbrdConfirmValidatorService();
		// 得到校验需要字段信息，把被更改的校验需要字段信息放进去
		Set<Long> onbrdBillIdSet = ImmutableSet.of(simpleInfo.getLong("id"));
		// A fresh check record is fetched for this single bill id, then the page values are copied
		// onto it so the check sees the edited date.
		DynamicObject onbrdBillInfoForCheck = onbrdConfirmValidatorService.getOnbrdBillForCheckValid(onbrdBillIdSet)[0];
		onbrdConfirmValidatorService.takeConfirmPageInfoToTargetObject(simpleInfo, onbrdBillInfoForCheck);
		// The check result overwrites the message cell of the edited row only; other rows keep
		// their earlier messages.
		this.getModel().setValue(CHECK_MESSAGE, onbrdConfirmValidatorService.checkOnbrdBillInfo(onbrdBillInfoForCheck), rowIndex);
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRY_ENTITY);
		// Counts are rebuilt from the current grid rows rather than the originally loaded bills.
		this.updateLabel(dynamicObjectCollection.toArray(new DynamicObject[dynamicObjectCollection.size()]));
	}

	private void initEntry(DynamicObject[] dynamicObjects) {
		// With no bills the grid stays untouched and no rows are created.
		if (HRArrayUtils.isEmpty(dynamicObjects)) {
			return;
		}
		IDataModel dataModel = this.getModel();
		// Rows are filled only when the model is an AbstractFormDataModel; any other model type
		// leaves the grid empty.
		if (dataModel instanceof AbstractFormDataModel) {
			AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
			model.beginInit();
			// The addField order here fixes the column order, and every addRow array below must
			// list its values in this same order.
			TableValueSetter vs = new TableValueSetter(new String[0]);
			vs.addField("id", new Object[0]);
			vs.addField("name", new Object[0]);
			vs.addField("resumeno", new Object[0]);
			vs.addField("employeeno", new Object[0]);
			vs.addField("certificatetype", new Object[0]);
			vs.addField("certificatenumber", new Object[0]);
			vs.addField("effectdate", new Object[0]);
			vs.addField(CHECK_MESSAGE, new Object[0]);
			// 校验服务
			IOnbrdConfirmValidatorService onbrdConfirmValidatorService = new OnbrdConfirmValidatorService();
			// 通过上个页面查询的入职档案信息，得到包括除工作经历和教育经历两个分录之外的校验需要字段信息
			Set<Long> onbrdBillIdSet = Arrays.stream(dynamicObjects).map(onbrdBill -> onbrdBill.getLong("id")).collect(Collectors.toSet());
			// Validation records are fetched for the set of ids, and each is turned into a message
			// keyed by bill id; a duplicate id keeps the later message.
			DynamicObject[] onbrdBillsForCheckValid = onbrdConfirmValidatorService.getOnbrdBillForCheckValid(onbrdBillIdSet);
			// 经过校验后填入入职档案的校验信息字段，后续传入分录
			Map<Long, String> validResultMap = Arrays.stream(onbrdBillsForCheckValid)
					// key为入职档案id，value为校验信息字段
					.collect(Collectors.toMap(onbrdBill -> onbrdBill.getLong("id"), onbrdConfirmValidatorService::checkOnbrdBillInfo, (oldValue, newValue) -> newValue));
			// Rows follow the order of the queried bills, and a bill with no validation record
			// gets a null message.
			for (DynamicObject dynamicObject : dynamicObjects) {
				// 取值：通过上个页面查询的入职档案id
				Long onbrdBillId = dynamicObject.getLong("id");
				// 取值：证件类型id，证件类型为空则为null
				DynamicObject certificateType = dynamicObject.getDynamicObject("certificatetype");
				// A bill without a certificate type stores a null id in that column.
				Long certificateTypeId = Objects.isNull(certificateType) ? null : certificateType.getLong("id");
				// The resumeno column is filled from the candidate's number value, not from a
				// resumeno property.
				vs.addRow(new Object[]{ onbrdBillId, dynamicObject.get("name"), dynamicObject.get("candidate.number"), dynamicObject.get("employeeno"), certificateTypeId, dynamicObject.get("certificatenumber"), dynamicObject.get("effectdate"), validResultMap.get(onbrdBillId) });
			}
			// 填入分录
			model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
			model.endInit();
			// The grid is refreshed so the batch-created rows appear on the client.
			this.getView().updateView(ENTRY_ENTITY);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		Object object = afterDoOperationEventArgs.getSource();
		if (!(object instanceof FormOperate)) {
			return;
		}
		FormOperate formOperate = (FormOperate) object;
		String operationKey = formOperate.getOperateKey();
		// Only the row-delete operation recounts the labels, keeping the counts in step with the
		// rows that remain.
		if (!"deleteentry".equals(operationKey)) {
			return;
		}
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRY_ENTITY);
		this.updateLabel(dynamicObjectCollection.toArray(new DynamicObject[dynamicObjectCollection.size()]));
	}

	private void updateLabel(DynamicObject[] onbrdBillInfos) {
		Label totalNumLabel = this.getView().getControl(LBL_TOTALNUM);
		// The total is remaining rows plus the unfit count, e.g. 3 rows and nofitnum 2 show 5.
		Integer nofitNum = Integer.valueOf(this.getView().getFormShowParameter().getCustomParam(LBL_NOFITNUM).toString());
		totalNumLabel.setText(String.valueOf(onbrdBillInfos.length + nofitNum));
		int dateInvalidNum = 0;
		int departmentInvalidNum = 0;
		int positionInvalidNum = 0;
		// With no rows all three counts are zero, so every count pair is hidden.
		if (HRArrayUtils.isEmpty(onbrdBillInfos)) {
			this.updateLabel(dateInvalidNum, departmentInvalidNum, positionInvalidNum);
			return;
		}
		Date currentDate = new Date();
		IOnbrdConfirmValidatorService onbrdConfirmValidatorService = new OnbrdConfirmValidatorService();
		Set<Long> onbrdBillIdSet = Stream.of(onbrdBillInfos).map(simpleInfo -> simpleInfo.getLong("id")).collect(Collectors.toSet());
		// Check records are fetched again by id, so department and position checks use database
		// data while the date comes from the page.
		DynamicObject[] onbrdBillDetailInfos = onbrdConfirmValidatorService.getOnbrdBillForCheckValid(onbrdBillIdSet);
		Map<Long, DynamicObject> onbrdBillDetailInfoMap =

				Stream.of(onbrdBillDetailInfos).collect(Collectors.toMap(onbrdBillInfo -> onbrdBillInfo.getLong("id"), onbrdBillInfo -> onbrdBillInfo, (oldValue, newValue) -> newValue));

		for (DynamicObject simpleInfo : onbrdBillInfos) {
			DynamicObject onbrdBillDetailInfo = onbrdBillDetailInfoMap.get(simpleInfo.getLong("id"));
			Date effectDate = simpleInfo.getDate("effectdate");
			// The page date is written onto the fetched record so later checks see the edited
			// value, not the stored one.
			onbrdBillDetailInfo.set("effectdate", effectDate);
			// A row counts as date-invalid when its date is empty or falls on any calendar day
			// other than today, e.g. yesterday counts while today at any hour does not.
			if (Objects.isNull(effectDate) || !DateUtils.isSameDay(currentDate, effectDate)) {
				dateInvalidNum++;
			}
			// Rows are counted by whether the validator flags the field "aadminorg" or "ajob"; a
			// row can add to several counts at once.
			if (onbrdConfirmValidatorService.checkIfInvalidWithField(onbrdBillDetailInfo, "aadminorg")) {
				departmentInvalidNum++;
			}
			if (onbrdConfirmValidatorService.checkIfInvalidWithField(onbrdBillDetailInfo, "ajob")) {
				positionInvalidNum++;
			}
		}
		this.updateLabel(dateInvalidNum, departmentInvalidNum, positionInvalidNum);
	}

	private void updateLabel(int dateInvalidNum, int departmentInvalidNum, int positionInvalidNum) {
		IFormView formView = this.getView();
		// All pairs are first made visible so earlier hides are undone before this call's counts
		// are applied.
		formView.setVisible(Boolean.TRUE, new String[]{ LBL_DATEINVALIDNUM, LBL_TXT_INVALID_DATE, LBL_DEPARTMENTINVALIDNUM, LBL_TXT_INVALID_DEPARTMENT, LBL_BUSINESSINVALIDNUM, LBL_TXT_INVALID_USINESS, LBL_POSITIONINVALIDNUM, LBL_TXT_INVALID_POSITION });
		formView.setVisible(Boolean.FALSE, new String[]{ LBL_BUSINESSINVALIDNUM, LBL_TXT_INVALID_USINESS });
		Label dateInvalidNumLabel = formView.getControl(LBL_DATEINVALIDNUM);
		dateInvalidNumLabel.setText(String.valueOf(dateInvalidNum));
		// A zero count hides both the number and its text; e.g. counts 2, 0, 1 leave the date and
		// position pairs shown and the department pair hidden.
		if (dateInvalidNum == 0) {
			formView.setVisible(Boolean.FALSE, new String[]{ LBL_DATEINVALIDNUM, LBL_TXT_INVALID_DATE });
		}
		Label departmentInvalidNumLabel = formView.getControl(LBL_DEPARTMENTINVALIDNUM);
		departmentInvalidNumLabel.setText(String.valueOf(departmentInvalidNum));
		if (departmentInvalidNum == 0) {
			formView.setVisible(Boolean.FALSE, new String[]{ LBL_DEPARTMENTINVALIDNUM, LBL_TXT_INVALID_DEPARTMENT });
		}
		Label positionInvalidNumLabel = formView.getControl(LBL_POSITIONINVALIDNUM);
		positionInvalidNumLabel.setText(String.valueOf(positionInvalidNum));
		if (positionInvalidNum == 0) {
			formView.setVisible(Boolean.FALSE, new String[]{ LBL_POSITIONINVALIDNUM, LBL_TXT_INVALID_POSITION });
		}
	}

	private void exportExcel() {
		String excelName = ResManager.loadKDString("批量确认入职", "OnbrdConfirmMultiEdit_0", "hr-hom-formplugin", new Object[0]);
		List<Map<String, Object>> exportDataList = this.getTemplateExportDataList(this.getModel().getEntryEntity(ENTRY_ENTITY));
		List<HRExportHeadObject> headDataLst = this.getHeadDataList();
		String exportUrl = null;
		try {
			// On IOException the error is logged and shown, the URL stays null, and no download is
			// triggered.
			exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList, headDataLst);
		} catch (IOException iOException) {
			logger.error(iOException);
			this.getView().showErrMessage(iOException.getMessage(), " Fail to get export Excel url ! Reason: ");
		}
		// The download action is sent to the client only when a non-empty URL was produced.
		if (!HRStringUtils.isEmpty(exportUrl)) {
			IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
			clientViewProxy.addAction("download", exportUrl);
		}
	}

	private List<HRExportHeadObject> getHeadDataList() {
		// Each head key must match a key put into the row maps by getTemplateExportDataList, or
		// that column exports empty.
		List<HRExportHeadObject> headdatalist = new ArrayList<>(6);
		headdatalist.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "OnbrdConfirmMultiEdit_1", "hr-hom-formplugin", new Object[0])));
		headdatalist.add(new HRExportHeadObject("resumeno", ResManager.loadKDString("简历编号", "OnbrdConfirmMultiEdit_2", "hr-hom-formplugin", new Object[0])));
		headdatalist.add(new HRExportHeadObject("employeeno", ResManager.loadKDString("工号", "OnbrdConfirmMultiEdit_3", "hr-hom-formplugin", new Object[0])));
		headdatalist.add(new HRExportHeadObject("certificatetype.name", ResManager.loadKDString("证件类型", "OnbrdConfirmMultiEdit_4", "hr-hom-formplugin", new Object[0])));
		headdatalist.add(new HRExportHeadObject("certificatenumber", ResManager.loadKDString("证件号码", "OnbrdConfirmMultiEdit_5", "hr-hom-formplugin", new Object[0])));
		headdatalist.add(new HRExportHeadObject("effectdate", ResManager.loadKDString("入职日期", "OnbrdConfirmMultiEdit_6", "hr-hom-formplugin", new Object[0])));
		headdatalist.add(new HRExportHeadObject(CHECK_MESSAGE, ResManager.loadKDString("校验信息", "OnbrdConfirmMultiEdit_7", "hr-hom-formplugin", new Object[0])));
		return headdatalist;
	}

	private List<Map<String, Object>> getTemplateExportDataList(DynamicObjectCollection dynamicObjects) {
		List<Map<String, Object>> exportdatalist = new ArrayList<>(dynamicObjects.size());
		for (DynamicObject dynamicObject : dynamicObjects) {
			Map<String, Object> personInfoMap = new HashMap<>();
			// The name is exported as its value in the current locale.
			personInfoMap.put("name", dynamicObject.getLocaleString("name").getLocaleValue());
			personInfoMap.put("resumeno", dynamicObject.get("resumeno"));
			personInfoMap.put("employeeno", dynamicObject.get("employeeno"));

			// The certificate type may be a loaded object or a raw value; for an object its
			// localized name is used, and a missing name becomes an empty string.
			Object certificateType = dynamicObject.get("certificatetype");
			if (certificateType instanceof DynamicObject) {
				OrmLocaleValue certificateTypeName = (OrmLocaleValue) ((DynamicObject) certificateType).get("name");
				String localName = certificateTypeName == null ? "" : certificateTypeName.getLocaleValue();
				personInfoMap.put("certificatetype.name", localName);
			} else {
				personInfoMap.put("certificatetype.name", certificateType);
			}

			personInfoMap.put("certificatenumber", dynamicObject.get("certificatenumber"));
			Date effectDate = dynamicObject.getDate("effectdate");
			// A row without an effect date has no "effectdate" key, so that cell is left blank in
			// the export.
			if (Objects.nonNull(effectDate)) {
				personInfoMap.put("effectdate", HRDateTimeUtils.format(effectDate, "yyyy/MM/dd"));
			}
			personInfoMap.put(CHECK_MESSAGE, dynamicObject.get(CHECK_MESSAGE));
			exportdatalist.add(personInfoMap);
		}
		return exportdatalist;
	}
}
