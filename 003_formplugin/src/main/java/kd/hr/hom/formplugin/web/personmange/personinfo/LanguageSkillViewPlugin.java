/*
 * Lists a candidate's language-skill records on an onboarding person-info page and opens a modal
 * form for adding, viewing or editing one, or deletes it after a confirmation. Records are read
 * through the HCF application service, sorted newest first and written into the "entryentity"
 * grid, together with the names of their attachments. Before an edit or delete, a lock on the
 * onboarding bill and then a lock on the single record are taken. The locks are released when the
 * delete confirmation closes, whichever button was pressed. Once the bill's enrollment status is
 * onboarded or broken up, the add button and the editable operation column are hidden, and the
 * grid refreshes whenever the edit form closes.
 */
package kd.hr.hom.formplugin.web.personmange.personinfo;

import java.util.Comparator;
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
import kd.bos.form.control.events.UploadListener;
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
import kd.sdk.hr.hom.business.personinfo.ILanguageSkillService;

public class LanguageSkillViewPlugin extends HRDynamicFormBasePlugin implements UploadListener {
    private final static String BTN_ADD ="btn_add";
    private static final String KEY_ENTRYENTITY = "entryentity";
    /**
     * Attachment type key handed to IUploadConfigDomainService.getAttachmentType; the result is
     * used both to list a record's attachments for the grid and to find them again when the record
     * is deleted.
     */
    private final static long ATTACH_TYPE = 1032641603216391168L;
    //语言能力信息实体
    public static final String KEY_LANGUAGE = "language";//语言
    public static final String KEY_CERTIFICATE = "certificate";//证书
    public static final String KEY_SCORE = "score";//分数
    public static final String KEY_READS_CORE = "readscore";//读
    public static final String KEY_WRITES_CORE = "writescore";//写
    public static final String KEY_LISTENS_CORE = "listenscore";//听
    public static final String KEY_SPEAKS_CORE = "speakscore";//说
    /**
     * Passed to the edit form as a custom parameter, but setTableValue never writes it into the
     * grid row, so the value comes from whatever the row entity holds.
     */
    private final static String ISWORKINGLANGUAGE ="isworkinglanguage";

    public static final String KEY_SIGNOFFTIME = "signofftime";//考取时间
    /**
     * Serves as both an operation key and the confirm callback id, which lets confirmCallBack tell
     * the delete confirmation apart.
     */
    private final static String DONOTHING_DELETE = "donothing_delete";
    private final static String LISTEN = "listen";
    private final static String SPEAK = "speak";
    private final static String READ = "read";
    private final static String WRITE = "write";
    private static final Log logger = LogFactory.getLog(LanguageSkillViewPlugin.class);
    private final static String FLEXPANELAP_1 = "flexpanelap1";
    private final static String ONBRDNULLPAGE = "onbrdnullpage";
    private static final String OPERATIONCOLUMNAP = "operationcolumnap";
    private static final String OPERATIONCOLUMNAP_1 = "operationcolumnap1";
    private static final String DONOTHING_EDIT = "donothing_edit";
    private static final String DONOTHING_VIEW = "donothing_view";
    private static final String FATTACHMENTNAME = "fattachmentname";
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        refreshEntryEntity();

