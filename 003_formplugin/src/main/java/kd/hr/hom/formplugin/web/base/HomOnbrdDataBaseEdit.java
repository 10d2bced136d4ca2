/*
 * Embeds child forms into container controls of the current onboarding page and then drives those
 * children: it runs operations on them, reads or sets their status, and switches them between view
 * and edit mode along with the modify, save and close buttons. Each show records the child's page
 * id in the view's page cache under the child form id, and every later lookup reads that entry, so
 * a child must be shown before it can be found. Lookups retry with half-second sleeps because the
 * child view and its data can lag behind the show call. Closing a child with unsaved changes opens
 * a confirm dialog and stores the close parameters in the page cache; the "closeBack" callback
 * reads them back, re-shows the child in view mode and releases a data mutex.
 */
package kd.hr.hom.formplugin.web.base;

import java.util.HashMap;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.domain.service.common.IHomDataMutexService;
import kd.hr.hom.common.enums.HomPageToHcfPageEnum;
import kd.hr.hom.common.util.HOMObjectUtils;

/**
 * Keeps no instance state; everything shared between calls lives in the page cache, which is how
 * the close parameters reach the later confirm callback.
 */
public class HomOnbrdDataBaseEdit extends HRDynamicFormBasePlugin {
    private static final Log logger = LogFactory.getLog(HomOnbrdDataBaseEdit.class);

    /**
     * 远程关联实体数据
     *
     * @param pageNumber   远程实体页面编码
     * @param targetKey    目标容器标识
     * @param pkIdTuple    tuple.item1:主键id; tuple.item2: 候选人id
     * @param operationStatus 操作状态
     * @param billNo       远程关联实体票据号
     */
    protected void showEmbedBillPage(String pageNumber, String targetKey, Tuple<String, String> pkIdTuple, OperationStatus operationStatus, String billNo) {
        BillShowParameter formShowParameter = new BillShowParameter();
        // 入职信息页面允许用户重入
        if (HRStringUtils.equals("hom_onbrdinfo", pageNumber)) {
            formShowParameter.setEnableUserReentrant(true);
        }
        // Long.parseLong throws on a null or non-numeric id; an id of "0" skips setPkId, so the
        // bill page is opened without a primary key.
        long onbrdId = Long.parseLong(pkIdTuple.item1);
        if (onbrdId != 0) {
            // 主键id
            formShowParameter.setPkId(pkIdTuple.item1);
        }

        // 票据号
        formShowParameter.setCustomParam("billno", billNo);
        // The parent's viewtype, routine_skip, personindexid and piddata parameters are copied
        // unchanged to the child, so the child sees the same context the parent was opened with.
        formShowParameter.setCustomParam("viewtype", this.getView().getFormShowParameter().getCustomParam("viewtype"));
        formShowParameter.setCustomParam("routine_skip", this.getView().getFormShowParameter().getCustomParam("routine_skip"));
        formShowParameter.setCustomParam("personindexid", this.getView().getFormShowParameter().getCustomParam("personindexid"));
        formShowParameter.setCustomParam("piddata", this.getView().getFormShowParameter().getCustomParam("piddata"));

        showEmbedPage(formShowParameter, pageNumber, targetKey, pkIdTuple, operationStatus);
    }

