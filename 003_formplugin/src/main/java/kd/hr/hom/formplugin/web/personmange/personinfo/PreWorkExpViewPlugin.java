/*
 * Shows a candidate's previous work experience records from the "hcf_canprework" entity in an
 * entry grid, and lets the user add, view, edit or delete them through a modal
 * "hom_previousworkexp_edit" form. Before data binding, refreshEntryEntity loads the records,
 * sorts them by end date and fills the grid, and the enroll status of the onboarding bill decides
 * which operation column and buttons are visible. beforeDoOperation blocks changes on an enrolled
 * bill and sends each grid or button operation to a helper. Edit and delete first check that the
 * record still exists and take a lock on the onboarding bill, then on the record. A delete stores
 * the record id in the page cache until the confirm callback removes the record and its
 * attachments and releases the locks.
 */
package kd.hr.hom.formplugin.web.personmange.personinfo;

import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.impl.page.OnbrdNullPageServiceImpl;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.domain.service.base.IUploadConfigDomainService;
import kd.hr.hom.business.domain.service.common.IHomDataMutexService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.sdk.hr.hom.business.personinfo.IPreviousWorkExpService;

/**
 * @Description 前工作经历界面插件
 **/
public class PreWorkExpViewPlugin extends HRDynamicFormBasePlugin {

    private static final String BTN_ADD = "btn_add";
    private static final String KEY_ENTRYENTITY = "entryentity";
    public static final String KEY_UNITNAME = "unitname";
    public static final String KEY_POSITION = "position";
    public static final String KEY_STARTDATE = "startdate";
    public static final String KEY_ENDDATE = "enddate";
    public static final String KEY_QUITREASON = "quitreason";
    /**
     * Passed to the upload config service to get the attachment type used to query each record's
     * attachments, both for the grid's name column and when a record is deleted.
     */
    private static final long ATTACH_TYPE = 1056338445011753984L;
    /**
     * Operation keys of the grid's row actions, matched in beforeDoOperation; DONOTHING_EDIT is
     * also the operation key given to the record lock.
     */
    private static final String DONOTHING_EDIT = "donothing_edit";
    private static final String DONOTHING_VIEW = "donothing_view";
    private static final String DONOTHING_DELETE = "donothing_delete";