        //生成查看页面
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(
                this.getView().getFormShowParameter().getCustomParam("id"));
        IOnbrdBillDomainService.getInstance().generateViewForEnrollStatus(onbrdId,this.getView(),
                new String[]{"btn_add"});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        //弹窗回调
        String actionId = closedCallBackEvent.getActionId();
        // Only the language-skill edit form's close triggers a reload, so any change saved in the
        // modal appears in the grid.
        if ("hom_languageskill_edit".equals(actionId)) {
            refreshEntryEntity();
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operationKey = (FormOperate) args.getSource();
        // The current grid row is read for every operation, including add, but only view, edit and
        // delete go on to use it.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY);
        DynamicObject languageInfo = getModel().getEntryRowEntity(KEY_ENTRYENTITY, entryCurrentRowIndex);
        Long candidateId = HRJSONUtils
                .getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("candidateid"));
        Long onbrdId = HRJSONUtils
                .getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
        String operateKey = operationKey.getOperateKey();
        // Java evaluates && before ||, so the switch runs when the key is none of edit, delete or
        // add, or when isEnrolledWithTip returns false. Because of short-circuiting,
        // isEnrolledWithTip is only called for those three keys, and any of them is cancelled if
        // it returns true.
        if (!DONOTHING_EDIT.equals(operateKey) && !DONOTHING_DELETE.equals(operateKey)
            && !BTN_ADD.equals(operateKey) ||
            !IOnbrdCommonAppService.getInstance().isEnrolledWithTip(this.getView(), onbrdId)) {
            switch (operateKey) {
                case DONOTHING_VIEW:
                    viewLanguageSkill(candidateId, languageInfo);
                    break;
                case DONOTHING_EDIT:
                    // Users without this permission on the view form still get the record, but in
                    // view status rather than edit.
                    if(IOnbrdCommonAppService.getInstance().
                        checkPermission("hom_languageskill_view", "4715a0df000000ac")) {
                        editLanguageSkill(candidateId, languageInfo);
                    }else{
                        viewLanguageSkill(candidateId, languageInfo);
                    }
                    break;
                case DONOTHING_DELETE:
                    delLanguageSkill(languageInfo);
                    break;
                case BTN_ADD:
                    addLanguageSkill(candidateId);
                    break;
                default:
                    break;
            }
        } else {
            args.setCancel(true);
        }
    }
    private void viewLanguageSkill(Long candidateId, DynamicObject languageInfo) {
        showUpdatePage(candidateId, languageInfo, OperationStatus.VIEW);
    }

    /**
     * Runs the existence check, then takes the locks, then asks for confirmation. The actual
     * removal happens later in confirmCallBack, so the record id is parked in the page cache to
     * survive until then.
     */
    private void delLanguageSkill(DynamicObject languageInfo) {
        Long candidateId = HRJSONUtils
                .getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("candidateid"));
        //校验数据是否存在
        if (!checkDataIsExistById(languageInfo.getLong("id"), candidateId)) {
            String errMsg = ResManager.loadKDString("此语言技能不存在或已被删除，请重新刷新界面!", "LanguageEdit_2", "hr-hom-formplugin");
            this.getView().showTipNotification(errMsg);
            return;
        }
        // If locking fails, nothing else is shown here; only a log line records it.
        if (!getRequireLock(languageInfo.getLong("id"))) {
            logger.info("===delLanguageSkill requireLock fail {}===", languageInfo.getLong("id"));
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("确认是否删除当前记录？", "LanguageSkillViewPlugin_0", "hr-hom-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_delete", this));
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        // Stored under "languageId" as a string; confirmCallBack parses it back with Long.valueOf.
        pageCache.put("languageId", languageInfo.getString("id"));
    }

    private void addLanguageSkill(Long candidateId) {
        //弹出新增页面
        showNewPage(candidateId);
    }

    private void editLanguageSkill(Long candidateId, DynamicObject languageInfo) {
        //弹出编辑页面
        showUpdatePage(candidateId, languageInfo, OperationStatus.EDIT);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult resultValue = messageBoxClosedEvent.getResult();
        // Deletion goes ahead only when the callback id matches the delete action and the user
        // answered Yes.
        if (HRStringUtils.equals(actionId, DONOTHING_DELETE) && MessageBoxResult.Yes == resultValue) {
            IPageCache pageCache = this.getView().getService(IPageCache.class);
            String languageId = pageCache.get("languageId");
            Map<String,Object> result = IHomToHcfAppService.getInstance().deleteById(Long.valueOf(languageId),
                    "hcf_canlgability");
            // The unboxing assumes the result map always carries a "success" Boolean.
            Boolean success = (Boolean)result.get("success");
            if(success){
                List<DynamicObject> list = IHomToHcfAppService.getInstance().queryAttach(
                        Long.valueOf(languageId), IUploadConfigDomainService.getInstance().getAttachmentType(ATTACH_TYPE));
                if(!CollectionUtils.isEmpty(list)){
                    DynamicObject dynamicObject = list.get(0);
                    AttachmentServiceHelper.remove( dynamicObject.getString("fbilltype"), languageId);
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功！", "LanguageSkillViewPlugin_1", "hr-hom-formplugin", new Object[0]));
                // A full updateView is used here instead of refreshEntryEntity, so the grid
                // content depends on how the view rebinds.
                this.getView().updateView();
            }else{
                this.getView().showErrorNotification((String)result.get("message"));
            }
        }
        // Runs for Yes and for Cancel alike, releasing the onboarding-bill lock that
        // getRequireLock took in delLanguageSkill.
        if (HRStringUtils.equals(actionId, DONOTHING_DELETE)) {
            Long onbrdBillId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id").toString());
            IOnbrdCommonAppService.getInstance().releaseLockWithOnbrdBill(onbrdBillId,
                "hom_languageskill_edit");
        }
        // unlock 查看页
        IHomDataMutexService.getInstance().releaseLock(this.getView());
    }

    /**
     * Opens the edit form in ADDNEW status. The parameter carries the candidate id, and the
     * onboarding bill id is forwarded as "onbrdid".
     */
    private void showNewPage(Long personId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        //设置页面新增状态
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        //设置弹出子页面类型为模态页面
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        //设置弹出子页标识
        formShowParameter.setFormId("hom_languageskill_edit");
        //设置弹出子页关闭回调监听
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "hom_languageskill_edit"));
        //customParams参数为弹出界面设置参数
        formShowParameter.setCustomParam("candidateid", personId);
        // The value is forwarded as-is from this page's "id" parameter, without converting it to a
        // Long.
        formShowParameter.setCustomParam("onbrdid", this.getView().getFormShowParameter().getCustomParam("id"));
        //设置弹出子页标题
        formShowParameter.setCaption(ResManager.loadKDString("语言技能", "LanguageEdit_0", "hr-hom-formplugin"));
        //弹出页面
        this.getView().showForm(formShowParameter);
    }

    /**
     * 更新详情页面
     */
    private void showUpdatePage(Long candidateId, DynamicObject skillInfo, OperationStatus status) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setStatus(status);
        Long id = skillInfo.getLong("id");
        //校验数据是否存在
        if (!checkDataIsExistById(id, candidateId)) {
            String errMsg = ResManager.loadKDString("此语言技能不存在或已被删除，请重新刷新界面!", "LanguageEdit_2", "hr-hom-formplugin");
            this.getView().showTipNotification(errMsg);
            return;
        }
        // When an EDIT request cannot get both locks, the form still opens, but in VIEW status
        // instead of being refused.
        if (HRStringUtils.equals(OperationStatus.EDIT.name(), status.name()) && !getRequireLock(id)) {
            logger.info("===Language showUpdatePage requireLock fail{}===", id);
            formShowParameter.setStatus(OperationStatus.VIEW);
        }
        //设置弹出子页面类型为模态页面
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        //设置弹出子页标识
        formShowParameter.setFormId("hom_languageskill_edit");
        //设置弹出子页关闭回调监听
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "hom_languageskill_edit"));
        //customParams参数为弹出界面设置参数
        formShowParameter.setCustomParam("id",skillInfo.get("id"));
        formShowParameter.setCustomParam("candidateid", candidateId);
        formShowParameter.setCustomParam(KEY_LANGUAGE, skillInfo.get(KEY_LANGUAGE));
        formShowParameter.setCustomParam(KEY_CERTIFICATE, skillInfo.get(KEY_CERTIFICATE));
        formShowParameter.setCustomParam(KEY_SCORE, skillInfo.get(KEY_SCORE));
        formShowParameter.setCustomParam(KEY_READS_CORE, skillInfo.get(KEY_READS_CORE));
        formShowParameter.setCustomParam(KEY_WRITES_CORE, skillInfo.get(KEY_WRITES_CORE));
        formShowParameter.setCustomParam(KEY_LISTENS_CORE, skillInfo.get(KEY_LISTENS_CORE));
        formShowParameter.setCustomParam(KEY_SPEAKS_CORE, skillInfo.get(KEY_SPEAKS_CORE));
        formShowParameter.setCustomParam(ISWORKINGLANGUAGE, skillInfo.get(ISWORKINGLANGUAGE));
        formShowParameter.setCustomParam(KEY_SIGNOFFTIME, skillInfo.get(KEY_SIGNOFFTIME));
        formShowParameter.setCustomParam("onbrdid", this.getView().getFormShowParameter().getCustomParam("id"));
        //设置弹出子页标题
        formShowParameter.setCaption(ResManager.loadKDString("语言技能", "LanguageEdit_0", "hr-hom-formplugin"));
        //弹出页面
        this.getView().showForm(formShowParameter);
    }

    /**
     * Takes two locks in order: first the onboarding bill lock under the edit form's key, then the
     * row lock on the record id under the view form's key. Returns true only when every lock it
     * tried was granted.
     */
    private boolean getRequireLock(Long id) {
        Long onbrdBillId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id").toString());
        // 申请入职单锁
        boolean flag = IOnbrdCommonAppService.getInstance().tryRequireLockWithOnbrdBill(onbrdBillId, this.getView(),
            "hom_languageskill_edit");
        if (!flag) {
            logger.info("===editLanguageEdit requireLock fail {}===", onbrdBillId);
            return false;
        }

        // 申请单行数据的锁
        if (id != null) {
            flag = IHomDataMutexService.getInstance().requireLock(id.toString(), "hom_languageskill_view",
                this.getView(), DONOTHING_EDIT, false, "0");
            // Rolls back the bill lock already held, so a failed row lock leaves no lock behind.
            if (!flag) {
                IOnbrdCommonAppService.getInstance().releaseLockWithOnbrdBill(onbrdBillId, "hom_languageskill_edit");
            }
            return flag;
        } else {
            return true;
        }
    }
    /**
     * A record counts as existing when the HCF query for this id and candidate returns at least
     * one row; a null or empty result means it is missing.
     */
    private boolean checkDataIsExistById(Long id, Long candidateId) {
        DynamicObjectCollection coll = IHomToHcfAppService.getInstance().getHisMultiRowEntityById(id, candidateId, "hcf_canlgability");
        return !CollectionUtils.isEmpty(coll);
    }

    /**
     * With records present, the panel is shown, the empty-page control is hidden, operation
     * columns are chosen by enrollment status, and the grid is rebuilt. With no records, the
     * shared empty page is loaded instead.
     */
    private void refreshEntryEntity() {
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
        Long candidateId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("candidateid"));
        DynamicObjectCollection skillInfos = IHomToHcfAppService.getInstance().getHisMultiRowEntity(candidateId,"hcf_canlgability");
        if (skillInfos != null && skillInfos.size() != 0) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap1"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"onbrdnullpage"});
            EntryGrid entryGrid = this.getView().getControl(KEY_ENTRYENTITY);
            // On true, btn_add and operationcolumnap are hidden and operationcolumnap1 is shown.
            // On false, the reverse happens, so only one operation column is visible.
            if (generateViewForEnrollStatus(onbrdId, this.getView(), BTN_ADD, OPERATIONCOLUMNAP)) {
                entryGrid.setColumnProperty("operationcolumnap1", "visible", true);
            } else {
                entryGrid.setColumnProperty("operationcolumnap", "visible", true);
                entryGrid.setColumnProperty("operationcolumnap1", "visible", false);
            }

            IDataModel dataModel = this.getModel();
            // batchCreateNewEntryRow and deleteEntryData are only available on
            // AbstractFormDataModel. Any other model keeps its old rows, although visibility has
            // already been changed.
            if (!(dataModel instanceof AbstractFormDataModel)) {
                return;
            }
            List<DynamicObject> skillList = skillInfos.stream()
                .sorted(Comparator.comparing(dyo -> dyo.getDate("createtime"), Comparator.reverseOrder()))
                .collect(Collectors.toList());
            AbstractFormDataModel model = (AbstractFormDataModel)dataModel;
            // Existing rows are cleared first, so each refresh replaces the grid rather than
            // appending to it.
            model.deleteEntryData(KEY_ENTRYENTITY);
            // beginInit/endInit wrap the batch insert so rows are created in initialization mode
            // rather than as ordinary edits.
            model.beginInit();
            TableValueSetter vs = getTableValue(skillList);
            model.batchCreateNewEntryRow(KEY_ENTRYENTITY, vs);
            model.endInit();
            this.getView().updateView(KEY_ENTRYENTITY);
        } else {
            new OnbrdNullPageServiceImpl().loadOnbrdNullPage(this.getView());
        }
    }

    /**
     * Loads the bill's status fields by id. When enrollstatus equals HAS_ONBRD or BREAK_UP, every
     * control key passed in is hidden and true is returned. A missing bill or any other status
     * returns false and changes nothing.
     */
    public static boolean generateViewForEnrollStatus(Long onbrdId, IFormView view, String... btnStrs) {
        DynamicObject onbrdInfo = IOnbrdBillDomainService.getInstance().findOnbrdBillById(
            "checkinstatus,enrollstatus,org.number,preenrollstatus,org", onbrdId);
        if (!HRObjectUtils.isEmpty(onbrdInfo)) {
            String enrollStatus = onbrdInfo.getString("enrollstatus");
            if (HRStringUtils.equals(OnbrdStatusEnum.HAS_ONBRD.toString(), enrollStatus)
                || HRStringUtils.equals(OnbrdStatusEnum.BREAK_UP.toString(), enrollStatus)) {
                view.setVisible(Boolean.FALSE, btnStrs);
                return true;
            }
        }
        return false;
    }
    /**
     * Builds one row per record in list order. A record's attachment names are queried separately,
     * so this makes one query for each record.
     */
    private TableValueSetter getTableValue(List<DynamicObject> skillInfos) {
        TableValueSetter vs = new TableValueSetter();
        int indexRow=0;
        for (DynamicObject skillInfo : skillInfos) {
            Long id = skillInfo.getLong("id");
            List<DynamicObject> list = IHomToHcfAppService.getInstance().queryAttach(
                id, IUploadConfigDomainService.getInstance().getAttachmentType(ATTACH_TYPE));
            if(!CollectionUtils.isEmpty(list)){
                StringBuilder name = new StringBuilder();
                // Each name is followed by " , ", and the last two characters are cut off. For
                // "a.pdf" and "b.png" the builder holds "a.pdf , b.png , ", which becomes "a.pdf ,
                // b.png ".
                list.forEach(item->name.append(item.getString(FATTACHMENTNAME)).append(" , "));
                String nameStr = name.length()>0?name.substring(0,name.length()-2):"";
                // Records without attachments get no "name" value in their row.
                vs.set("name", nameStr,indexRow);
            }
            // setTableValue returns the next row index, which keeps attachment names and field
            // values on the same row.
            indexRow = setTableValue(vs,indexRow,skillInfo,id);

        }
        return vs;
    }
    /**
     * Writes the record's fields into row indexRow and returns indexRow + 1. The grid's readscore,
     * writescore, listenscore and speakscore columns are filled from the source fields read,
     * write, listen and speak.
     */
    private int setTableValue(TableValueSetter vs,int indexRow,DynamicObject skillInfo,Long id){
        vs.set("id", id, indexRow);
        vs.set(KEY_LANGUAGE, getSkillValue(skillInfo.getDynamicObject(KEY_LANGUAGE)),indexRow);
        vs.set(KEY_CERTIFICATE, getSkillValue(skillInfo.getDynamicObject(KEY_CERTIFICATE)),indexRow);
        vs.set(KEY_SCORE, skillInfo.get(KEY_SCORE),indexRow);
        vs.set(KEY_READS_CORE, getSkillValue(skillInfo.getDynamicObject(READ)),indexRow);
        vs.set(KEY_WRITES_CORE, getSkillValue(skillInfo.getDynamicObject(WRITE)),indexRow);
        vs.set(KEY_LISTENS_CORE, getSkillValue(skillInfo.getDynamicObject(LISTEN)),indexRow);
        vs.set(KEY_SPEAKS_CORE, getSkillValue(skillInfo.getDynamicObject(SPEAK)),indexRow);
        vs.set(KEY_SIGNOFFTIME, skillInfo.get(KEY_SIGNOFFTIME),indexRow);

        //EIP 的扩展点回调，用于处理所有的字段的值
        HRPluginProxy<ILanguageSkillService> hrPluginProxy = HRPlugInProxyFactory.create(null,
            ILanguageSkillService.class,"kd.sdk.hr.hom.business.personinfo.ILanguageSkillService", null);
        // The lambda can only capture an effectively final variable, so the index is copied before
        // indexRow is incremented.
        int finalIndexRow = indexRow;
        hrPluginProxy.callReplace(service -> {
            service.setTableValue(vs, finalIndexRow, skillInfo);
            return null;
        });
        indexRow++;
        return indexRow;
    }
    /**
     * Shows the referenced object's "name"; an empty reference becomes an empty string instead of
     * null.
     */
    private Object getSkillValue(DynamicObject obj){
        if(HRObjectUtils.isEmpty(obj)){
            return "";
        }else{
            return obj.get("name");
        }
    }
}
