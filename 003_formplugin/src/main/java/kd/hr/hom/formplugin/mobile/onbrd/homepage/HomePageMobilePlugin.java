/*
 * Builds the mobile onboarding home page and routes its four task tiles: appointment, information
 * collection/audit, data acceptance and self check-in. Before data binding, beforeBindData hides
 * every tile, shows the check-in guide if one is set up, and loads the activity record of the
 * onboarding bill whose id comes from the "onbrdid" custom parameter. It turns each entry into an
 * activity-id to "0"/"1" started flag, then shows and styles only the tiles for recognised
 * activities, reading status from hom_collect or the onboarding bill. Tasks that have not started
 * get "0" written to their allot model field, and the click handlers in afterDoOperation read that
 * field to block navigation with a tip. Otherwise the handlers open the matching page through
 * IMobCommonAppService.
 */
package kd.hr.hom.formplugin.mobile.onbrd.homepage;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.mobile.IMobCommonAppService;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.repository.config.CollectConfigRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.activity.IActivityDomainService;
import kd.hr.hom.business.domain.service.collect.IAcceptManageService;
import kd.hr.hom.business.domain.service.collect.ICollectService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.entity.AcceptManageEntity;
import kd.hr.hom.common.entity.InfoGroupConfigEntity;
import kd.hr.hom.common.enums.AcceptManageEnum;
import kd.hr.hom.common.enums.ActivityNumberEnum;
import kd.hr.hom.common.enums.ActivityStatusEnum;
import kd.hr.hom.common.enums.CheckinStatusEnum;
import kd.hr.hom.common.enums.CollectApproveStatusEnum;
import kd.hr.hom.common.enums.CollectManageStatusEnum;
import kd.hr.hom.common.enums.PreEnrollStatusEnum;
import kd.hr.hom.formplugin.common.ApBuildUtils;

/**
 * Each display state uses one border, font and background colour set: blue for pending, green for
 * done, red for a warning and gray for not started, applied together through
 * ApBuildUtils.setLabelStyle.
 */
public class HomePageMobilePlugin extends AbstractMobFormPlugin {

	private static final Log LOGGER = LogFactory.getLog(HomePageMobilePlugin.class);
	// 按钮点击 - 资料采集和信息审核
	private static final String CLICK_INFO = "click_info";
	// 按钮点击 - 资料验收
	private static final String CLICK_DATAACCEPT = "click_dataaccept";
	// 按钮点击 - 入职预约
	private static final String CLICK_APPOINT = "click_appoint";
	// 按钮点击 - 自助报到
	private static final String CLICK_CHECKIN = "click_checkin";
	// 活动容器visible - 资料采集和信息审核
	private static final String CLICK_INFO_FLEX = "click_info_flex";
	// 活动容器visible - 资料验收
	private static final String CLICK_DATAACCEPT_FLEX = "click_dataaccept_flex";
	// 活动容器visible - 入职预约
	private static final String CLICK_APPOINT_FLEX = "click_appoint_flex";
	// 活动容器visible - 自助报到
	private static final String CLICK_CHECKIN_FLEX = "click_checkin_flex";
	// 活动信息查询字段
	private static final String SELECT_PROPERTIES = "id,"
			+ "activityscheme,"
			// 子分录
			+ "entryentity.activity,"
			+ "entryentity.seq,"
			// 运行时活动
			+ "entryentity.activityins,"
			// 创建时间
			+ "entryentity.createtime,"
			// 最晚处理时间
			+ "entryentity.latestdeadline";
	// 入职申请
	private static final String ONBRD = "onbrd";
	// 子分录
	private static final String ENTRYENTITY = "entryentity";
	// 运行时活动字段
	private static final String ACTIVITYINS = "activityins";
	// 活动字段
	private static final String ACTIVITY = "activity";
	// 任务状态
	private static final String TASKSTATUS = "taskstatus";
	// 入职编号
	private static final String NUMBER = "number";
	// 入职预约-label
	private static final String APPOINTLABEL = "appointlabel";
	// 信息采集-label
	private static final String INFOLABEL = "infolabel";
	// 资料验收-label
	private static final String DATAACCEPTLABEL = "dataacceptlabel";
	// 自助报到-label
	private static final String CHECKINLABEL = "checkinlabel";
	// 入职预约的资格分配 - label
	private static final String APPOINTALLOT = "appointallot";
	// 信息采集的资格分配 - label
	private static final String INFOALLOT = "infoallot";
	// 资料验收的资格分配 - label
	private static final String DATAACCEPTALLOT = "dataacceptallot";
	// 自助报到的资格分配 - label
	private static final String CHECKINALLOT = "checkinallot";
	// 入职预约的剩余说明 - label
	private static final String APPOINTREMARK = "appointremark";
	// 信息采集的剩余说明 - label
	private static final String INFOREMARK = "inforemark";
	// 资料验收的剩余说明 - label
	private static final String DATAACCEPTREMARK = "dataacceptremark";
	// 自助报到的剩余说明 - label
	private static final String CHECKINREMARK = "checkinremark";
	// 待处理 - 蓝色边框
	private static final String BORDERSTYLE_BLUE = "1px_solid_#55A0F5";
	// 已完成 - 绿色边框
	private static final String BORDERSTYLE_GREEN = "1px_solid_#26B175";
	// 警告 - 红色边框
	private static final String BORDERSTYLE_RED = "1px_solid_#FD6C6A";
	// 尚未开始 - 灰色边框
	private static final String BORDERSTYLE_GRAY = "1px_solid_#B2B2B2";
	// 待处理 - 字体蓝色
	private static final String BLUE = "#55A0F5";
	// 已完成 - 字体绿色
	private static final String GREEN = "#26B175";
	// 警告 - 字体红色
	private static final String RED = "#FD6C6A";
	// 尚未开始 - 字体灰色
	private static final String GRAY = "#B2B2B2";
	// 待处理 - 背景蓝色
	private static final String BACKBLUE = "#F2F9FF";
	// 已完成 - 背景绿色
	private static final String BACKGREEN = "#F2FFF5";
	// 警告 - 背景红色
	private static final String BACKRED = "#FFF2F4";
	// 尚未开始 - 背景灰色
	private static final String BACKGRAY = "##F5F5F5";
	// 签到流程容器
	private static final String HOMECHECKINFLEX = "homecheckinflex";

