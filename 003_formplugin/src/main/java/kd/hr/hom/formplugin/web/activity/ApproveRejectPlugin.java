/*
 * Drives a dialog that rejects selected fields of a collection activity and records why.
 * beforeBindData turns the custom params approveList and infoGroupConfig into one card per info
 * group, holding either single-field rows or multi-entity rows keyed by row index, each with a
 * default remark. cellClick and afterBindData call syncView to show the selected card, and
 * multi-entity cards are edited in an embedded form whose result closedCallBack copies back. On
 * donothing_ok, beforeDoOperation blocks the operation while any remark is blank. After success,
 * afterDoOperation writes a log, marks group fields rejected, sets the activity status, sends a
 * message and then refreshes or closes the calling views.
 */
package kd.hr.hom.formplugin.web.activity;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.common.ISendMessageService;
import kd.hr.hom.common.constant.BaseDataIdConstants;
import kd.hr.hom.common.constant.InfoGroupFieldConstants;
import kd.hr.hom.common.entity.InfoGroupConfigEntity;
import kd.hr.hom.common.enums.CollectApproveStatusEnum;
import kd.hr.hom.common.enums.CollectLogOperateEnum;
import kd.hr.hom.common.enums.InfoGroupStatusEnum;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;
import kd.sdk.hr.hom.common.InfoGroupEntity;

public class ApproveRejectPlugin extends HRDataBaseList implements CellClickListener {

