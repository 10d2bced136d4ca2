/*
 * Fills the header of an onboarding handling page for one activity. afterCreateNewData reads the
 * onboarding bill id from the custom parameter "id" and loads the bill. It also loads the activity
 * overview record linked to that bill and hands both to setHeadInfoValue. The bill panel is always
 * filled, but the flow panel is filled only when an overview exists. The flow panel uses the entry
 * whose activity matches the custom parameter "activity.id". It shows handlers and a creation
 * date, then either the finish time and total duration or the deadline and remaining time,
 * depending on whether the task is completed.
 */
package kd.hr.hom.formplugin.web.activity;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.activity.IActivityDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.enums.ActivityNumberEnum;
import kd.hr.hom.common.enums.ActivityStatusEnum;
import kd.hr.hom.common.enums.LabelStyleEnum;
import kd.hr.hom.common.util.ComboPropValueUtils;
import kd.hr.hom.common.util.CreateLabelApUtils;
import kd.hr.hom.common.util.DateUtils;
import kd.sdk.hr.hrcs.common.dto.SLATimeInfoDTO;

/**
 * 入职办理页面的活动概览
 *
 */
public class OnbrdActivityHeadPlugin extends AbstractOnbrdHeadPlugin {
    private static final Log LOGGER = LogFactory.getLog(OnbrdActivityHeadPlugin.class);