	/**
	 * Runs before binding, so every tile's visibility, label style and allot value is decided
	 * before the page renders; the click handlers later depend on the allot values written here.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		LOGGER.info("====HomePageMobilePlugin.afterCreateNewData.begin====");
		// 设置活动容器不可见
		setActivityVisible();
		// The same "onbrdid" custom parameter is re-read by every helper below instead of being
		// passed along.
		Long onbrdId = HRJSONUtils
				.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
		LOGGER.info("===HomePageMobilePlugin onbrdId:{}===", onbrdId);
		// 签到流程展示
		showHomePageCheckIn(onbrdId);
		// The activity record is looked up by its onbrd field, and only the fields in
		// SELECT_PROPERTIES, including the entry sub-fields, are loaded.
		QFilter filter = new QFilter(ONBRD, "=", onbrdId);
		DynamicObject activityInfodyo = IActivityDomainService.getInstance()
				.findActivityInfo(SELECT_PROPERTIES, filter);
		// 活动都未开始，预约、采集、验收未开始
		if (Objects.isNull(activityInfodyo)) {
			LOGGER.info("====HomePageMobilePlugin activity is not start ===");
			// With no activity record, all four allot fields become "0" and the labels turn gray,
			// so every click shows the "not started" tip even though the tiles stay hidden.
			checkActivityIsExist("0", INFOLABEL, INFOALLOT);
			checkActivityIsExist("0", APPOINTLABEL, APPOINTALLOT);
			checkActivityIsExist("0", DATAACCEPTLABEL, DATAACCEPTALLOT);
			checkActivityIsExist("0", CHECKINLABEL, CHECKINALLOT);
			return;
		}
		// 子分录
		DynamicObjectCollection coll = activityInfodyo.getDynamicObjectCollection(ENTRYENTITY);
		// Insertion order follows the entry rows, so labels are applied in entry sequence; a
		// repeated activity id overwrites the earlier flag but keeps its first position.
		Map<Long, String> activityMap = new LinkedHashMap<>(coll.size());
		for (DynamicObject dyo : coll) {
			LOGGER.info("====HomePageMobilePlugin coll {} ===", dyo.toString());
			DynamicObject activityIns = dyo.getDynamicObject(ACTIVITYINS);
			DynamicObject activity = dyo.getDynamicObject(ACTIVITY);
			// Rows with neither a runtime instance nor an activity carry no key, so they are
			// skipped.
			if (Objects.isNull(activityIns) && Objects.isNull(activity)) {
				LOGGER.info("====HomePageMobilePlugin activityIns && activity is null");
				continue;
			}
			// 运行时活动未生成
			if (Objects.isNull(activityIns)) {
				LOGGER.info("====HomePageMobilePlugin activityIns is null");
				activityMap.put(activity.getLong("id"), "0");
				continue;
			}
			// 运行时活动进行中或已完成视为已开始，其余视为未开始
			if (!Objects.isNull(activity)) {
				// Only PROCESSING or COMPLETED give "1"; any other task status, including an empty
				// one, gives "0". For example, an information-collection instance in PROCESSING
				// maps its activity id to "1".
				if (ActivityStatusEnum.PROCESSING.getValue().equals(activityIns.getString(TASKSTATUS))
						|| ActivityStatusEnum.COMPLETED.getValue().equals(activityIns.getString(TASKSTATUS))) {
					LOGGER.info("====HomePageMobilePlugin activityIns PROCESSING or COMPLETED {} ===",
							activity.getLong("id"));
					activityMap.put(activity.getLong("id"), "1");
				} else {
					activityMap.put(activity.getLong("id"), "0");
				}
			}
		}
		// 重新赋值资格状态,判断活动是否开始
		showHomePageView(activityMap);
		LOGGER.info("====HomePageMobilePlugin.afterCreateNewData.begin====");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		LOGGER.info("===hompage afterCreateNewData==");
	}

	/**
	 * 首页默认都不显示
	 */
	private void setActivityVisible() {
		// Each container is hidden by its own setVisible call; showHomePageView turns back on only
		// those whose activity is present.
		this.getView().setVisible(Boolean.FALSE, new String[] { CLICK_APPOINT_FLEX });
		this.getView().setVisible(Boolean.FALSE, new String[] { CLICK_INFO_FLEX });
		this.getView().setVisible(Boolean.FALSE, new String[] { CLICK_DATAACCEPT_FLEX });
		this.getView().setVisible(Boolean.FALSE, new String[] { CLICK_CHECKIN_FLEX });
	}

