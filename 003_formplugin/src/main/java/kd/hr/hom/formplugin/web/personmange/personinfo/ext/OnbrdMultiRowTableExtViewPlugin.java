/*
 * Shows a candidate's multi-row records for one information object during onboarding, in the entry
 * grid entryentity. Records are loaded through IHomToHcfAppService, using the candidateid and obj
 * custom parameters, and listed newest first. Whether the onboarding bill is enrolled decides
 * which action controls are visible. Add, modify and view open a modal form named by the editinfo
 * parameter. Delete takes the onboarding bill lock, checks that the record still exists and asks
 * for confirmation. confirmCallBack then deletes the record and releases the lock on every answer.
 */
package kd.hr.hom.formplugin.web.personmange.personinfo.ext;

import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.formplugin.web.base.HcfDataBaseExtViewPlugin;

public class OnbrdMultiRowTableExtViewPlugin extends HcfDataBaseExtViewPlugin {

    /**
     * Operation column panels: the edit panel is shown only while the bill is not enrolled, and
     * the view panel only once it is.
     */
    private static final String OPCOLUMNAP_EDIT = "opcolumnapedit";
    private static final String OPCOLUMNAP_VIEW = "opcolumnapview";

    /**
     * Operation keys handled in beforeDoOperation; add, modify and delete are first checked
     * against the bill's enrolled state.
     */
    private static final String OPKEY_ADD = "donothing_add";
    private static final String OPKEY_MODIFY = "donothing_modify";
    private static final String OPKEY_DELETE = "donothing_delete";
    private static final String OPKEY_VIEW = "donothing_view";

    /**
     * Close callback id attached to every modal form opened by showNewPage and showEditPage.
     */
    private static final String MUTIL_ROW_EDIT_CALLBACK = "mutilrow_editCallBack";