    private static final Log logger = LogFactory.getLog(PreWorkExpViewPlugin.class);

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // The grid is rebuilt first, and then the bill's enroll status decides whether the add
        // button stays visible.
        refreshEntryEntity();
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("id"));
        IOnbrdBillDomainService.getInstance().generateViewForEnrollStatus(onbrdId, this.getView(), new String[]{BTN_ADD});

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Only the edit form opened by showNewPage or showUpdatePage registers this callback id,
        // so the grid is reloaded after each add, view or edit dialog closes.
        if ("hom_previousworkexp_edit".equals(actionId)) {
            refreshEntryEntity();
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operationKey = (FormOperate) args.getSource();
        // The selected row is read before dispatch; the add operation ignores it.
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY);
        DynamicObject preWorksInfo = getModel().getEntryRowEntity(KEY_ENTRYENTITY, entryCurrentRowIndex);

        Long candidateId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("candidateid"));
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("id"));

        String operateKey = operationKey.getOperateKey();

        // Add, edit and delete are cancelled when isEnrolledWithTip returns true for the bill;
        // view is not checked, so records stay readable.
        if ((DONOTHING_DELETE.equals(operateKey) || DONOTHING_EDIT.equals(operateKey) || BTN_ADD.equals(operateKey))
                && IOnbrdCommonAppService.getInstance().isEnrolledWithTip(getView(), onbrdId)) {
            args.setCancel(true);
            return;
        }

        switch (operateKey) {
            case DONOTHING_VIEW: //查看前工作经历
                viewPreWorkExp(operateKey, candidateId, preWorksInfo);
                break;
            case DONOTHING_DELETE: //删除前工作经历
                delPreWorkExp(operateKey, preWorksInfo);
                break;
            case BTN_ADD: //添加前工作经历按钮
                addPreWorkExp(operateKey, candidateId);
                break;
            case DONOTHING_EDIT: //修改前工作经历
                // Users without this permission item on the view form are sent to the read-only
                // view instead of being refused.
                if (IOnbrdCommonAppService.getInstance().checkPermission("hom_previousworkexp_view", "4715a0df000000ac")) {
                    editPreWorkExp(operateKey, candidateId, preWorksInfo);
                } else {
                    viewPreWorkExp(operateKey, candidateId, preWorksInfo);
                }
                break;
            default:
        }
    }

    /**
     * 查看前工作经历
     */
    private void viewPreWorkExp(String keyName, Long candidateId, DynamicObject preWorksInfo) {
        showUpdatePage(candidateId, preWorksInfo, OperationStatus.VIEW);
    }

    /**
     * 删除前工作经历
     */
    private void delPreWorkExp(String keyName, DynamicObject preWorksInfo) {
        // The candidate id is read again from the form parameters because the caller passes only
        // the row.
        Long candidateId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("candidateid"));
        if (!checkDataIsExistById(preWorksInfo.getLong("id"), candidateId)) {
            String errMsg = ResManager.loadKDString("此前工作经历不存在或已被删除，请重新刷新界面!", "PreWorkExpEdit_5", "hr-hom-formplugin", new Object[0]);
            getView().showTipNotification(errMsg);
            return;
        }
        // Takes the bill lock and the record lock; on failure the delete stops and only a log line
        // is written here.
        if (!getRequireLock(preWorksInfo.getLong("id"))) {
            logger.info("===delPreWorkExp requireLock fail {}===", preWorksInfo.getLong("id"));
            return;
        }
        // The confirmation is asynchronous, so the record id is kept in the page cache for
        // confirmCallBack to read under "preWorkId"; the locks taken above stay held until that
        // callback.
        getView().showConfirm(ResManager.loadKDString("确认是否删除当前记录？", "PreWorkExpViewPlugin_0", "hr-hom-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DONOTHING_DELETE, this));
        IPageCache pageCache = getView().getService(IPageCache.class);
        pageCache.put("preWorkId", preWorksInfo.getString("id"));
    }

    /**
     * 添加前工作经历
     */
    private void addPreWorkExp(String keyName, Long candidateId) {
        showNewPage(candidateId);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String actionId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult resultValue = messageBoxClosedEvent.getResult();

        // The record is deleted only when the user answers Yes; any other answer just falls
        // through to the lock release below.
        if (HRStringUtils.equals(actionId, DONOTHING_DELETE) && MessageBoxResult.Yes == resultValue) {
            IPageCache pageCache = getView().getService(IPageCache.class);
            String preWorkId = pageCache.get("preWorkId");
            Map<String, Object> result = IHomToHcfAppService.getInstance().deleteById(Long.valueOf(preWorkId), "hcf_canprework");
            Boolean success = (Boolean) result.get("success");
            if (success) {
                // Attachments are looked up and removed only after the record itself was deleted
                // successfully.
                List<DynamicObject> list = IHomToHcfAppService.getInstance().queryAttach(Long.valueOf(preWorkId), IUploadConfigDomainService.getInstance().getAttachmentType(ATTACH_TYPE));
                if (!CollectionUtils.isEmpty(list)) {
                    delAllAttachment(preWorkId, list);
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功！", "LanguageSkillViewPlugin_1", "hr-hom-formplugin", new Object[0]));
                getView().updateView();
            } else {
                this.getView().showErrorNotification((String) result.get("message"));
            }
        }
        // Runs for every delete confirmation, including Cancel, so the bill lock taken in
        // delPreWorkExp is always returned.
        if (HRStringUtils.equals(actionId, DONOTHING_DELETE)) {
            Long onbrdBillId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("id").toString());
            IOnbrdCommonAppService.getInstance().releaseLockWithOnbrdBill(onbrdBillId, "hom_previousworkexp_edit");
        }
        // Releases the record locks this view holds, whatever the callback id was.
        IHomDataMutexService.getInstance().releaseLock(getView());
    }

    /**
     * 编辑前工作经历
     */
    private void editPreWorkExp(String keyName, Long candidateId, DynamicObject preWorksInfo) {
        showUpdatePage(candidateId, preWorksInfo, OperationStatus.EDIT);
    }

    /**
     * 删除所有附件
     *
     * @param list      网盘上传的对象列表
     */
    private void delAllAttachment(String preWorkId, List<DynamicObject> list) {
        for (DynamicObject dyo : list) {
            // Each attachment is removed by its bill type, the record id as the owner key and its
            // number.
            AttachmentServiceHelper.remove(dyo.getString("fbilltype"), preWorkId, dyo.get("fnumber"));
        }
    }

    /**
     * 新建保存页面
     */
    private void showNewPage(Long personId) {
        // Opens the edit form in add mode; no lock is taken because there is no record id yet, and
        // the parameter holds the candidate id.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("hom_previousworkexp_edit");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "hom_previousworkexp_edit"));
        formShowParameter.setCustomParam("candidateid", personId);
        formShowParameter.setCustomParam("onbrdid", getView().getFormShowParameter().getCustomParam("id"));

        formShowParameter.setCaption(ResManager.loadKDString("前工作经历", "PreWorkExpEdit_0", "hr-hom-formplugin", new Object[0]));
        getView().showForm(formShowParameter);
    }

    /**
     * 更新保存页面
     */
    private void showUpdatePage(Long candidateId, DynamicObject preWorkInfo, OperationStatus status) {

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setStatus(status);
        // A missing record (deleted elsewhere or not owned by this candidate) stops before any
        // lock is taken or any form is opened.
        if (!checkDataIsExistById(preWorkInfo.getLong("id"), candidateId)) {
            String errMsg = ResManager.loadKDString("此前工作经历不存在或已被删除，请重新刷新界面!", "PreWorkExpEdit_5", "hr-hom-formplugin", new Object[0]);
            getView().showTipNotification(errMsg);

            return;
        }

        // Only EDIT takes locks; if they cannot be taken the form still opens, but downgraded to
        // VIEW, so two users never edit the same record.
        if ((HRStringUtils.equals(OperationStatus.EDIT.name(), status.name())) && !getRequireLock(preWorkInfo.getLong("id"))) {
            logger.info("===showUpdatePage requireLock fail==={}", preWorkInfo.getLong("id"));
            formShowParameter.setStatus(OperationStatus.VIEW);
        }

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("hom_previousworkexp_edit");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "hom_previousworkexp_edit"));
        // The row's id and fields go to the edit form as custom parameters, together with the
        // candidate and the onboarding bill id.
        formShowParameter.setCustomParam("id", preWorkInfo.get("id"));
        formShowParameter.setCustomParam("candidateid", candidateId);
        formShowParameter.setCustomParam(KEY_UNITNAME, preWorkInfo.get(KEY_UNITNAME));
        formShowParameter.setCustomParam(KEY_POSITION, preWorkInfo.get(KEY_POSITION));
        formShowParameter.setCustomParam(KEY_STARTDATE, preWorkInfo.get(KEY_STARTDATE));
        formShowParameter.setCustomParam(KEY_ENDDATE, preWorkInfo.get(KEY_ENDDATE));
        formShowParameter.setCustomParam("onbrdid", getView().getFormShowParameter().getCustomParam("id"));
        formShowParameter.setCaption(ResManager.loadKDString("前工作经历", "PreWorkExpEdit_0", "hr-hom-formplugin", new Object[0]));
        getView().showForm(formShowParameter);
    }

    /**
     * 加锁
     */
    private boolean getRequireLock(Long id) {
        // Locking is two-level: first the onboarding bill, keyed by the edit form id, then the
        // record itself.
        Long onbrdBillId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("id").toString());
        boolean flag = IOnbrdCommonAppService.getInstance().tryRequireLockWithOnbrdBill(onbrdBillId, getView(), "hom_previousworkexp_edit");
        if (!flag) {
            logger.info("===editPreWorkExpEdit requireLock fail {}===", onbrdBillId);
            return false;
        }
        // With a null id only the bill lock is held and true is returned.
        if (id != null) {
            flag = IHomDataMutexService.getInstance().requireLock(id.toString(), "hom_previousworkexp_view", this.getView(), DONOTHING_EDIT, false, "0");
            if (!flag) {
                // If the record lock fails the bill lock is released again, so the method leaves
                // either both locks or neither.
                IOnbrdCommonAppService.getInstance().releaseLockWithOnbrdBill(onbrdBillId, "hom_previousworkexp_edit");
            }
            return flag;
        }
        return true;
    }

    /**
     * 验证前工作经历是否存在
     */
    private boolean checkDataIsExistById(Long id, Long candidateId) {
        // Looks up the record by id and candidate together; an empty result means it is gone or
        // belongs to another candidate.
        DynamicObjectCollection coll = IHomToHcfAppService.getInstance().getHisMultiRowEntityById(id, candidateId, "hcf_canprework");
        return !CollectionUtils.isEmpty(coll);
    }

    private void refreshEntryEntity() {
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("id"));
        Long candidateId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("candidateid"));
        DynamicObjectCollection preWorksInfos = IHomToHcfAppService.getInstance().getHisMultiRowEntity(candidateId, "hcf_canprework");

        // With no records the empty-page layout is loaded and the grid and model are left
        // unchanged.
        if (CollectionUtils.isEmpty(preWorksInfos)) {
            new OnbrdNullPageServiceImpl().loadOnbrdNullPage(getView());
            return;
        }
        getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap1"});
        getView().setVisible(Boolean.FALSE, new String[]{"onbrdnullpage"});

        EntryGrid entryGrid = (EntryGrid) getView().getControl(KEY_ENTRYENTITY);
        // When the bill's status hides the add button and "operationcolumnap1", column
        // "operationcolumnap" is shown; otherwise it is the reverse, so only one operation column
        // is visible at a time.
        if (generateViewForEnrollStatus(onbrdId, this.getView(), BTN_ADD, "operationcolumnap1")) {
            entryGrid.setColumnProperty("operationcolumnap", "visible", true);
        } else {
            entryGrid.setColumnProperty("operationcolumnap1", "visible", true);
            entryGrid.setColumnProperty("operationcolumnap", "visible", false);
        }


        IDataModel dataModel = getModel();
        // The batch init calls below exist only on AbstractFormDataModel; other models leave the
        // grid unfilled.
        if (!(dataModel instanceof AbstractFormDataModel)) {
            return;
        }

        // 根据离职时间排序
        List<DynamicObject> perWorksList = preWorksInfos.stream().sorted(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                Date endDate1 = o1.getDate("enddate");
                Date endDate2 = o2.getDate("enddate");
                if (endDate1 == null) {
                    return 1;
                }
                if (endDate2 == null) {
                    return 1;
                }
                return endDate2.compareTo(endDate1);
            }
        }).collect(Collectors.toList());

        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        // Old rows are cleared first so that a reload after a dialog closes does not append
        // duplicates.
        model.deleteEntryData(KEY_ENTRYENTITY);
        // The rows are created in one batch between beginInit and endInit, and only then is the
        // grid control refreshed.
        model.beginInit();

        TableValueSetter vs = getTableValue(perWorksList);
        model.batchCreateNewEntryRow(KEY_ENTRYENTITY, vs);
        model.endInit();
        getView().updateView(KEY_ENTRYENTITY);
    }

    /**
     * 已入职或已终止时隐藏指定按钮并返回true
     */
    public static boolean generateViewForEnrollStatus(Long onbrdId, IFormView view, String... btnStrs) {
        // Reads only the listed fields of the bill; if no bill is found, nothing is hidden and
        // false is returned.
        DynamicObject onbrdInfo = IOnbrdBillDomainService.getInstance().findOnbrdBillById("checkinstatus,enrollstatus,org.number,preenrollstatus,org", onbrdId);
        if (!HRObjectUtils.isEmpty(onbrdInfo)) {
            String enrollStatus = onbrdInfo.getString("enrollstatus");
            // Only the HAS_ONBRD and BREAK_UP enroll statuses hide the given controls.
            if (HRStringUtils.equals(OnbrdStatusEnum.HAS_ONBRD.toString(), enrollStatus) || HRStringUtils.equals(OnbrdStatusEnum.BREAK_UP.toString(), enrollStatus)) {
                view.setVisible(Boolean.FALSE, btnStrs);
                return true;
            }
        }
        return false;
    }

    private TableValueSetter getTableValue(List<DynamicObject> preWorksInfos) {
        TableValueSetter vs = new TableValueSetter();
        // Row index in the setter, matching the order of the sorted list the caller passes in.
        int indexRow = 0;
        for (DynamicObject preWorksInfo : preWorksInfos) {
            Long id = preWorksInfo.getLong("id");
            // One attachment query is made per record, so the cost grows with the number of rows.
            List<DynamicObject> list = IHomToHcfAppService.getInstance().queryAttach(id, IUploadConfigDomainService.getInstance().getAttachmentType(ATTACH_TYPE));
            if (!CollectionUtils.isEmpty(list)) {
                StringBuilder name = new StringBuilder();
                list.forEach(item -> {
                    name.append(item.getString("fattachmentname")).append(" , ");
                });
                // Removes the trailing " , " separator: attachments a.pdf and b.doc build "a.pdf ,
                // b.doc , ", and cutting 3 characters leaves "a.pdf , b.doc". Rows without
                // attachments get no "name" value at all.
                String nameStr = name.length() > 0 ? name.substring(0, name.length() - 3) : "";
                vs.set("name", nameStr, indexRow);
            }
            vs.set("id", id, indexRow);
            // Empty or missing text fields are stored as "" rather than left unset.
            vs.set(KEY_UNITNAME, HRStringUtils.isEmpty(preWorksInfo.getString(KEY_UNITNAME)) ? "" : preWorksInfo.getString(KEY_UNITNAME), indexRow);
            vs.set(KEY_POSITION, HRStringUtils.isEmpty(preWorksInfo.getString(KEY_POSITION)) ? "" : preWorksInfo.getString(KEY_POSITION), indexRow);
            vs.set(KEY_STARTDATE, preWorksInfo.get(KEY_STARTDATE), indexRow);
            vs.set(KEY_ENDDATE, preWorksInfo.get(KEY_ENDDATE), indexRow);
            vs.set(KEY_QUITREASON, HRStringUtils.isEmpty(preWorksInfo.getString(KEY_QUITREASON)) ? "" : preWorksInfo.getString(KEY_QUITREASON), indexRow);
            // An extension point: implementations of IPreviousWorkExpService found by the proxy
            // can change each row after the standard fields are set.
            HRPluginProxy<IPreviousWorkExpService> hrPluginProxy = HRPlugInProxyFactory.create(null, IPreviousWorkExpService.class, "kd.sdk.hr.hom.business.personinfo.IPreviousWorkExpService", null);
            // A final copy of the index is needed because the lambda cannot capture the changing
            // indexRow.
            int finalIndexRow = indexRow;
            hrPluginProxy.callReplace(target -> {
                IPreviousWorkExpService service = (IPreviousWorkExpService) target;
                service.setTableValue(vs, finalIndexRow, preWorksInfo);
                return null;
            });
            indexRow++;
        }
        return vs;
    }
}