	/**
	 * 首页的签到流程展示
	 * 
	 * @param onbrdId
	 */
	private void showHomePageCheckIn(Long onbrdId) {
		// The guide panel starts hidden and is shown only when the invite, its guide scheme and at
		// least one guide entry are all found.
		this.getView().setVisible(Boolean.FALSE, new String[] { "guideflexpanelap" });
		// 邀请id
		QFilter conFilter = new QFilter("onbrd", "=", onbrdId);
		// The onboarding invite linked to this bill supplies the guide template id.
		DynamicObject configDyo = HomCommonRepository.queryDynamicObject("hom_onbrdinvite", "", new QFilter[] { conFilter });
		if (Objects.isNull(configDyo)) {
			LOGGER.info("====HomePageMobilePlugin configDyo is null ===");
			return;
		}
		Long id = configDyo.getLong("guidetpl.id");
		// The guide scheme is loaded by primary key from the template id on the invite.
		DynamicObject guidDyo = HomCommonRepository.queryDynamicObjectByPk("hom_guidscheme", "", id);
		if (Objects.isNull(guidDyo)) {
			LOGGER.info("====HomePageMobilePlugin guidDyo is null ===");
			return;
		}
		// entryentity
		DynamicObjectCollection guidColl = guidDyo.getDynamicObjectCollection("entryentity");
		if (CollectionUtils.isEmpty(guidColl)) {
			LOGGER.info("====HomePageMobilePlugin guidColl is null ===");
			return;
		}
		// 指引展示父节点
		IMobCommonAppService.getInstance().showViewByDyos(HOMECHECKINFLEX, this.getView(), onbrdId, guidColl);
		this.getView().setVisible(Boolean.TRUE, new String[] { "guideflexpanelap" });
	}

	/**
	 * 重新赋值资格状态,判断活动是否开始
	 * 
	 * @param activityMap
	 */
	private void showHomePageView(Map<Long, String> activityMap) {
		LOGGER.info("====HomePageMobilePlugin showHomePageView begin===");
		// Each map entry is matched against the fixed activity ids from ActivityNumberEnum;
		// unmatched ids are only logged and leave every tile unchanged.
		for (Map.Entry<Long, String> entry : activityMap.entrySet()) {
			Long activityId = entry.getKey();
			String value = entry.getValue();
			LOGGER.info("===HomePageMobilePlugin activityId:{} value:{}===", activityId, value);
			if (activityId.equals(ActivityNumberEnum.APPOINTMENT.getId())) {
				this.getView().setVisible(Boolean.TRUE, new String[] { CLICK_APPOINT_FLEX });
				setRollStatusLabel(value);
			} else if (activityId.equals(ActivityNumberEnum.CHECKININFO.getId())) {
				this.getView().setVisible(Boolean.TRUE, new String[] { CLICK_CHECKIN_FLEX });
				setCheckInStatus(value);
			} else if (activityId.equals(ActivityNumberEnum.DATAACCEPTANCE.getId())) {
				this.getView().setVisible(Boolean.TRUE, new String[] { CLICK_DATAACCEPT_FLEX });
				setDataAcceptStatus(value);
			} else if (activityId.equals(ActivityNumberEnum.INFOAUDIT.getId())) {
				this.getView().setVisible(Boolean.TRUE, new String[] { CLICK_INFO_FLEX });
				setAproveStatus(value);
			} else if (activityId.equals(ActivityNumberEnum.INFOCOLLECTION.getId())) {
				this.getView().setVisible(Boolean.TRUE, new String[] { CLICK_INFO_FLEX });
				setCollectStatus(value);
			} else {
				LOGGER.info("===HomePageMobilePlugin without matching===", activityId, value);
			}
		}
	}