    /**
     * 远程关联实体数据
     *
     * @param pageNumber    远程实体页面编码
     * @param cardInfoEnum  该标识可以获取页面的目标容器
     * @param pkIdTuple     tuple.item1:主键id; tuple.item2: 候选人id
     * @param operationStatus 操作状态
     * @param ifCheckPermission 是否权限检查
     */
    protected void showEmbedPage(String pageNumber, HomPageToHcfPageEnum cardInfoEnum, Tuple<String, String> pkIdTuple, OperationStatus operationStatus, boolean ifCheckPermission) {
        IOnbrdCommonAppService onbrdCommonAppService = IOnbrdCommonAppService.getInstance();
        // Permission for the emergency contact view page is checked under the number of the show
        // page, while the view page itself is still the one embedded.
        String pageNumberPermission = pageNumber;
        if (HRStringUtils.equals("hom_emergencycontact_view", pageNumber)) {
            pageNumberPermission = "hom_emergencycontact_show";
        }
        // 页面权限验证
        if (ifCheckPermission && !onbrdCommonAppService.checkPermission(pageNumberPermission, "47150e89000000ac")) {
            logger.info("No PermItem! pageNumber:{}, cardPanelKey:{}", pageNumberPermission, cardInfoEnum.getCardPanelKey());
            // Without permission the whole card panel is hidden and nothing is embedded, so no
            // page id is cached for this page number.
            this.getView().setVisible(Boolean.FALSE, cardInfoEnum.getCardPanelKey());
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        showEmbedPage(formShowParameter, pageNumber, cardInfoEnum.getTargetKey(), pkIdTuple, operationStatus);
    }

    /**
     * 远程关联实体数据
     *
     * @param pageNumber    远程实体页面编码
     * @param targetKey     目标容器标识
     * @param dataIds       tuple.item1:主键id; tuple.item2: 候选人id
     * @param operationStatus 操作状态
     */
    protected void showEmbedPage(String pageNumber, String targetKey, Tuple<String, String> dataIds, OperationStatus operationStatus) {
        FormShowParameter formShowParameter = new FormShowParameter();
        showEmbedPage(formShowParameter, pageNumber, targetKey, dataIds, operationStatus);
    }

    /**
     * Shared core of every public show method; each caller only chooses a plain FormShowParameter
     * or a BillShowParameter and fills any extra parameters first.
     */
    private void showEmbedPage(FormShowParameter formShowParameter, String pageNumber, String targetKey, Tuple<String, String> dataIds, OperationStatus status) {
        // 嵌入容器显示
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // 引用容器标识
        formShowParameter.getOpenStyle().setTargetKey(targetKey);
        // The record id goes into both selectedRowIds and id, and the candidate id into
        // candidateid, so the child can read whichever key it expects.
        formShowParameter.setCustomParam("selectedRowIds", dataIds.item1);
        formShowParameter.setCustomParam("id", dataIds.item1);
        formShowParameter.setCustomParam("candidateid", dataIds.item2);
        // The status is passed as its enum name, e.g. "EDIT", besides being set as the real form
        // status below.
        formShowParameter.setCustomParam("operationStatus", status.name());
        formShowParameter.setCustomParam("targetPanel", targetKey);
        // 被引入的动态表单标识
        formShowParameter.setFormId(pageNumber);
        // 设置页面的状态
        formShowParameter.setStatus(status);
        formShowParameter.setSendToClient(true);
        // Caching pageNumber to pageId is what getEmbedPageView and getEmbedPageViewOfClose read
        // later; showing the same page number again overwrites the entry, so lookups always reach
        // the most recently shown child.
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        pageCache.put(pageNumber, formShowParameter.getPageId());

        logger.info(new StringBuilder().append("this.getView().getPageId():").append(this.getView().getPageId()).append(", formShowParameter.getPageId():")
                .append(formShowParameter.getPageId()).append(", pageNumber:").append(pageNumber).toString());

        this.getView().showForm(formShowParameter);
    }

    /**
     * Drops the message and keeps only the success flag from invokeChildOperationResult.
     */
    protected boolean invokeChildOperation(String pageNumber, String operation) {
        return invokeChildOperationResult(pageNumber, operation).item1;
    }

    /**
     * 提交远程页面
     *
     * @param pageNumber   远程关联实体页面编码
     * @param operation    操作标识
     * @return item1:boolean, item2:message<br/>
     * item1:是否提交成功;item2:消息
     */
    protected Tuple<Boolean, String> invokeChildOperationResult(String pageNumber, String operation) {
        IFormView view = this.getView();
        try {
            OperationResult result = getInvokeChildOperationResult(pageNumber, operation);
            // A null result means the child was not ready; getInvokeChildOperationResult has
            // already shown the loading tip.
            if (result == null) {
                return Tuple.create(false, "");
            }
            if (!result.isSuccess()) {
                // On failure the messages are shown here, so the caller only gets false with an
                // empty message.
                showOperationResult(view, result);
                return Tuple.create(false, "");
            }
            return Tuple.create(true, result.getMessage());
        } catch (Exception exp) {
            // Any exception is logged and turned into a generic failure tip; only this path
            // returns a null message instead of "".
            logger.error("===invokeChildOperation===", exp);
            view.showTipNotification(ResManager.loadKDString("操作失败！请稍后重试。", "HomOnbrdDataBaseEdit_4", "hr-hom-formplugin"));
            return Tuple.create(false, null);
        }
    }

    /**
     * 根据操作结果展示对应的提示消息
     *
     * @param view 当前视图
     * @param result 操作结果
     * @return 操作是否成功
     */
    protected boolean showOperationResult(IFormView view, OperationResult result) {
        // Returns true only for a successful result; for a failure it shows exactly one notice,
        // chosen in this order: validation and error details, the message, the clear text, the
        // interaction context's simple message, and finally a default no-permission tip.
        if (result == null) {
            return false;
        }
        if (result.isSuccess()) {
            return true;
        } else {
            logger.info(HOMObjectUtils.toJSONString(result));
            if (result.getAllErrorOrValidateInfo().size() > 0) {
                logger.info("showOperationResult getAllErrorOrValidateInfo");
                view.showOperationResult(result);
            } else if (HRStringUtils.isNotEmpty(result.getMessage())) {
                String msg = result.getMessage();
                // A message such as "validateStaffUseResult:xyz" is shown as the error "xyz" with
                // the prefix removed.
                if (msg.startsWith("validateStaffUseResult:")) {
                    view.showErrorNotification(msg.replaceFirst("validateStaffUseResult:", ""));
                } else if (!HRStringUtils.equals("inblacklist", msg)) {
                    view.showTipNotification(msg);
                }
            } else if (HRStringUtils.isNotEmpty(result.getClearText())) {
                logger.info("showOperationResult getClearText");
                view.showTipNotification(result.getClearText());
            } else if (result.getInteractionContext() != null && HRStringUtils.isNotEmpty(result.getInteractionContext().getSimpleMessage())) {
                logger.info("showOperationResult getInteractionContext");
                view.showTipNotification(result.getInteractionContext().getSimpleMessage());
            } else {
                String defaultTip = ResManager.loadKDString("没有对应的数据操作权限，请联系管理员。", "HomOnbrdDataBaseEdit_3", "hr-hom-formplugin");
                logger.info(defaultTip);
                view.showTipNotification(defaultTip);
            }
        }
        return false;
    }

    /**
     * 提交远程页面
     *
     * @param pageNumber 远程实体页面编码
     * @param operation 操作标识
     * @return 操作结果，页面未加载完成时为null
     */
    protected OperationResult getInvokeChildOperationResult(String pageNumber, String operation) {
        // Resolves the child through the cached page id with retries; if it still is not ready the
        // user gets a loading tip and null is returned, and no operation runs.
        IFormView childView = getEmbedPageView(pageNumber);
        if (childView == null) {
            this.getView().showTipNotification(ResManager.loadKDString("页面正在加载中，请稍后重试", "HomOnbrdDataBaseEdit_0", "hr-hom-formplugin"));
            return null;
        }
        return childView.invokeOperation(operation);
    }

    /**
     * 设置远程单据视图为浏览态，显示【修改】按钮
     *
     * @param pageNumber 远程实体页面编码
     * @param targetKey 目标容器标识
     * @param dataIds tuple.item1:主键id; tuple.item2: 候选人id
     * @param btnModify 修改按钮
     * @param btnSave 保存按钮
     * @param btnClose 关闭按钮
     * @param isAttached  true:附件形态远程页面, false:单据形态远程页面
     */
    protected void updatePageStatusToView(String pageNumber, String targetKey, Tuple<String, String> dataIds, String btnModify, String btnSave, String btnClose, boolean isAttached) {
        // Attached pages are shown as plain forms, others as bill pages with an empty bill number;
        // either way the child is rebuilt in the new status rather than switched in place.
        if (isAttached) {
            showEmbedPage(pageNumber, targetKey, dataIds, OperationStatus.VIEW);
        } else {
            showEmbedBillPage(pageNumber, targetKey, dataIds, OperationStatus.VIEW, "");
        }
        // View mode shows only Modify; edit mode below shows Save and Close and hides Modify.
        this.getView().setVisible(Boolean.TRUE, btnModify);
        this.getView().setVisible(Boolean.FALSE, btnSave, btnClose);
    }

    /**
     * 设置远程单据视图为编辑状态，显示【保存、关闭】按钮
     *
     * @param pageNumber 远程实体页面编码
     * @param targetKey 目标容器标识
     * @param dataIds tuple.item1:主键id; tuple.item2: 候选人id
     * @param btnModify 修改按钮
     * @param btnSave 保存按钮
     * @param btnClose 关闭按钮
     * @param isAttached  true:附件形态远程页面, false:单据形态远程页面
     */
    protected void updatePageStatusToEdit(String pageNumber, String targetKey, Tuple<String, String> dataIds, String btnModify, String btnSave, String btnClose, boolean isAttached) {
        if (isAttached) {
            showEmbedPage(pageNumber, targetKey, dataIds, OperationStatus.EDIT);
        } else {
            showEmbedBillPage(pageNumber, targetKey, dataIds, OperationStatus.EDIT, "");
        }
        this.getView().setVisible(Boolean.FALSE, btnModify);
        this.getView().setVisible(Boolean.TRUE, btnSave, btnClose);
    }

    /**
     * 检查附件表单是否有未保存的更改，决定是否直接关闭
     *
     * @param pageNumber 附件表单id
     * @param panelap 附件表单容器id
     * @param dataIds 数据id，Tuple.item1：单据数据id；Tuple.item2：候选人id
     * @param btnmodify 【修改】按钮
     * @param btnclose 【关闭】按钮
     * @param btnsave 【保存】按钮
     * @param isAttached 是否卡片形态的附件单据
     * @param entityName 释放数据锁时使用的实体标识
     * @return 是否已直接关闭
     */
    protected boolean checkCloseChange(String pageNumber, String panelap, Tuple<String, String> dataIds, String btnmodify, String btnclose, String btnsave, boolean isAttached, String entityName) {
        IFormView view = this.getView();
        IPageCache pageCache = view.getService(IPageCache.class);

        IFormView childView = this.getEmbedPageView(pageNumber);
        // A missing child or model counts as unchanged, so the child is switched straight to view
        // mode.
        if (childView != null && childView.getModel() != null && childView.getModel().getDataChanged()) {
            //存在更改，弹出确认框，并缓存关闭所需参数
            HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "AbstractFormDrawEdit_6", "hr-hom-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "AbstractFormDrawEdit_7", "hr-hom-formplugin"));
            String msg = String.format(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？%s若不保存，将丢失这些更改。", "AbstractFormDrawEdit_9", "hr-hom-formplugin"), System.lineSeparator());
            String changeDesc = childView.getModel().getChangeDesc();
            // The callback id "closeBack" is the one confirmCallBack checks before acting.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("closeBack", this);
            this.getView().showConfirm(msg, changeDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            // The dialog answers in a later request, so everything needed to finish the close is
            // stored in the page cache and read back under the same keys in confirmCallBack.
            pageCache.put("closeFormId", pageNumber);
            pageCache.put("closePanelap", panelap);
            pageCache.put("closeOnbrdId", dataIds.item1);
            pageCache.put("closeCandidateId", dataIds.item2);
            pageCache.put("closeBtnmodify", btnmodify);
            pageCache.put("closeBtnclose", btnclose);
            pageCache.put("closeBtnsave", btnsave);
            pageCache.put("closeIsAttached", String.valueOf(isAttached));
            pageCache.put("closeIsEntity", String.valueOf(entityName));
            return false;
        } else {
            //不存在更改，直接关闭
            updatePageStatusToView(pageNumber, panelap, dataIds, btnmodify, btnclose, btnsave, isAttached);
            return true;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the Yes button ("直接退出") closes; Cancel leaves the child in edit mode with its
        // changes.
        if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "closeBack") && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            IPageCache pageCache = this.getView().getService(IPageCache.class);
            String formId = pageCache.get("closeFormId");
            String panelap = pageCache.get("closePanelap");
            String onbrdId = pageCache.get("closeOnbrdId");
            String candidateId = pageCache.get("closeCandidateId");
            String btnmodify = pageCache.get("closeBtnmodify");
            String btnclose = pageCache.get("closeBtnclose");
            String btnsave = pageCache.get("closeBtnsave");
            String isAttached = pageCache.get("closeIsAttached");
            String entity = pageCache.get("closeIsEntity");
            // The child is re-shown in view mode before the lock is released.
            this.updatePageStatusToView(formId, panelap, Tuple.create(onbrdId, candidateId), btnmodify, btnsave, btnclose, Boolean.parseBoolean(isAttached));
            // The cached candidate id is parsed with Long.valueOf, so it must hold a numeric
            // string; the modify button key serves as the operation key for the release.
            release(Long.valueOf(candidateId), entity, btnmodify, formId, onbrdId);
        }
    }

    private void release(Long candidateId, String entity, String operKey, String formId, String onbrdId) {
        DynamicObject perInfoDyo = null;
        // The candidate's entity row is looked up only when an entity is given and the form is not
        // hom_checkinfo; otherwise the onboarding id is used as the lock key.
        if (candidateId != null && !HRStringUtils.isEmpty(entity) && !"hom_checkinfo".equals(formId)) {
            perInfoDyo = IHomToHcfAppService.getInstance().getSingleRowEntity(candidateId, entity);
        }
        if (perInfoDyo != null) {
            Long id = perInfoDyo.getLong("id");
            // The lock is released under the id of the row found for the candidate, in the
            // hom_persononbrdhandlebody lock group.
            IHomDataMutexService.getInstance().release(id.toString(), "hom_persononbrdhandlebody", operKey);
        } else {
            IHomDataMutexService.getInstance().release(onbrdId, "hom_persononbrdhandlebody", operKey);
        }
    }


    /**
     * 获取远程关联实体数据图层实例
     *
     * @param pageNumber 远程实体页面编码
     * @return 子页面视图，未就绪时为null
     */
    protected IFormView getEmbedPageView(String pageNumber) {
        // Waits for the child in two stages: up to six more view lookups 500 ms apart, then up to
        // six attempts to read the data entity, sleeping 500 ms after each failure, so the request
        // thread can block for roughly six seconds in the worst case before null comes back.
        IFormView parentView = this.getView();
        IPageCache pageCache = parentView.getService(IPageCache.class);
        String cardPageId = pageCache.get(pageNumber);
        // A missing cache entry is only logged; the lookup still runs with a null page id and the
        // retries proceed.
        if (cardPageId == null) {
            logger.info(new StringBuilder().append("parentView.getPageId():").append(parentView.getPageId())
                    .append(", cardPageId==null, pageNumber:").append(pageNumber).toString());
        }
        // 根据pageId获取的view可能暂时为null，等待后重试
        IFormView childView = parentView.getView(cardPageId);
        int i = 0;
        while (i < 6 && childView == null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException exception) {
                // An interrupt is logged and the loop goes on to the next attempt.
                logger.warn("childView", exception);
            }
            childView = parentView.getView(cardPageId);
            i++;
        }
        if (childView == null) {
            return null;
        }
        // model上获取数据可能抛出异常，等待后重试
        IDataModel model = childView.getModel();
        // The flag stays true until getDataEntity returns without throwing; if all six attempts
        // fail, the view is treated as not ready and null is returned.
        boolean flag = true;
        int nums = 6;
        while (flag && nums > 0) {
            try {
                nums -= 1;
                model.getDataEntity();
                flag = false;
            } catch (Exception exception) {
                logger.warn("model", exception);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException exp) {
                    logger.warn("model wait", exp);
                }
            }
        }
        if (flag) {
            return null;
        }
        return childView;
    }