    /**
     * The four panel keys below are shown and hidden in pairs by fillFlowInfo, according to the
     * task status.
     */
    private static final String LATESTDEADLINEAP = "latestdeadlineap";
    private static final String REMAININGTIMEAP = "remainingtimeap";
    private static final String HANDLETIMEAP = "handletimeap";
    private static final String ACTIVITYTIMEAP = "activitytimeap";
    /**
     * This date pattern is used for every date shown in both panels.
     */
    private static final String YYYY_MM_DD = "yyyy-MM-dd";

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        // The custom parameter "id" holds the onboarding bill id and is converted to a Long.
        Long onbrdId = HRJSONUtils
                .getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("id"));

        // 入职信息
        DynamicObject onbrdObj = IOnbrdBillDomainService.getInstance()
                .findOnbrdBillById(
                        "name,billno,barcode,org.name,creator.name,createtime,picturefield,resumeno,gender,phone,peremail,validuntil,"
                                + "starttime,effectdate,enrollstatus,laborrelstatus,aposition.name,acompany.name,aadminorg.name,checkinstatus,"
                                + "candidate.number,onbrdtype.name,picturefield,processstatus,handler.picturefield,handler.name,apositiontype,"
                                + "stdposition.name,ajob.name,viewtype", onbrdId);

        // 活动概览
        QFilter onbrdFilter = new QFilter("onbrd", "=", onbrdId);
        // The overview is looked up by its onbrd field. It may be null, which setHeadInfoValue
        // handles by skipping the flow panel.
        DynamicObject activityOverviewDy =
            IActivityDomainService.getInstance()
                .findActivityInfo(
                    "id,activityscheme,entryentity.activity,entryentity.activityins,entryentity.createtime,"
                        + "entryentity.latestdeadline,entryentity.bindbizbillid,taskstatus",
                    onbrdFilter);
        // 设置页面信息
        setHeadInfoValue(getView(), onbrdObj, activityOverviewDy);
    }

    /**
     * 设置页面信息
     * 
     */
    private void setHeadInfoValue(IFormView view, DynamicObject onbrdObj,
        DynamicObject activityOverviewDy) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The cast expects the custom parameter "activity.id" to hold a Long. The same id picks
        // the activity name in the bill panel and the matching entry in the flow panel.
        Long activityId = (Long) customParams.get("activity.id");
        // 入职信息面板
        fillBillInfo(view, onbrdObj, customParams, activityId);
        // The bill panel is already filled at this point, so a missing overview leaves only the
        // flow labels unset.
        if (activityOverviewDy == null) {
            LOGGER.info("activityOverviewDy is null");
            return;
        }
        // 流程信息面板
        fillFlowInfo(view, activityOverviewDy, activityId);
    }

    /**
     * 填充流程信息
     * 
     */
    private void fillFlowInfo(IFormView view, DynamicObject activityOverviewDy, Long activityId) {

        DynamicObjectCollection entryEntityDys =
            activityOverviewDy.getDynamicObjectCollection("entryentity");
        // Keeps only the entries whose activity id equals the current activity. Only the first
        // match is used further down.
        List<DynamicObject> activityNameList = entryEntityDys.stream()
            .filter(dy -> activityId.equals(dy.getLong("activity.id")))
            .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(activityNameList)) {
            LOGGER.info("activityNameList is null");
            return;
        }
        DynamicObject activityDetailDy = activityNameList.get(0);
        DynamicObject activityins = activityDetailDy.getDynamicObject("activityins");
        // Without an activity instance there are no handlers, times or status to show, so the flow
        // labels keep their existing values.
        if (ObjectUtils.isEmpty(activityins)) {
            LOGGER.info("activityins is null");
            return;
        }
        
        // 获取办理人名称
        Label handlerLabel = view.getControl("handlers");
        StringBuilder handlerNames = new StringBuilder();
        DynamicObjectCollection handlersDys =
            activityins.getDynamicObjectCollection("handlers");
        if(!CollectionUtils.isEmpty(handlersDys)) {
            for (DynamicObject handlersDy : handlersDys) {
                // Handler rows with no referenced base data are skipped and do not add a
                // separator.
                if(handlersDy.getDynamicObject("fbasedataid") != null) {
                    handlerNames.append(
                        handlersDy.getDynamicObject("fbasedataid").getString("name"))
                        .append(';');
                }
            }
        }
        // Names are joined with a trailing ';' and the last character is then dropped, so two
        // handlers A and B become "A;B". If no names were collected, the label text is not
        // touched.
        if (StringUtils.isNotBlank(handlerNames)) {
            //去除末尾的分号
            handlerNames.deleteCharAt(handlerNames.length() - 1);
            handlerLabel.setText(handlerNames.toString());
        }

        Date createTime = activityins.getDate("createtime");
        Date handleTime = activityins.getDate("handletime");
        Date latestDeadline = activityDetailDy.getDate("latestdeadline");
        // The DTO gathers the activity times. Consuming days run from creation to handling, and
        // remaining days run from now to the latest deadline, both formatted by
        // DateUtils.getDayAndHour.
        SLATimeInfoDTO slaTimeInfoDto = new SLATimeInfoDTO();
        slaTimeInfoDto.setCreateTime(createTime);
        slaTimeInfoDto.setRealFinishTime(handleTime);
        slaTimeInfoDto.setLatestdFinishTime(latestDeadline);
        slaTimeInfoDto.setConsumingDays(DateUtils.getDayAndHour(createTime, handleTime));
        slaTimeInfoDto.setRemainingDays(DateUtils.getDayAndHour(new Date(), latestDeadline));
        Label startDateLabel = view.getControl("createtime");
        // A null date shows as an empty string rather than being formatted.
        startDateLabel.setText(createTime == null ? ""
            : HRDateTimeUtils.format(slaTimeInfoDto.getCreateTime(), YYYY_MM_DD));
        String taskStatus = activityins.getString("taskstatus");
        //已完成显示处理时间和总耗时，否则显示处理期限和剩余时间
        if (ActivityStatusEnum.COMPLETED.getValue().equals(taskStatus)) {
            getView().setVisible(Boolean.FALSE, LATESTDEADLINEAP, REMAININGTIMEAP);
            getView().setVisible(Boolean.TRUE, HANDLETIMEAP, ACTIVITYTIMEAP);
            //结束  处理时间
            Label handleTimeLabel = view.getControl("handletime");
            handleTimeLabel.setText(slaTimeInfoDto.getRealFinishTime() == null ? ""
                : HRDateTimeUtils.format(slaTimeInfoDto.getRealFinishTime(), YYYY_MM_DD));

            //活动总耗时
            String dateStr = DateUtils.getDayAndHour(createTime, handleTime);
            Label activityTimeLabel = view.getControl("activitytime");
            activityTimeLabel.setText(dateStr);
        } else {
            getView().setVisible(Boolean.FALSE, HANDLETIMEAP, ACTIVITYTIMEAP);
            getView().setVisible(Boolean.TRUE, LATESTDEADLINEAP, REMAININGTIMEAP);
            //处理期限
            Label latestDeadlineLabel = view.getControl("latestdeadline");
            latestDeadlineLabel
                .setText(slaTimeInfoDto.getLatestdFinishTime() == null ? ""
                    : HRDateTimeUtils
                        .format(slaTimeInfoDto.getLatestdFinishTime(),
                            YYYY_MM_DD));

            //剩余时间
            Label remainingTimeLabel = view.getControl("dayremaining");
            // The remaining time was computed against the current time when the DTO was filled, so
            // it reflects the moment the page was built.
            String dateStr = slaTimeInfoDto.getRemainingDays();
            remainingTimeLabel.setText(dateStr);
        }
    }

    /**
     * 填充入职单基本信息。
     * @param view 视图
     * @param onbrdObj 表数据
     * @param customParams 自定义参数
     * @param activityId 当前活动id
     */
    private void fillBillInfo(IFormView view, DynamicObject onbrdObj,
                              Map<String, Object> customParams, Long activityId) {
        // A failure while building the photo URL is only logged, so the rest of the bill panel is
        // still filled.
        try {
            //入职申请人头像
            String pictureField = onbrdObj.getString("picturefield");
            if (StringUtils.isNotBlank(pictureField)) {
                Image pictureFieldImage = view.getControl("picturefield");
                pictureFieldImage.setUrl(HRImageUrlUtil
                    .getImageFullUrl(onbrdObj.getString("picturefield")));
            }
        } catch (Exception exception) {
            LOGGER.error("fillBillInfo_pictureFieldImage_error:", exception);
        }
        //活动节点
        Label activityNameLabel = view.getControl("activityname");
        // The caption comes from getActivityName, which prefers the built-in enum description over
        // a database lookup.
        activityNameLabel.setText(getActivityName(activityId));

        setActivityStatus(customParams);

        //姓名
        setTextValue(view, onbrdObj, "name1", "name");

        //候选人编号
        setTextValue(view, onbrdObj, "candidatenumber", "candidate.number");
        // When the candidate number is blank, the whole panel holding it is hidden. The label
        // itself is still set above.
        if (StringUtils.isBlank(onbrdObj.getString("candidate.number"))) {
            getView().setVisible(Boolean.FALSE, "flexpanelap14");
        }

        //获取性别
        if (StringUtils.isBlank(onbrdObj.getString("gender.name"))) {
            getView().setVisible(Boolean.FALSE, "gender");
        }
        setTextValue(view, onbrdObj, "gender", "gender.name");

        //任职岗位
        setNameByPositionType(onbrdObj, "apositionname");
        setValueByPositionType(onbrdObj, "aposition");

        // 入职类型  获取名称
        if (StringUtils.isBlank(onbrdObj.getString("onbrdtype.name"))) {
            getView().setVisible(Boolean.FALSE, "onbrdtypename");
        }
        setTextValue(view, onbrdObj, "onbrdtypename", "onbrdtype.name");

        //联系电话
        if (StringUtils.isBlank(onbrdObj.getString("phone"))) {
            getView().setVisible(Boolean.FALSE, "phonepanelap");
        }
        // Phone and email are written to model fields rather than labels. Their panels are hidden
        // when the value is blank.
        this.getModel().setValue("phone", onbrdObj.getString("phone"));
        //个人邮箱
        if (StringUtils.isBlank(onbrdObj.getString("peremail"))) {
            getView().setVisible(Boolean.FALSE, "peremailpanelap");
        }
        this.getModel().setValue("peremail", onbrdObj.getString("peremail"));

        //入职状态
        Label enrollStatus = view.getControl("enrollstatus");
        // Maps stored enrollment status values to their display names on hom_onbrdbilltpl. If the
        // current value has no name, the label is empty and hidden.
        Map<String, String> enrollStatusComboPropValueMap =
            ComboPropValueUtils.comboPropValue("hom_onbrdbilltpl", "enrollstatus");
        enrollStatus
            .setText(enrollStatusComboPropValueMap.get(onbrdObj.getString("enrollstatus")));
        if (HRStringUtils.isEmpty(
            enrollStatusComboPropValueMap.get(onbrdObj.getString("enrollstatus")))) {
            getView().setVisible(Boolean.FALSE, "enrollstatus");
        }

        //计划入职日期
        setTextValue(view, onbrdObj, "effectdate", "effectdate");
        if (StringUtils.isBlank(onbrdObj.getString("effectdate"))) {
            getView().setVisible(Boolean.FALSE, "flexpanelap22");
        }
        Label effectDateLabel = view.getControl("effectdate");
        Date effectDate = onbrdObj.getDate("effectdate");
        effectDateLabel.setText(effectDate == null ? ""
            : HRDateTimeUtils.format(effectDate, YYYY_MM_DD));

        //法人组织
        setTextValue(view, onbrdObj, "acompany", "acompany.name");
        if (StringUtils.isBlank(onbrdObj.getString("acompany.name"))) {
            getView().setVisible(Boolean.FALSE, "flexpanelap23");
        }

        //行政组织
        setTextValue(view, onbrdObj, "aadminorg", "aadminorg.name");
        if (StringUtils.isBlank(onbrdObj.getString("aadminorg.name"))) {
            getView().setVisible(Boolean.FALSE, "flexpanelap231");
        }

        //经办人
        DynamicObject handler = onbrdObj.getDynamicObject("handler");
        // Without a handler the handler panel is hidden. Otherwise the photo and a "name,number"
        // caption are shown.
        if (handler == null) {
            getView().setVisible(Boolean.FALSE, "flexpanelap1");
        } else {
            //头像
            Image handlerPictureField = view.getControl("handlerpicturefield");
            handlerPictureField.setUrl(HRImageUrlUtil
                .getImageFullUrl(handler.getString("picturefield")));
            //姓名、工号
            Label handlername = view.getControl("handlername");
            String name = handler.getString("name");
            String number = handler.getString("number");
            handlername.setText(name + "," + number);
        }

        //视图类型
        String viewType = onbrdObj.getString("viewtype");
        // Converts the stored view type code into its drop-down display name. The label is hidden
        // when no name is found.
        String dropdownListNameByCode =
            ComboPropValueUtils.getDropdownListNameByCode("hom_onbrdbilltpl", "viewtype", viewType);
        Label viewTypeLabel = view.getControl("viewtype");
        viewTypeLabel.setText(dropdownListNameByCode);
        if (HRStringUtils.isEmpty(dropdownListNameByCode)) {
            getView().setVisible(Boolean.FALSE, "viewtype");
        }
    }

    /**
     * Copies the string value of keyField from the bill into the label whose control key is
     * keyIdentify.
     */
    private void setTextValue(IFormView view, DynamicObject onbrdObj, String keyIdentify,
        String keyField) {
        Label billNo = view.getControl(keyIdentify);
        billNo.setText(onbrdObj.getString(keyField));
    }

    /**
     * 活动状态
     */
    private void setActivityStatus(Map<String, Object> customParams) {
        //活动状态描述
        String text = (String) customParams.get("activitystatusdesc");
        // Without a status description, no status label is built, and statusNumber is never read.
        if (StringUtils.isBlank(text)) {
            return;
        }

        // The style is picked from the custom parameter "statusNumber". CreateLabelApUtils then
        // renders the description in that style into the "activitystatus" control.
        LabelStyleEnum statusNumber =
            LabelStyleEnum.getEnumByStatusNumber((String) customParams.get("statusNumber"));
        //图标
        CreateLabelApUtils.createLabelAp(getView(), "activitystatus", statusNumber, text);
    }

    /**
     * Uses the ActivityNumberEnum description when the id matches a built-in activity. Otherwise
     * it reads the name from the hrcs_activity record with that id.
     */
    private String getActivityName(Long activityId) {
        if (!HRObjectUtils.isEmpty(ActivityNumberEnum.getEnumById(activityId))) {
            return ActivityNumberEnum.getEnumById(activityId).getDesc();
        }
        DynamicObject dynamicObject = HomCommonRepository.queryDynamicObjectByPk("hrcs_activity", "id", activityId);
        return dynamicObject.getString("name");

    }

}