	/**
	 * 设置信息采集状态
	 * 
	 * @param value
	 */
	private void setCollectStatus(String value) {
		LOGGER.info("====HomePageMobilePlugin setCollectStatus begin ===");
		// 检查活动是否存在
		if (checkActivityIsExist(value, INFOLABEL, INFOALLOT)) {
			return;
		}
		Long onbrdId = HRJSONUtils
				.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
		// The collect record for this onboarding bill is matched on its onboard field.
		DynamicObject dyo = HomCommonRepository.queryDynamicObject("hom_collect", "",
				new QFilter[] { new QFilter("onboard", "=", onbrdId) });
		// With no collect record the label keeps whatever style it had, which is the default since
		// nothing else writes INFOLABEL before this.
		if(HRObjectUtils.isEmpty(dyo)) {
			return;
		}
		// Only the SUBMIT and FINISH statuses change the label; any other collectstatus leaves it
		// as it was.
		String collectstatus = dyo.getString("collectstatus");
		// 待提交
		if(collectstatus.equals(CollectManageStatusEnum.SUBMIT.getStatus())) {
			ApBuildUtils.setLabelStyle(CollectManageStatusEnum.SUBMIT.getDesc(), BORDERSTYLE_BLUE, BLUE, INFOLABEL, this.getView(), BACKBLUE);
			ApBuildUtils.setLabelData(this.getView(), INFOREMARK, ResManager.loadKDString("尽快录入采集信息哟","HomePageMobilePlugin_1", "hr-hom-formplugin", new Object[0]));
		}
		// 已完成
		if(collectstatus.equals(CollectManageStatusEnum.FINISH.getStatus())) {
			// Finished collection is shown in green with a localized "submitted" caption instead
			// of the enum description.
			String name = ResManager.loadKDString("已提交","ACCEPTMOBILE_15", "hr-hom-formplugin", new Object[0]);
			ApBuildUtils.setLabelStyle(name, BORDERSTYLE_GREEN, GREEN, INFOLABEL, this.getView(), BACKGREEN);
			ApBuildUtils.setLabelData(this.getView(), INFOREMARK, ResManager.loadKDString("信息采集已完成","HomePageMobilePlugin_2", "hr-hom-formplugin", new Object[0]));
		}

	}

	/**
	 * 设置信息审核状态
	 * 
	 * @param value
	 */
	private void setAproveStatus(String value) {
		// The started flag is not checked here, so whenever a collect record exists the label
		// follows approvestatus, and INFOALLOT is not set by this path.
		LOGGER.info("====HomePageMobilePlugin setAproveStatus begin ===");
		Long onbrdId = HRJSONUtils
				.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
		DynamicObject dyo = HomCommonRepository.queryDynamicObject("hom_collect", "",
				new QFilter[] { new QFilter("onboard", "=", onbrdId) });
		if(HRObjectUtils.isEmpty(dyo)) {
			return;
		}
		String approvestatus = dyo.getString("approvestatus");
		// 审核中
		if(approvestatus.equals(CollectApproveStatusEnum.APPROVING.getStatus())) {
			ApBuildUtils.setLabelStyle(CollectApproveStatusEnum.APPROVING.getDesc(), BORDERSTYLE_BLUE, BLUE, INFOLABEL, this.getView(), BACKBLUE);
			ApBuildUtils.setLabelData(this.getView(), INFOREMARK, ResManager.loadKDString("信息审核中，请耐心等候","HomePageMobilePlugin_3", "hr-hom-formplugin", new Object[0]));
		}
		// 已驳回
		if(approvestatus.equals(CollectApproveStatusEnum.REJECT.getStatus())) {
			String name = ResManager.loadKDString("已驳回","ACCEPTMOBILE_5", "hr-hom-formplugin", new Object[0]);
			ApBuildUtils.setLabelStyle(name, BORDERSTYLE_RED, RED, INFOLABEL, this.getView(), BACKRED);
			ApBuildUtils.setLabelData(this.getView(), INFOREMARK, ResManager.loadKDString("修改驳回信息并重新提交哦","HomePageMobilePlugin_4", "hr-hom-formplugin", new Object[0]));
		}
		// 已通过
		if(approvestatus.equals(CollectApproveStatusEnum.PASS.getStatus()) || approvestatus.equals(CollectApproveStatusEnum.REMIT.getStatus())) {
			String name = ResManager.loadKDString("已通过","ACCEPTMOBILE_6", "hr-hom-formplugin", new Object[0]);
			ApBuildUtils.setLabelStyle(name, BORDERSTYLE_GREEN, GREEN, INFOLABEL, this.getView(), BACKGREEN);
			ApBuildUtils.setLabelData(this.getView(), INFOREMARK, ResManager.loadKDString("恭喜您，完成信息采集啦","HomePageMobilePlugin_5", "hr-hom-formplugin", new Object[0]));
		}
		// 未通过
		if(approvestatus.equals(CollectApproveStatusEnum.FAIL.getStatus())) {
			String name = ResManager.loadKDString("不通过","ACCEPTMOBILE_7", "hr-hom-formplugin", new Object[0]);
			ApBuildUtils.setLabelStyle(name, BORDERSTYLE_RED, RED, INFOLABEL, this.getView(), BACKRED);
			ApBuildUtils.setLabelData(this.getView(), INFOREMARK, ResManager.loadKDString("如有疑问，您可联系HR","HomePageMobilePlugin_6", "hr-hom-formplugin", new Object[0]));
		}
	}