    /**
     * A single lookup with no retries and no model check; any exception is logged and yields null,
     * which keeps close handling from waiting on a child that is going away.
     */
    protected IFormView getEmbedPageViewOfClose(String pageNumber) {
        IFormView view = null;
        try {
            IFormView parentView = this.getView();
            IPageCache pageCache = parentView.getService(IPageCache.class);
            String cardPageId = pageCache.get(pageNumber);
            if (cardPageId == null) {
                logger.info(new StringBuilder().append("parentView.getPageId():").append(parentView.getPageId())
                        .append(", cardPageId==null, pageNumber:").append(pageNumber).toString());
            }
            view = parentView.getView(cardPageId);
        } catch (Exception exception) {
            logger.warn(exception);
        }
        return view;
    }

    /**
     * 获取远程页面的操作状态
     *
     * @param pageNumber 远程实体页面编码
     * @return 子页面状态，页面未加载完成时为浏览态
     */
    protected OperationStatus getChildViewStatus(String pageNumber) {
        // A child that is not ready is reported as VIEW along with a loading tip, so callers treat
        // it as not editable.
        IFormView childView = this.getEmbedPageView(pageNumber);
        if (childView == null) {
            this.getView().showTipNotification(ResManager.loadKDString("页面正在加载中，请稍后重试", "HomOnbrdDataBaseEdit_0", "hr-hom-formplugin"));
            return OperationStatus.VIEW;
        }
        return childView.getFormShowParameter().getStatus();
    }

    /**
     * 显示编辑视图
     *
     * @param pageNumber 远程实体页面编码
     */
    protected void setChildViewStatus(String pageNumber) {
        // Sets the child to EDIT and refreshes it; when the child cannot be resolved nothing
        // happens and no tip is shown.
        IFormView childView = this.getEmbedPageView(pageNumber);
        if (!HRObjectUtils.isEmpty(childView)) {
            FormShowParameter childParameter = childView.getFormShowParameter();
            childParameter.setStatus(OperationStatus.EDIT);
            childView.updateView();
        }
    }

}