    @Override
    public void registerListener(EventObject e) {
        // Attaches this plugin to card clicks on the group entry, which is what lets cellClick
        // switch cards.
        super.registerListener(e);
        CardEntry infogroupentity = this.getControl("infogroupentity");
        infogroupentity.addCellClickListener(this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id matches the close callback set in syncView, so this branch only handles
        // the embedded multi-entity form.
        if ("mutilateinfogroup".equals(closedCallBackEvent.getActionId())) {
            CardEntry infogroupentity = this.getControl("infogroupentity");
            // If no card is selected, the first card is selected so that selectRows[0] below
            // always exists.
            if (infogroupentity.getSelectRows().length == 0) {
                infogroupentity.selectCard(0);
            }
            int[] selectRows = infogroupentity.getSelectRows();
            DynamicObject dynamicObject = this.getModel().getDataEntity(true).getDynamicObjectCollection("infogroupentity").get(selectRows[0]);
            // The returned rows replace the selected group's multi-entity rows instead of being
            // merged with them, so rows removed in the sub-form disappear here too.
            dynamicObject.getDynamicObjectCollection("mutilateinfogroup").clear();
            DynamicObjectCollection entryentityall = ((DynamicObjectCollection) closedCallBackEvent.getReturnData());
            // Each returned row carries its fields under names ending in "all", and they are
            // mapped back onto the local column names.
            entryentityall.forEach(dynamicObjectall -> {
                DynamicObject dynamicObjectParent = dynamicObject.getDynamicObjectCollection("mutilateinfogroup").addNew();
                dynamicObjectParent.set("index", dynamicObjectall.get("indexall"));
                dynamicObjectParent.set("mulifield", dynamicObjectall.get("mulifieldall"));
                dynamicObjectParent.set("mulifieldname", dynamicObjectall.get("mulifieldnameall"));
                dynamicObjectParent.set("remark", dynamicObjectall.get("remarkall"));
            });
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            // Only the confirm operation is checked, and a non-empty result from checkRemark lists
            // every group and field that still has no remark.
            if ("donothing_ok".equals(donothing.getOperateKey())) {
                String remark = checkRemark();
                if (HRStringUtils.isNotEmpty(remark)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("请填写驳回原因:%s", "ApproveRejectPlugin_1", "hr-hom-formplugin"), remark));
                    // Cancelling here stops the confirm operation, so afterDoOperation never
                    // reaches the write-back steps.
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Builds the list of rows whose remark is blank and returns an empty string when every row has
     * a remark. For a single group "A" with blank fields x and y, plus a multi group "B" whose
     * index-1 row titled "t" has blank field z, the result is "[A-x、y]、[B-t-z]".
     */
    private String checkRemark() {
        String remark = "";
        DynamicObjectCollection infogroupentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("infogroupentity");
        List<String> list = new ArrayList<>();
        infogroupentity.forEach(dynamicObject -> {
            boolean isMultiple = dynamicObject.getBoolean("infogroup.multipleentity");
            if (isMultiple) {
                DynamicObjectCollection mutilateinfogroup = dynamicObject.getDynamicObjectCollection("mutilateinfogroup");
                // Multi-entity rows are grouped by index, so each entity row gives one bracket,
                // titled by the mulititle of its first blank row.
                Map<String, List<DynamicObject>> mutilateInfoFieldMap = mutilateinfogroup.stream().
                        filter(dy -> HRStringUtils.isEmpty(dy.getString("remark"))).collect(Collectors.groupingBy(dy -> dy.getString("index")));
                for (List<DynamicObject> value : mutilateInfoFieldMap.values()) {
                    List<String> fieldStrList = new ArrayList<>();
                    value.forEach(dy -> fieldStrList.add(dy.getString(("mulifieldname"))));
                    if (!CollectionUtils.isEmpty(fieldStrList)) {
                        String mulRemark = "[" + dynamicObject.getString("infogroupname") + "-"
                                + value.get(0).getString("mulititle") + "-"
                                + String.join("、", fieldStrList) + "]";
                        list.add(mulRemark);
                    }
                }
            } else {
                DynamicObjectCollection singleinfogroup = dynamicObject.getDynamicObjectCollection("singleinfogroup");
                List<String> fieldStrList = new ArrayList<>();
                singleinfogroup.stream().
                        filter(dy -> HRStringUtils.isEmpty(dy.getString("singlefieldremark"))).
                        forEach(dy -> fieldStrList.add(dy.getString("singlefieldname")));
                if (!CollectionUtils.isEmpty(fieldStrList)) {
                    String singleRemark = "[" + dynamicObject.getString("infogroupname") + "-"
                            + String.join("、", fieldStrList) + "]";
                    list.add(singleRemark);
                }
            }
        });
        // If no row is blank, the method returns the initial empty string, which beforeDoOperation
        // treats as passing.
        if (!CollectionUtils.isEmpty(list)) {
            remark = String.join("、", list);
        }
        return remark;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("donothing_ok".equals(operateKey)) {
            // A missing operation result counts as success, and only an explicit failure skips the
            // write-back.
            if (!HRObjectUtils.isEmpty(afterDoOperationEventArgs.getOperationResult())
                    && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                return;
            }
            // The custom param id is the primary key of the hom_collect activity, and each of the
            // following steps uses it.
            Long id = (Long) this.getView().getFormShowParameter().getCustomParam("id");
            //构建活动记录表
            buildRejectLog(id);
            //构建活动信息项状态为驳回
            buildRejectInfoGroupField(id);
            //更新活动审核状态为驳回
            DynamicObject activityDyn = updateActivityStatus(id);
            //发送驳回消息
            sendMessage(activityDyn);
            // Views are refreshed or closed only after every data write and the message have
            // finished.
            afterOperate();
        }
    }

    /**
     * Loads the activity's single hom_collectgroupstatus record. For each group on the cards, it
     * rebuilds the rejected field list under that group's own entry row and leaves the entries of
     * other groups unchanged.
     */
    private void buildRejectInfoGroupField(Long id) {
        Map<String, Long> businessIdMap = getBusinessId();
        DynamicObjectCollection infogroupentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("infogroupentity");
        DynamicObject dynamicObject = HomCommonRepository.queryDynamicObject("hom_collectgroupstatus", "", new QFilter[]{
                new QFilter("collectactivity", "=", id)
        });
        dynamicObject.set("collectactivity", id);
        infogroupentity.forEach(infogroup -> {
            // get() requires the status record to already hold an entry for this info group id;
            // otherwise it throws.
            DynamicObject infogroupentry = dynamicObject.getDynamicObjectCollection("infogroupentry").stream().
                    filter(infoGroupDyn -> infoGroupDyn.getLong("infogroup.id") == infogroup.getLong("infogroup.id")).findFirst().get();
            DynamicObjectCollection singleinfogroup = infogroup.getDynamicObjectCollection("singleinfogroup");
            DynamicObjectCollection mutilateinfogroup = infogroup.getDynamicObjectCollection("mutilateinfogroup");
            // Clearing first means the saved sub-rows hold exactly the fields rejected in this
            // dialog, with no earlier leftovers.
            infogroupentry.getDynamicObjectCollection("subentryentity").clear();
            infogroupentry.set("infogroupstatus", InfoGroupStatusEnum.REJECT.getStatus());
            if (!CollectionUtils.isEmpty(singleinfogroup)) {
                singleinfogroup.forEach(singleinfo -> {
                    DynamicObject entryentity = infogroupentry.getDynamicObjectCollection("subentryentity").addNew();
                    entryentity.set("field", singleinfo.get("singlefield"));
                    // For a single group the business id is looked up by the bare group number,
                    // matching the key written by getBusinessId.
                    entryentity.set("business", businessIdMap.get(infogroup.getString("infogroup.number")));
                    entryentity.set("remark", singleinfo.get("singlefieldremark"));
                });
            }
            if (!CollectionUtils.isEmpty(mutilateinfogroup)) {
                Map<String, List<DynamicObject>> mutilateinfogroupMap = mutilateinfogroup.stream().
                        collect(Collectors.groupingBy(mutilateinfo -> mutilateinfo.getString("index")));
                for (Map.Entry<String, List<DynamicObject>> stringListEntry : mutilateinfogroupMap.entrySet()) {
                    List<DynamicObject> value = stringListEntry.getValue();
                    value.forEach(mutliinfo -> {
                        DynamicObject entryentity = infogroupentry.getDynamicObjectCollection("subentryentity").addNew();
                        entryentity.set("field", mutliinfo.get("mulifield"));
                        // For a multi-entity row, the key is the group number followed by the row
                        // index. Index "2" of group "G" reads key "G2", which is the entryid of
                        // the third row of the matching child entry.
                        entryentity.set("business", businessIdMap.get(infogroup.getString("infogroup.number") + stringListEntry.getKey()));
                        entryentity.set("remark", mutliinfo.get("remark"));
                    });
                }
            }
        });
        HomCommonRepository.updateDynamicObject("hom_collectgroupstatus", dynamicObject);
    }

    /**
     * Loads the activity by primary key, sets it to the reject status with the current user and
     * time, and saves it.
     */
    private DynamicObject updateActivityStatus(Long id) {
        DynamicObject activityDyn = HomCommonRepository.queryDynamicObjectByPk("hom_collect", "", id);
        activityDyn.set("approvestatus", CollectApproveStatusEnum.REJECT.getStatus());
        activityDyn.set("approvemodifier", RequestContext.get().getCurrUserId());
        activityDyn.set("approvemodifytime", new Date());
        // The new deadline is exactly three calendar days from now in the server's default time
        // zone. Rejecting at 10:00 on one day sets the deadline to 10:00 three days later.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 3);
        activityDyn.set("deadline", calendar.getTime());
        HomCommonRepository.updateDynamicObject("hom_collect", activityDyn);
        return activityDyn;
    }

    /**
     * Sends the reject text message for the activity's onboard record, using the rule-engine scene
     * for collect-approve-reject.
     */
    private void sendMessage(DynamicObject activityDyn) {
        String buNumber = activityDyn.getString("onboard.org.number");
        Long bizId = activityDyn.getLong("onboard.id");
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("activityUrl", buildURL(activityDyn.getLong("id"), "hom_collect"));
        // ImmutableList.of rejects null elements, so an onboard record with no phone or personal
        // email throws here before anything is sent.
        List<String> phoneList = ImmutableList.of(activityDyn.getString("onboard.phone"));
        List<String> emailList = ImmutableList.of(activityDyn.getString("onboard.peremail"));
        Map<String, List<String>> concatMap = new HashMap<>();
        concatMap.put("phone", phoneList);
        concatMap.put("email", emailList);
        // The message goes to the onboard org number and onboard id, with the phone and email
        // contacts and the activity link as the template parameter.
        ServiceFactory.getService(ISendMessageService.class).sendTextMessage(buNumber, bizId, RuleEngineSceneNumberEnum.COLLECT_APPROVE_REJECT, concatMap, paramMap);
    }

    /**
     * Updates the calling views after the rejection. The parent view is found through the
     * bizParentViewId custom param.
     */
    private void afterOperate() {
        IFormView formView = this.getView();
        IFormView parentView = SessionManager.getCurrent().getView((String) this.getView().getFormShowParameter().getCustomParam("bizParentViewId"));
        // The parent's changed flag is cleared before the parent is closed further below.
        parentView.getModel().setDataChanged(false);
        // When showway is "hstc", the form's direct parent page receives the commands and the
        // result "success", and this form closes itself.
        if ("hstc".equals(this.getView().getFormShowParameter().getCustomParam("showway"))) {
            IFormView hstcView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            formView.sendFormAction(hstcView);
            formView.returnDataToParent("success");
            this.getView().close();
            return;
        } else {
            // Otherwise the view two levels up is refreshed if it exists, and the parent is
            // closed. Each sendFormAction passes the target view's queued commands along with this
            // response.
            IFormView grandParentsView = formView.getParentView().getParentView();
            if (grandParentsView != null) {
                grandParentsView.invokeOperation("refresh");
                formView.sendFormAction(grandParentsView);
            }
            parentView.invokeOperation("close");
            formView.sendFormAction(parentView);
        }
    }

    /**
     * Writes one new hom_collectlog record for this rejection, stamped with the current user, the
     * time, the reject operate type and the activity id.
     */
    private void buildRejectLog(Long id) {
        DynamicObjectCollection infogroupentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("infogroupentity");
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hom_collectlog");
        DynamicObject dynamicObject = hrBaseServiceHelper.generateEmptyDynamicObject();
        dynamicObject.set("approve", RequestContext.get().getCurrUserId());
        dynamicObject.set("approvetime", new Date());
        dynamicObject.set("operatetype", CollectLogOperateEnum.APPROVE_REJECT.getOperateType());
        dynamicObject.set("collectactivity", id);
        infogroupentity.forEach(infogroup -> {
            DynamicObjectCollection singleinfogroup = infogroup.getDynamicObjectCollection("singleinfogroup");
            DynamicObjectCollection mutilateinfogroup = infogroup.getDynamicObjectCollection("mutilateinfogroup");
            // A single group gives one log entry holding all of its fields as sub-rows.
            if (!CollectionUtils.isEmpty(singleinfogroup)) {
                DynamicObject entryentity = dynamicObject.getDynamicObjectCollection("entryentity").addNew();
                entryentity.set("infogroup", infogroup.get("infogroup"));
                entryentity.set("infogroupname", infogroup.get("infogroupname"));
                DynamicObjectCollection subentryentity = entryentity.getDynamicObjectCollection("subentryentity");
                singleinfogroup.forEach(singleinfo -> {
                    DynamicObject subentry = subentryentity.addNew();
                    subentry.set("infogroupfield", singleinfo.get("singlefield"));
                    subentry.set("entryfield", singleinfo.get("singlefieldname"));
                    subentry.set("entryremark", singleinfo.get("singlefieldremark"));
                });
            }
            if (!CollectionUtils.isEmpty(mutilateinfogroup)) {
                // A multi-entity group gives one log entry per distinct index. Rows at index 0
                // with two fields and at index 2 with one field become two entries, with two and
                // one sub-rows.
                Map<String, List<DynamicObject>> mutilateinfogroupMap = mutilateinfogroup.stream().
                        collect(Collectors.groupingBy(mutilateinfo -> mutilateinfo.getString("index")));
                for (Map.Entry<String, List<DynamicObject>> stringListEntry : mutilateinfogroupMap.entrySet()) {
                    DynamicObject entryentity = dynamicObject.getDynamicObjectCollection("entryentity").addNew();
                    entryentity.set("infogroup", infogroup.get("infogroup"));
                    entryentity.set("infogroupname", infogroup.get("infogroupname"));
                    List<DynamicObject> value = stringListEntry.getValue();
                    // The entry title comes from the first row of that index, because every row
                    // created for one index in beforeBindData carries the same title.
                    entryentity.set("mulititle", value.get(0).get("mulititle"));
                    DynamicObjectCollection subentryentity = entryentity.getDynamicObjectCollection("subentryentity");
                    value.forEach(mutliinfo -> {
                        DynamicObject subentry = subentryentity.addNew();
                        subentry.set("infogroupfield", mutliinfo.get("mulifield"));
                        subentry.set("entryfield", mutliinfo.get("mulifieldname"));
                        subentry.set("entryremark", mutliinfo.get("remark"));
                    });

                }
            }
        });
        // saveOne persists the header with its entries and sub-entries in one call.
        hrBaseServiceHelper.saveOne(dynamicObject);
    }

    /**
     * Builds the link sent in the message from the domain context URL, the record id as pkId, and
     * the form id. For id 42 and hom_collect, the link is "<context>/?pkId=42&formId=hom_collect",
     * although HashMap iteration may put formId first. Values are inserted without URL encoding.
     */
    private String buildURL(Long id, String formId) {
        String contentUrl = UrlService.getDomainContextUrl();
        Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put("pkId", String.valueOf(id));
        parameterMap.put("formId", formId);
        String paramString = parameterMap.entrySet()
                .stream()
                .map(entry -> String.format(Locale.ROOT, "%s=%s", entry.getKey(), entry.getValue()))
                .collect(Collectors.joining("&"));
        return String.format(Locale.ROOT, "%s/?%s", contentUrl, paramString);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Blank placeholder rows are removed so the emptiness check below sees only real group
        // rows.
        this.getModel().clearNoDataRow();
        // If group rows already exist, the cards were built before, so nothing is rebuilt.
        if (!CollectionUtils.isEmpty(this.getModel().getDataEntity(true).getDynamicObjectCollection("infogroupentity"))) {
            return;
        }
        if (HRObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParam("approveList"))) {
            return;
        }
        String approveStr = (String) this.getView().getFormShowParameter().getCustomParam("approveList");
        JSONObject config = (JSONObject) this.getView().getFormShowParameter().getCustomParam("infoGroupConfig");
        InfoGroupConfigEntity infoGroupConfig = TypeUtils.castToJavaBean(config, InfoGroupConfigEntity.class);
        // Each comma-separated entry must have at least 24 characters. Characters 5 to 23 form a
        // 19-digit field id, and any remaining characters are a row index of the multi-entity
        // entry.
        List<String> approveList = Arrays.asList(approveStr.split(","));
        List<Long> fieldIdList = new ArrayList<>();//驳回信息项
        Map<String, Set<String>> indexMap = Maps.newHashMapWithExpectedSize(3);//需要驳回的多维度行下标
        approveList.forEach(approveField -> {
            if (approveField.length() < 24) {
                return;
            }
            // Long.parseLong throws if those 19 characters are not all digits.
            String fieldId = approveField.substring(5, 24);
            fieldIdList.add(Long.parseLong(fieldId));
            String indexStr = approveField.substring(24);
            if (HRStringUtils.isNotEmpty(indexStr)) {
                // Repeated entries for one field collect all their indexes in one set, so each
                // index is kept once. Index strings are later parsed as row positions.
                if (indexMap.containsKey(fieldId)) {
                    Set<String> set = indexMap.get(fieldId);
                    set.add(indexStr);
                } else {
                    indexMap.put(fieldId, new HashSet<String>() {
                        private static final long serialVersionUID = 6150266250976173552L;

                        {
                            add(indexStr);
                        }
                    });
                }
            }
        });
        List<InfoGroupEntity> infoGroupEntityList = new ArrayList<>();
        // Only the config groups that contain a rejected field are kept. The field list of each
        // kept group is narrowed in place to those rejected fields.
        infoGroupConfig.getInfoGroupEntityList().forEach(infoGroupEntity -> {
            List<InfoGroupEntity.InfoGroupField> infoGroupFieldList = new ArrayList<>();
            infoGroupEntity.getInfoGroupFieldList().forEach(infoGroupField -> {
                if (fieldIdList.contains(infoGroupField.getFieldId())) {
                    infoGroupFieldList.add(infoGroupField);
                }
            });
            if (CollectionUtils.isEmpty(infoGroupFieldList)) {
                return;
            }
            infoGroupEntity.setInfoGroupFieldList(infoGroupFieldList);
            infoGroupEntityList.add(infoGroupEntity);
        });
        this.getModel().clearNoDataRow();
        // One card row is created per kept group, in the same order as infoGroupEntityList, so
        // card index i matches list element i in the loop below.
        int[] infogroupentities = this.getModel().batchCreateNewEntryRow("infogroupentity", infoGroupEntityList.size());
        for (int i = 0; i < infogroupentities.length; i++) {
            this.getModel().setValue("infogroup", infoGroupEntityList.get(i).getInfoGroupId(), infogroupentities[i]);
            this.getModel().setValue("infogroupName", infoGroupEntityList.get(i).getInfoGroupName(), infogroupentities[i]);
        }
        // 信息项标题字段的对应关系
        DynamicObject[] infoGroupDynList = HomCommonRepository.queryDynamicObjectByPks("hom_bdinfogroup", "",
                infoGroupEntityList.stream().filter(InfoGroupEntity::isMultipleEntity).map(InfoGroupEntity::getInfoGroupId).toArray());
        Map<Long, Long> rejectTitleFieldMap = new HashMap<>();
        // For each multi-entity group, the first field flagged approveshow becomes the title field
        // of its rows. get() throws if the group has no such field.
        Arrays.stream(infoGroupDynList).forEach(infoGroupDyn -> {
            DynamicObject dynamicObject = infoGroupDyn.getDynamicObjectCollection("infogroupfield").stream()
                    .filter(infogroupfield -> infogroupfield.getBoolean("approveshow")).findFirst().get();
            rejectTitleFieldMap.put(infoGroupDyn.getLong("id"), dynamicObject.getLong("id"));
        });
        // The child page of the parent view holds the collected data, and its entries supply the
        // row titles.
        IFormView parentView = SessionManager.getCurrent().getView((String) this.getView().getFormShowParameter().getCustomParam("bizParentViewId"));
        String childPageId = parentView.getPageCache().get("childPageId");
        IFormView view = parentView.getView(childPageId);
        CardEntry infogroupentity = this.getControl("infogroupentity");
        AtomicInteger index = new AtomicInteger();
        String remarkStr = ResManager.loadKDString("不正确", "ApproveRejectPlugin_0", "hr-hom-formplugin");
        infoGroupEntityList.forEach(infoGroupEntity -> {
            // Selecting card i makes it the parent row, so the sub-entry rows created next belong
            // to that group.
            infogroupentity.selectCard(index.get());
            this.getModel().clearNoDataRow();
            List<InfoGroupEntity.InfoGroupField> infoGroupFieldList = infoGroupEntity.getInfoGroupFieldList();
            if (infoGroupEntity.isMultipleEntity()) {
                // Maps the rejected field ids to their names, for use as a fallback title when the
                // title field is itself among the rejected fields.
                Map<Long, String> fieldMap = infoGroupFieldList.stream().collect(Collectors.toMap(InfoGroupEntity.InfoGroupField::getFieldId, InfoGroupEntity.InfoGroupField::getFieldName));
                infoGroupFieldList.forEach(infoGroupField -> {
                    // 获取对应的多维度信息
                    Set<String> indexList = indexMap.get(infoGroupField.getFieldId().toString());
                    indexList.forEach(indexValue -> {
                        Long titleFieldId = rejectTitleFieldMap.get(infoGroupEntity.getInfoGroupId());
                        // The index is the row position in the child's entry "entryap" plus the
                        // lower-cased group number, and parseInt throws on a non-numeric index.
                        DynamicObject dynamicObject = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryap" + infoGroupEntity.getInfoGroupNumber().toLowerCase()).get(Integer.parseInt(indexValue));
                        String mulititle = "";
                        IDataEntityProperty dataEntityProperty = dynamicObject.getDataEntityType().getProperties().get("entryfield" + titleFieldId);
                        // If the child entry has no column for the title field, the group name is
                        // used as the title.
                        if (HRObjectUtils.isEmpty(dataEntityProperty)) {
                            mulititle = infoGroupEntity.getInfoGroupName();
                        } else {
                            if (dataEntityProperty instanceof BasedataProp) {
                                BasedataProp basedataProp = (BasedataProp) dynamicObject.getDataEntityType().getProperties().get("entryfield" + titleFieldId);
                                // A base-data title is resolved to the name of the referenced
                                // record, read through the field's "_id" value.
                                DynamicObject dynamicObject1 = HomCommonRepository.queryDynamicObjectByPk(basedataProp.getBaseEntityId(), "name", dynamicObject.get("entryfield" + titleFieldId + "_id"));
                                if (!HRObjectUtils.isEmpty(dynamicObject1)) {
                                    // In the school-name field, the special "other school" record
                                    // is replaced by the free-text other-school column when the
                                    // entry has that column.
                                    if (InfoGroupFieldConstants.EDU_SCHOOLNAME.equals(titleFieldId) && BaseDataIdConstants.HBSS_COLLEGE_OTHER_SCHOOL.equals(dynamicObject1.getLong("id"))
                                            && dynamicObject.getDataEntityType().getProperties().containsKey("entryfield" + InfoGroupFieldConstants.OTHER_SCHOOL)) {
                                        mulititle = dynamicObject.getString("entryfield" + InfoGroupFieldConstants.OTHER_SCHOOL);
                                    } else {
                                        mulititle = dynamicObject1.getString("name");
                                    }
                                }
                            } else {mulititle = dynamicObject.getString("entryfield" + titleFieldId);}
                            // If the title is still empty, the name of the rejected title field is
                            // used, which is null when the title field was not rejected.
                            if (HRStringUtils.isEmpty(mulititle)) {mulititle = fieldMap.get(titleFieldId);}
                        }
                        // One multi-entity row is created for each rejected field and index pair.
                        // Rows that share an index later group into one bracket or log entry.
                        int[] mutilateinfogroup = this.getModel().batchCreateNewEntryRow("mutilateinfogroup", 1);
                        this.getModel().setValue("index", indexValue, mutilateinfogroup[0]);
                        this.getModel().setValue("mulititle", mulititle, mutilateinfogroup[0]);
                        this.getModel().setValue("mulifield", infoGroupField.getFieldId(), mutilateinfogroup[0]);
                        this.getModel().setValue("mulifieldname", infoGroupField.getFieldName(), mutilateinfogroup[0]);
                        // The default remark is the field name followed by the localized word
                        // "incorrect", so a fresh row never triggers the blank-remark check.
                        this.getModel().setValue("remark", infoGroupField.getFieldName() + remarkStr, mutilateinfogroup[0]);
                    });
                });
            } else {
                // A single group gets one row per rejected field, filled in the same order as its
                // field list.
                int[] singleGroupList = this.getModel().batchCreateNewEntryRow("singleinfogroup", infoGroupFieldList.size());
                for (int fieldIndex = 0; fieldIndex < singleGroupList.length; fieldIndex++) {
                    this.getModel().setValue("singlefield", infoGroupFieldList.get(fieldIndex).getFieldId(), singleGroupList[fieldIndex]);
                    this.getModel().setValue("singlefieldname", infoGroupFieldList.get(fieldIndex).getFieldName(), singleGroupList[fieldIndex]);
                    this.getModel().setValue("singlefieldremark", infoGroupFieldList.get(fieldIndex).getFieldName() + remarkStr, singleGroupList[fieldIndex]);
                }
            }
            // The counter advances once per group, keeping it aligned with the card row indexes
            // created above.
            index.getAndIncrement();
        });
        // The first card is reselected so that the first afterBindData call to syncView shows the
        // first group.
        infogroupentity.selectCard(0);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        // Only the single-field remark is guarded, because multi-entity remarks are edited in the
        // embedded form.
        if (property instanceof TextAreaProp && "singlefieldremark".equalsIgnoreCase(property.getName())) {
            ChangeData[] changeSet = e.getChangeSet();
            Object newValue = changeSet[0].getNewValue();
            // An emptied remark is put back to its old value, so a single-field remark can never
            // be cleared.
            if (HRObjectUtils.isEmpty(newValue)) {
                CardEntry singleinfogroup = this.getControl("singleinfogroup");
                String infogroupentity = this.getPageCache().get("infogroupentity");
                int[] selectRows = singleinfogroup.getSelectRows();
                // When a single-field card is selected, the plain setValue writes to the current
                // parent row. Otherwise the parent row is taken as the second part of the cached
                // "previous_current" pair that cellClick maintains.
                if (selectRows.length != 0) {
                    this.getModel().setValue("singlefieldremark", changeSet[0].getOldValue(), changeSet[0].getRowIndex());
                } else {
                    String[] s = infogroupentity.split("_");
                    this.getModel().setValue("singlefieldremark", changeSet[0].getOldValue(), changeSet[0].getRowIndex(), Integer.parseInt(s[1]));
                }
            }
        }
    }

    /**
     * Maps group keys to the business ids of the child page's data. A single group's number maps
     * to the header field "field" plus the group id. A multi group's number plus row position maps
     * to that row's entryid.
     */
    private Map<String, Long> getBusinessId() {
        IFormView parentView = SessionManager.getCurrent().getView((String) this.getView().getFormShowParameter().getCustomParam("bizParentViewId"));
        String childPageId = parentView.getPageCache().get("childPageId");
        IFormView view = parentView.getView(childPageId);
        Map<String, Long> strMap = new HashMap<>();
        DynamicObjectCollection infogroupentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("infogroupentity");
        infogroupentity.forEach(infogroup -> {
            DynamicObjectCollection singleinfogroup = infogroup.getDynamicObjectCollection("singleinfogroup");
            singleinfogroup.forEach(dynamicObject -> {
                // The value does not depend on the sub-row, so repeated rows write the same key
                // and value again.
                Long id = view.getModel().getDataEntity(true).getLong("field" + infogroup.getString("infogroup.id"));
                strMap.put(infogroup.getString("infogroup.number"), id);
            });
            DynamicObjectCollection mutilateinfogroup = infogroup.getDynamicObjectCollection("mutilateinfogroup");
            mutilateinfogroup.forEach(dynamicObject -> {
                DynamicObjectCollection dynamicObjectCollection = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryap" + infogroup.getString("infogroup.number").toLowerCase());
                AtomicInteger index = new AtomicInteger();
                // Positions start at 0 and follow the order of the child entry. A group "G" with
                // two rows yields keys "G0" and "G1", matching the index stored on each
                // multi-entity row.
                dynamicObjectCollection.forEach(dynamicObject1 -> {
                    Long entryid = dynamicObject1.getLong("entryid");
                    strMap.put(infogroup.getString("infogroup.number") + index.get(), entryid);
                    index.getAndIncrement();
                });
            });
        });
        return strMap;
    }

    /**
     * Shows the card of the selected group and updates the "count" label with that group's number
     * of rows.
     */
    private void syncView() {
        CardEntry infogroupentity = this.getControl("infogroupentity");
        CardEntry singleinfogroup = this.getControl("singleinfogroup");
        if (infogroupentity.getSelectRows().length == 0) {
            infogroupentity.selectCard(0);
        }
        int[] selectRows = infogroupentity.getSelectRows();
        DynamicObject dynamicObject = this.getModel().getDataEntity(true).getDynamicObjectCollection("infogroupentity").get(selectRows[0]);
        boolean isMultiple = dynamicObject.getBoolean("infogroup.multipleentity");
        int count = 0;
        // A multi-entity group hides the single-field card and opens hom_approvemutilview inside
        // the approvemutilview container. It passes the group's rows and card index, and its close
        // callback is handled by closedCallBack.
        if (isMultiple) {
            this.getView().setVisible(true, "approvemutilview");
            this.getView().setVisible(false, "singleinfogroup");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.setCustomParam("mutilateinfogroup", dynamicObject.getDynamicObjectCollection("mutilateinfogroup"));
            formShowParameter.setCustomParam("selectindex", selectRows[0]);
            formShowParameter.setFormId("hom_approvemutilview");
            formShowParameter.getOpenStyle().setTargetKey("approvemutilview");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "mutilateinfogroup"));
            this.getView().showForm(formShowParameter);
            // The count is the number of field and index rows, not the number of distinct entity
            // rows.
            count = dynamicObject.getDynamicObjectCollection("mutilateinfogroup").size();
        } else {
            this.getView().setVisible(true, "singleinfogroup");
            this.getView().setVisible(false, "approvemutilview");
            count = dynamicObject.getDynamicObjectCollection("singleinfogroup").size();
            // For a single group, the first field card is selected, so propertyChanged can write
            // to the current parent row.
            singleinfogroup.selectCard(0);
        }
        Label countLabel = this.getControl("count");
        countLabel.setText(String.valueOf(count));
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        if (cellClickEvent.getSource() instanceof CardEntry) {
            CardEntry cardEntry = (CardEntry) cellClickEvent.getSource();
            if ("infogroupentity".equals(cardEntry.getEntryKey())) {
                // The cache holds "previous_current" card indexes and starts from "0_0". If the
                // cache holds "0_2" and card 3 is clicked, it becomes "2_3".
                String infogroupentity = this.getPageCache().get("infogroupentity");
                if (HRStringUtils.isEmpty(infogroupentity)) {
                    infogroupentity = "0_0";
                }
                String[] s = infogroupentity.split("_");
                infogroupentity = s[1] + "_" + cardEntry.getSelectRows()[0];
                this.getPageCache().put("infogroupentity", infogroupentity);
                syncView();
            }
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs once after binding, so the first group's detail is visible before any card is
        // clicked.
        syncView();
    }

}