	/**
	 * 设置资料验收状态
	 * 
	 * @param value
	 */
	private void setDataAcceptStatus(String value) {
		LOGGER.info("====HomePageMobilePlugin setDataAcceptStatus begin ===");
		// 检查活动是否存在
		if (checkActivityIsExist(value, DATAACCEPTLABEL, DATAACCEPTALLOT)) {
			return;
		}
		Long onbrdId = HRJSONUtils
				.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
		DynamicObject dyo = HomCommonRepository.queryDynamicObject("hom_collect", "",
				new QFilter[] { new QFilter("onboard", "=", onbrdId) });
		if(HRObjectUtils.isEmpty(dyo)) {
			return;
		}
		String acceptStatus = dyo.getString("acceptstatus");
		// (验收状态为空):如果验收通过,资料验收状态为空(表示资料不需要验收,或验收通过)
		if(HRStringUtils.isEmpty(acceptStatus)) {
			String name = ResManager.loadKDString("已通过","ACCEPTMOBILE_2", "hr-hom-formplugin", new Object[0]);
			ApBuildUtils.setLabelStyle(name, BORDERSTYLE_GREEN, GREEN, DATAACCEPTLABEL, this.getView(), BACKGREEN);
			ApBuildUtils.setLabelData(this.getView(), DATAACCEPTREMARK, ResManager.loadKDString("恭喜您，材料都验收通过啦","HomePageMobilePlugin_8", "hr-hom-formplugin", new Object[0]));
			return;
		}
		// 待验收
		if(acceptStatus.equals(AcceptManageEnum.ACCEPTMANAGEING.getStatus())) {
			ApBuildUtils.setLabelStyle(AcceptManageEnum.ACCEPTMANAGEING.getDesc(), BORDERSTYLE_BLUE, BLUE, DATAACCEPTLABEL, this.getView(), BACKBLUE);
			ApBuildUtils.setLabelData(this.getView(), DATAACCEPTREMARK, ResManager.loadKDString("可以带着材料去报到啦","HomePageMobilePlugin_7", "hr-hom-formplugin", new Object[0]));
		}
		// 已通过
		if(acceptStatus.equals(AcceptManageEnum.ACCEPTMANAGEPASS.getStatus())) {
			String name = ResManager.loadKDString("已通过","ACCEPTMOBILE_2", "hr-hom-formplugin", new Object[0]);
			ApBuildUtils.setLabelStyle(name, BORDERSTYLE_GREEN, GREEN, DATAACCEPTLABEL, this.getView(), BACKGREEN);
			ApBuildUtils.setLabelData(this.getView(), DATAACCEPTREMARK, ResManager.loadKDString("恭喜您，材料都验收通过啦","HomePageMobilePlugin_8", "hr-hom-formplugin", new Object[0]));
		}
		// 不通过
		if(acceptStatus.equals(AcceptManageEnum.ACCEPTMANAGEUNPASS.getStatus())) {
			String name = ResManager.loadKDString("不通过","ACCEPTMOBILE_3", "hr-hom-formplugin", new Object[0]);
			ApBuildUtils.setLabelStyle(name, BORDERSTYLE_RED, RED, DATAACCEPTLABEL, this.getView(), BACKRED);
			ApBuildUtils.setLabelData(this.getView(), DATAACCEPTREMARK, ResManager.loadKDString("如有疑问，您可联系HR","HomePageMobilePlugin_9", "hr-hom-formplugin", new Object[0]));
		}
	}