    private static final Log logger = LogFactory.getLog(OnbrdMultiRowTableExtViewPlugin.class);

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // Entries are built when the page's data is first created; afterBindData only re-evaluates
        // control visibility.
        refreshEntryEntity();
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Runs after the superclass binding so the enrolled-state visibility is applied last.
        isEnrolled();
    }

    /**
     * 刷新分录
     */
    private void refreshEntryEntity() {
        // candidateid and obj together select whose records to load and for which information
        // object.
        Long candidateId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("candidateid"));
        String objNumber = (String) getView().getFormShowParameter().getCustomParam("obj");
        // 首先查询当前页面有没有对应的数据
        DynamicObjectCollection dataCol = IHomToHcfAppService.getInstance().getHisMultiRowEntity(candidateId, objNumber);
        // A null or empty result shows the empty page, and the overridden loadOnbrdNullPage also
        // hides the content panel; the grid is left untouched.
        if (CollectionUtils.isEmpty(dataCol)) {
            loadOnbrdNullPage();
            return;
        }
        // 有数据显示正常页面
        this.getView().setVisible(Boolean.TRUE, new String[]{"conentpanel"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"onbrdnullpage"});
        isEnrolled();

        // 重绘分录
        IDataModel dataModel = getModel();
        // Only AbstractFormDataModel offers deleteEntryData and batchCreateNewEntryRow; with any
        // other model, visibility is still set but the grid is not redrawn.
        if (!(dataModel instanceof AbstractFormDataModel)) {
            return;
        }
        // Sorted by createtime in descending order, so a record created later ends up in a lower
        // row index, above earlier ones.
        List<DynamicObject> dataList = (List<DynamicObject>) dataCol.stream()
            .sorted(Comparator.comparing(dyo -> dyo.getDate("createtime"), Comparator.reverseOrder()))
            .collect(Collectors.toList());
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        // Existing rows are cleared first so that a reload does not append duplicates.
        model.deleteEntryData("entryentity");
        // Rows are created in the model's init mode, and the view is refreshed only after endInit.
        model.beginInit();
        TableValueSetter vs = getTableValue(dataList);
        model.batchCreateNewEntryRow("entryentity", vs);

        model.endInit();
        getView().updateView("entryentity");
    }

    /***
     * 设置多行表格数据
     */
    private TableValueSetter getTableValue(List<DynamicObject> dataList) {
        // Column names come from the grid's row type, skipping locale, so only fields the grid
        // defines are set.
        DynamicObjectType dynamicObjectType = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").getDynamicObjectType();
        List<String> entryProperties = (List<String>) dynamicObjectType.getProperties().stream().filter(property1 -> !"locale".equals(property1.getName())).map(property1 -> property1.getName()).collect(Collectors.toList());
        TableValueSetter vs = new TableValueSetter();
        int indexRow = 0;
        for (DynamicObject data : dataList) {
            // Values are read from dy, an object of the grid's row type filled from the source
            // record, not from the record itself.
            DynamicObject dy = new DynamicObject(dynamicObjectType);
            // 复制字段
            HRDynamicObjectUtils.copy(data, dy);
            for (String property : entryProperties) {
                // id is skipped here and set from the source record below, so each row's id equals
                // the stored record's id; beforeDoOperation reads it back for modify, delete and
                // view.
                if ("id".equals(property) || "multilanguagetext".equals(property)) {
                    continue;
                } else {
                    // indexRow follows the sorted list, so row 0 holds the newest record.
                    vs.set(property, dy.get(property), indexRow); //赋值字段
                }
            }
            vs.set("id", data.getLong("id"), indexRow);
            indexRow++;
        }
        return vs;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Long candidateId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("candidateid"));
        // The current row is fetched for every operation but is used only by modify, delete and
        // view.
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject currentRowData = getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
        FormOperate operation = (FormOperate) args.getSource();
        String opKey = operation.getOperateKey();
        // For changing operations on an enrolled bill, isEnrolledWithTip returns true and the
        // operation is cancelled before any form opens.
        if (opKey.equals(OPKEY_ADD) || opKey.equals(OPKEY_MODIFY) || opKey.equals(OPKEY_DELETE)) {
            Long onbrdId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("onbrdid").toString());
            if (IOnbrdCommonAppService.getInstance().isEnrolledWithTip(getView(), onbrdId)) {
                args.setCancel(true);
                return;
            }
        }
        switch (opKey) {
            case OPKEY_ADD:
                showNewPage(candidateId);
                break;
            case OPKEY_MODIFY:
                // 判断有没有修改权限,有 进行行编辑 没有查看
                if (IOnbrdCommonAppService.getInstance().checkPermission(getView().getEntityId(), "4715a0df000000ac")) {
                    editCurrentRow(candidateId, (currentRowData.getLong("id")));
                } else {
                    showEditPage(candidateId, (currentRowData.getLong("id")), OperationStatus.VIEW);
                }
                break;
            case OPKEY_DELETE:
                deleteCurrentRow(currentRowData.getLong("id"));
                break;
            case OPKEY_VIEW:
                showEditPage(candidateId, currentRowData.getLong("id"), OperationStatus.VIEW);
                break;
            default:
                break;
        }
    }

    /**
     * 本条修改
     */
    private void editCurrentRow(Long candidateId, Long dataId) {
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("onbrdid").toString());
        if (!IOnbrdCommonAppService.getInstance().tryRequireLockWithOnbrdBill(onbrdId, getView(), this.getView().getEntityId())) {
            logger.info("===editRsmpatinv requireLock fail {}===", onbrdId);
            showEditPage(candidateId, dataId, OperationStatus.VIEW);
            return;
        }
        showEditPage(candidateId, dataId, OperationStatus.EDIT);
    }

    /**
     * 本条删除
     */
    private void deleteCurrentRow(Long dataId) {
        // Delete runs in three steps: lock, existence check, confirmation. The lock stays held
        // while the confirm dialog is open and is released in confirmCallBack or on the not-found
        // path.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(customParams.get("onbrdid"));

        if (!IOnbrdCommonAppService.getInstance().tryRequireLockWithOnbrdBill(onbrdId, getView(), this.getView().getEntityId())) {
            logger.info("===deleteRsmpatinv requireLock fail {}===", onbrdId);
            // When the lock fails, the method only logs and returns, so no confirmation is shown.
            return;
        }

        try {
            // The fetched record is not used; the call only confirms that the record still exists,
            // and KDException is treated as already deleted.
            IHomToHcfAppService.getInstance().getById(dataId, (String) customParams.get("obj"));
        } catch (KDException e) {
            String errMsg = ResManager.loadKDString("此信息不存在或已被删除，请重新刷新界面", "RsmpatinvViewPlugin_2", "hr-hom-formplugin", new Object[0]);
            this.getView().showErrorNotification(errMsg);
            // The lock is released here because no confirm dialog, and so no callback, will
            // follow.
            IOnbrdCommonAppService.getInstance().releaseLockWithOnbrdBill(onbrdId, this.getView().getEntityId());
            return;
        }

        this.getView().showConfirm(ResManager.loadKDString("确认是否删除当前记录？", "PreWorkExpViewPlugin_0", "hr-hom-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
            new ConfirmCallBackListener("donothing_delete", this));
        // The callback receives only its id and result, so the row id is kept in the page cache as
        // a string and read back in confirmCallBack.
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        pageCache.put("dataId", String.valueOf(dataId));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult resultValue = messageBoxClosedEvent.getResult();
        // Only a Yes answer to the delete confirmation deletes; the callback id matches the
        // listener created in deleteCurrentRow.
        if (HRStringUtils.equals(actionId, "donothing_delete") && MessageBoxResult.Yes == resultValue) {
            IPageCache pageCache = this.getView().getService(IPageCache.class);

            // 执行删除
            String dataId = pageCache.get("dataId");
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Map<String, Object> result = IHomToHcfAppService.getInstance().deleteById(Long.valueOf(dataId), (String) customParams.get("obj"));
            // The service reports its outcome through the success flag and message entries of the
            // returned map.
            Boolean success = (Boolean) result.get("success");
            if (success) {
                // 删除附件
                delAllAttachment(Long.valueOf(dataId), (String) customParams.get("obj"));
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功！", "RsmpatinvViewPlugin_1", "hr-hom-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            } else {
                this.getView().showErrorNotification((String) result.get("message"));
            }
            // 释放锁
            Long onbrdId = HRJSONUtils.getLongValOfCustomParam(customParams.get("onbrdid"));
            // The lock is released whether the deletion succeeded or failed.
            IOnbrdCommonAppService.getInstance().releaseLockWithOnbrdBill(onbrdId, this.getView().getEntityId());
        } else if (HRStringUtils.equals(actionId, "donothing_delete")) {
            // 取消删除，释放锁
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Long onbrdId = HRJSONUtils.getLongValOfCustomParam(customParams.get("onbrdid"));
            IOnbrdCommonAppService.getInstance().releaseLockWithOnbrdBill(onbrdId, this.getView().getEntityId());
        }
    }


    /**
     * 新增页面
     */
    private void showNewPage(Long candidateId) {
        // Opens the editinfo form modally in ADDNEW status with no record id, passing on
        // candidate, onboarding bill and object, with the object name as caption.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId((String) customParams.get("editinfo"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, MUTIL_ROW_EDIT_CALLBACK));
        formShowParameter.setCustomParam("candidateid", candidateId);
        formShowParameter.setCustomParam("onbrdid", customParams.get("onbrdid"));
        formShowParameter.setCustomParam("obj", customParams.get("obj"));
        formShowParameter.setCaption((String) customParams.get("obj.name"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 编辑页面
     */
    private void showEditPage(Long candidateId, Long dataId, OperationStatus status) {
        // Same parameters as showNewPage plus the record id; status decides whether the modal form
        // allows editing.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setStatus(status);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId((String) customParams.get("editinfo"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, MUTIL_ROW_EDIT_CALLBACK));
        formShowParameter.setCustomParam("id", dataId);
        formShowParameter.setCustomParam("candidateid", candidateId);
        formShowParameter.setCustomParam("onbrdid", customParams.get("onbrdid"));
        formShowParameter.setCustomParam("obj", customParams.get("obj"));
        formShowParameter.setCaption((String) customParams.get("obj.name"));
        this.getView().showForm(formShowParameter);
    }


    @Override
    protected void loadOnbrdNullPage() {
        // The superclass handles the empty page; this override also hides the content panel that
        // refreshEntryEntity shows when records exist.
        super.loadOnbrdNullPage();
        this.getView().setVisible(Boolean.FALSE, new String[]{"conentpanel"});
    }

    /**
     * 是否入职
     */
    private void isEnrolled() {
        // An enrolled bill shows only the view column; otherwise the add button and edit column
        // are shown and the view column is hidden.
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("onbrdid"));
        boolean isEnroll = IOnbrdBillDomainService.getInstance().isEnrolled(onbrdId);
        if (isEnroll) {
            this.getView().setVisible(Boolean.TRUE, new String[]{OPCOLUMNAP_VIEW});//根据是否入职判断显示和隐藏控件，true显示false表示隐藏
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_add", OPCOLUMNAP_EDIT});//根据是否入职判断显示和隐藏控件，true显示false表示隐藏
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{OPCOLUMNAP_VIEW});//根据是否入职判断显示和隐藏控件，true显示false表示隐藏
            this.getView().setVisible(Boolean.TRUE, new String[]{"btn_add", OPCOLUMNAP_EDIT});//根据是否入职判断显示和隐藏控件，true显示false表示隐藏
        }
    }

}