	/**
	 * 设置自助报道状态
	 * 
	 * @param value
	 */
	private void setCheckInStatus(String value) {
		LOGGER.info("====HomePageMobilePlugin setCheckInStatus begin ===");
		// 检查活动是否存在
		if (checkActivityIsExist(value, CHECKINLABEL, CHECKINALLOT)) {
			return;
		}
		Long onbrdId = HRJSONUtils
				.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
		QFilter qFilter = new QFilter("id", "=", onbrdId);
		String properties = "checkinstatus";
		// Only checkinstatus is loaded from the onboarding bill, which is matched by its own id.
		DynamicObject onbrdDyo = IOnbrdBillDomainService.getInstance().findOnbrdBill(properties, new QFilter[] { qFilter });
		if (onbrdDyo == null) {
			return;
		}
		String checkinStatus = onbrdDyo.getString("checkinstatus");
		// Check-in statuses are compared with the enum constant's toString(), unlike the other
		// setters, which compare against getValue() or getStatus().
		if (checkinStatus.equals(CheckinStatusEnum.WAIT_CHECKIN.toString())) {
			ApBuildUtils.setLabelStyle(CheckinStatusEnum.WAIT_CHECKIN.getDesc(), BORDERSTYLE_BLUE, BLUE, CHECKINLABEL, this.getView(), BACKBLUE);
			ApBuildUtils.setLabelData(this.getView(), CHECKINREMARK, ResManager.loadKDString("请按时自助打卡报到哟","HomePageMobilePlugin_11", "hr-hom-formplugin", new Object[0]));
		}
		if (checkinStatus.equals(CheckinStatusEnum.HAS_CHECKIN.toString())) {
			ApBuildUtils.setLabelStyle(CheckinStatusEnum.HAS_CHECKIN.getDesc(), BORDERSTYLE_GREEN, GREEN, CHECKINLABEL, this.getView(), BACKGREEN);
			ApBuildUtils.setLabelData(this.getView(), CHECKINREMARK, ResManager.loadKDString("您已完成报到，祝您工作顺利","HomePageMobilePlugin_13", "hr-hom-formplugin", new Object[0]));
		}
		// 异常状态和待确认状态统一显示为待确认
		if (checkinStatus.equals(CheckinStatusEnum.CHECKIN_EXCEPTION.toString()) 
				|| checkinStatus.equals(CheckinStatusEnum.CHECKIN_WAIT_CONFIRM.toString())) {
			String name = ResManager.loadKDString("待确认","ACCEPTMOBILE_4", "hr-hom-formplugin", new Object[0]);
			ApBuildUtils.setLabelStyle(name, BORDERSTYLE_RED, RED, CHECKINLABEL, this.getView(), BACKRED);
			ApBuildUtils.setLabelData(this.getView(), CHECKINREMARK, ResManager.loadKDString("报到信息确认中，请耐心等候啦","HomePageMobilePlugin_12", "hr-hom-formplugin", new Object[0]));
		}
		
	}

	/**
	 * 检查活动是否存在
	 * 
	 * @param value 
	 * 			"0（尚未开始）"、"1 (进行中、已完成)"
	 * @param labelKey
	 * @param allotKey
	 * @return
	 */
	private boolean checkActivityIsExist(String value, String labelKey, String allotKey) {
		// Returns true only for "0", after writing "0" to the allot field and graying the label;
		// callers then stop. Any other value, such as "1", writes nothing and returns false, so
		// the caller goes on to read the real status.
		LOGGER.info("====HomePageMobilePlugin checkActivityIsExist begin ===");
		// 资格分配
		if ("0".equals(value)) { // 尚未开始
			this.getView().getModel().setValue(allotKey, value);
			String name = ResManager.loadKDString("尚未开始","ACCEPTMOBILE_8", "hr-hom-formplugin", new Object[0]);
			ApBuildUtils.setLabelStyle(name, BORDERSTYLE_GRAY, GRAY, labelKey, this.getView(), BACKGRAY);
			return true;
		}
		return false;
	}

	/**
	 * 设置入职预约label的状态
	 * 
	 * @param value
	 */
	private void setRollStatusLabel(String value) {
		LOGGER.info("====HomePageMobilePlugin setRollStatusLabel begin ===");
		// Same gate as the other setters; when it passes, the appointment status is read from the
		// onboarding bill, not from hom_collect.
		if (checkActivityIsExist(value, APPOINTLABEL, APPOINTALLOT)) {
			return;
		}
		// 预约状态放在hom_onbrdbill上
		Long onbrdId = HRJSONUtils
				.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
		QFilter qFilter = new QFilter("id", "=", onbrdId);
		// Builds the field list "preenrollstatus,preeneffectdate,preenonbrdtcity.name" for the
		// onboarding bill query.
		String properties = "preenrollstatus" + "," + "preeneffectdate" + "," + "preenonbrdtcity" + "." + "name";
		DynamicObject onbrdDyo = IOnbrdBillDomainService.getInstance().findOnbrdBill(properties, new QFilter[] { qFilter });
		if (Objects.isNull(onbrdDyo)) {
			return;
		}
		// 入职预约 - 预约状态
		String preenrollstatus = onbrdDyo.getString("preenrollstatus");
		// 待预约
		if (preenrollstatus.equals(PreEnrollStatusEnum.WAIT_RESERVATION.getValue())) {
			String name = ResManager.loadKDString("待预约","ReservationMobilePlugin_0", "hr-hom-formplugin", new Object[0]);
			ApBuildUtils.setLabelStyle(name, BORDERSTYLE_BLUE, BLUE, APPOINTLABEL, this.getView(), BACKBLUE);
			ApBuildUtils.setLabelData(this.getView(), APPOINTREMARK, ResManager.loadKDString("您还没有预约，尽快预约哦","HomePageMobilePlugin_0", "hr-hom-formplugin", new Object[0]));
		}
		// 已预约 | 待预约确认
		if (preenrollstatus.equals(PreEnrollStatusEnum.HAS_RESERVATION.getValue()) 
				|| preenrollstatus.equals(PreEnrollStatusEnum.WAIT_CONFIRM_RESERVATION.getValue())) {
			// 根据enum预约状态值获取预约状态中文
			String name = PreEnrollStatusEnum.getEnumByValue(preenrollstatus).getDesc();
			ApBuildUtils.setLabelStyle(name, BORDERSTYLE_GREEN, GREEN, APPOINTLABEL, this.getView(), BACKGREEN);
			// 预约生效时间
			String effectDate = "";
			// Without an effective date the remark is only the "appointment time" prefix;
			// otherwise the prefix is followed by the date formatted as yyyy-MM-dd.
			if (onbrdDyo.getDate("preeneffectdate") != null) {
				effectDate = HRDateTimeUtils.format(onbrdDyo.getDate("preeneffectdate"), "yyyy-MM-dd");
			}
			String effectName = ResManager.loadKDString("预约时间：","ReservationMobilePlugin_1", "hr-hom-formplugin", new Object[0]);
			ApBuildUtils.setLabelData(this.getView(), APPOINTREMARK, effectName + effectDate);
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		// Dispatches on the operation key of the four tile buttons; any other key falls through
		// with no action.
		switch (key) {
		case CLICK_INFO:
			this.clickInfo();
			break;
		case CLICK_DATAACCEPT:
			this.clickDataAccept();
			break;
		case CLICK_APPOINT:
			this.clickAppoint();
			break;
		case CLICK_CHECKIN:
			this.clickCheckIn();
			break;
		}
	}

	/**
	 * 自助报道
	 */
	private void clickCheckIn() {
		// The allot value written during beforeBindData decides whether the check-in page may
		// open; only "0" blocks it.
		String checkinAllot = (String) this.getView().getModel().getValue(CHECKINALLOT);
		// 资格分配
		if ("0".equals(checkinAllot)) {
			this.getView().showTipNotification(ResManager.loadKDString("自助报到事项暂未开始，请先完成前序事项", "ACCEPTMOBILE_12", "hr-hom-formplugin", new Object[0]));
			return;
		}
		// 自助报道url
		Long onbrdId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("onbrdid"));
		// Opens the self check-in page for the same onboarding bill id.
		IMobCommonAppService.getInstance().showCheckinPage(this.getView(), onbrdId);
	}

	/**
	 * 信息采集 && 信息审核
	 */
	private void clickInfo() {
		// Audit and collection share this button, so the INFOALLOT gate applies to both.
		String infoAllot = (String) this.getView().getModel().getValue(INFOALLOT);
		// 资格分配
		if ("0".equals(infoAllot)) {
			this.getView().showTipNotification(ResManager.loadKDString("信息采集事项暂未开始，请先完成前序事项", "ACCEPTMOBILE_9", "hr-hom-formplugin", new Object[0]));
			return;
		}
		// 信息采集/信息审核url
		Long onbrdId = HRJSONUtils
				.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
		// 查询当前登陆录用通知传来的方案
		DynamicObject dyo = HomCommonRepository.queryDynamicObject("hom_collect", "",
				new QFilter[] { new QFilter("onboard", "=", onbrdId) });
		// A missing collect record and a record without a collection plan both give 0, and both
		// show the "no collection plan" tip.
		long collectConfigHisId = HRObjectUtils.isEmpty(dyo) ? 0L : dyo.getLong("collectconfighis.id");
		if(0L == collectConfigHisId) {
			this.getView()
			.showTipNotification(ResManager.loadKDString("暂未获取到您的采集方案，请联系入职服务人员处理", "ACCEPTMOBILE_23", "hr-hom-formplugin", new Object[0]));
			return;
		}
		// 信息采集手机端展示
		IMobCommonAppService.getInstance().showClickInfo(this.getView(), onbrdId);
	}

	/**
	 * 入职预约
	 */
	private void clickAppoint() {
		// Blocked only when APPOINTALLOT holds "0"; otherwise the reservation page opens for this
		// onboarding bill.
		String appointAllot = (String) this.getView().getModel().getValue(APPOINTALLOT);
		// 资格分配
		if ("0".equals(appointAllot)) {
			this.getView().showTipNotification(ResManager.loadKDString("入职预约事项暂未开始，请先完成前序事项", "ACCEPTMOBILE_10", "hr-hom-formplugin", new Object[0]));
			return;
		}
		// 入职预约url
		Long onbrdId = HRJSONUtils
				.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
		IMobCommonAppService.getInstance().showReservationPage(this.getView(), onbrdId);
	}

	/**
	 * 资料验收
	 */
	private void clickDataAccept() {
		// The DATAACCEPTALLOT gate comes first, then three more checks: a collect record, a plan
		// id, and a non-empty list of materials.
		String dataacceptAllot = (String) this.getView().getModel().getValue(DATAACCEPTALLOT);
		// 资格分配
		if ("0".equals(dataacceptAllot)) {
			this.getView().showTipNotification(ResManager.loadKDString("资料验收事项暂未开始，请先完成前序事项", "ACCEPTMOBILE_11", "hr-hom-formplugin", new Object[0]));
			return;
		}
		// 资料验收展示页面
		Long onbrdId = HRJSONUtils
				.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("onbrdid"));
		// 查询当前录用通知的资料方案
		DynamicObject dyo = HomCommonRepository.queryDynamicObject("hom_collect", "",
				new QFilter[] { new QFilter("onboard", "=", onbrdId) });
		if(HRObjectUtils.isEmpty(dyo)) {
			this.getView().showTipNotification(ResManager.loadKDString("您没有需要验收的材料，请等待入职服务人员处理后继续其他事项", "ACCEPTMOBILE_14", "hr-hom-formplugin", new Object[0]));
			return;
		}
		// The candidate id is read through the collect record's onboarding bill and is passed on
		// to build the materials list.
		long canidateId = dyo.getLong("onboard.candidate.id");
		long collectConfigHisId = dyo.getLong("collectconfighis.id");
		if(0L == collectConfigHisId) {
			this.getView()
			.showTipNotification(ResManager.loadKDString("暂未获取到您的验收清单，请联系入职服务人员处理", "ACCEPTMOBILE_22", "hr-hom-formplugin", new Object[0]));
			return;
		}
		String acceptStatus = dyo.getString("acceptstatus");
		// 获取资料配置方案信息
		DynamicObject dataEntity = CollectConfigRepository.queryCollectConfigHisById("", collectConfigHisId);
		InfoGroupConfigEntity infoConfig = ServiceFactory.getService(ICollectService.class).transferDynToEntity(dataEntity); 
		List<AcceptManageEntity> imgAndAttachList = IAcceptManageService.getInstance().getImgAndAttachList(infoConfig, onbrdId, canidateId, collectConfigHisId, "");
		// An empty materials list gives the same "nothing to accept" tip as a missing collect
		// record.
		if(CollectionUtils.isEmpty(imgAndAttachList)) {
			this.getView().showTipNotification(ResManager.loadKDString("您没有需要验收的材料，请等待入职服务人员处理后继续其他事项", "ACCEPTMOBILE_14", "hr-hom-formplugin", new Object[0]));
			return;
		}
		// The accept view receives the materials list together with the current acceptstatus and
		// the bill id.
		IMobCommonAppService.getInstance().shwowAcceptView(this.getView(), imgAndAttachList, acceptStatus, onbrdId);
	}
}
