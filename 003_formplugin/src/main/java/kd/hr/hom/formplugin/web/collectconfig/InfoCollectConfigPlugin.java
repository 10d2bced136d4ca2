/*
 * Drives the edit form for an information-collection template: a card entry of information groups,
 * each holding field rows that are mirrored into three tab subentries split by field type (text,
 * image, attachment), plus a certificate-type entry mirrored into a multi-select. On load the tabs
 * are filled from the field rows and the form is marked unchanged. Before saving, previewing or
 * picking fields, the field rows are rebuilt from the tabs, so tab edits only reach
 * infofieldentity after that sync. Required and approval checkboxes at header, group and field
 * level are kept consistent by propertyChanged, which handles only the first change event of each
 * request. The page cache key infogroupindex carries the selected group row between requests.
 */
package kd.hr.hom.formplugin.web.collectconfig;

import com.google.common.collect.ImmutableMap;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.repository.common.HomConfigRepository;
import kd.hr.hom.business.domain.repository.config.CollectConfigRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.collect.ICollectService;
import kd.hr.hom.common.constant.InfoGroupFieldConstants;
import kd.hr.hom.common.entity.InfoGroupConfigEntity;
import kd.hr.hom.common.enums.CollectDynFormTypeEnum;
import kd.hr.hom.common.enums.InfoGroupCertTypeEnum;
import kd.hr.hom.common.enums.InfoGroupEnum;
import kd.hr.hom.common.enums.InfoGroupFieldTypeEnum;

/**
 * 信息采集配置插件
 */
public class InfoCollectConfigPlugin extends HRDataBaseEdit implements BeforeF7SelectListener,
                                                                       AfterF7SelectListener, CellClickListener, IConfirmCallBack {

    private static final String LABELAP = "labelap";
    /**
     * Service helper on the template entity itself; checkCodeAndNameValid queries it for other
     * records sharing this one's number or name.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hom_infocollectconfig");
    /**
     * Service helper on the organisation entity, used by checkOrgId to confirm the create-org
     * matches an organisation that passes its filter.
     */
    private static final HRBaseServiceHelper ORGHELPER = new HRBaseServiceHelper("bos_org");
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String CREATEORG = "createorg";
    /**
     * Maps each tab page key to the subentry shown on that tab. ImmutableMap keeps insertion
     * order, so reCountNum walks text, image, attachment in that order and activates the first
     * non-empty tab; getFieldEntityKey uses the map to find the subentry of the active tab.
     */
    ImmutableMap<String, String> PAGE_ENTITY_MAP = ImmutableMap.<String, String> builder()
        .put("tabpagetext", "textentity").put("tabpageimg", "imgentity").put("tabpageattach", "attachentity").build();

    /**
     * Registers this plugin for item clicks and clicks on the listed controls, for the before and
     * after F7 events of the group picker and the field picker, and for cell clicks on the group
     * card entry and the certificate card entry. Without these registrations cellClick,
     * beforeF7Select and afterF7Select would not be called.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("cardentryrowap", "infogroupop", "infogroupfieldop", "tbmain", "infoconfigop",
            "infogroupadd", "infogroupedit");
        this.addClickListeners("cardentryrowap", "infogroupop", "infogroupfieldop", "tbmain", "infoconfigop",
            "infogroupadd", "infogroupedit", "infogroupup", "infogroupdown");
        // Both pickers share this plugin as listener; beforeF7Select tells them apart by property
        // name and afterF7Select by control key.
        BasedataEdit infoGroup = this.getView().getControl("infogroupbd");
        BasedataEdit infoGroupField = this.getView().getControl("infogroupfield");
        infoGroup.addBeforeF7SelectListener(this);
        infoGroup.addAfterF7SelectListener(this);
        infoGroupField.addBeforeF7SelectListener(this);
        infoGroupField.addAfterF7SelectListener(this);
        final CardEntry card = this.getView().getControl("infogroupentity");
        card.addCellClickListener(this);
        CardEntry certentity = this.getView().getControl("certentity");
        certentity.addCellClickListener(this);

    }

    /**
     * Only for a form opened in add-new status, replaces the caption with the localized
     * new-template title; other statuses keep the caption they were opened with.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        if (OperationStatus.ADDNEW.equals(e.getFormShowParameter().getStatus())) {
            e.getFormShowParameter().setCaption(
                ResManager.loadKDString("新增采集信息模板", "InfoCollectConfig_0", "hr-hom-formplugin", new Object[] {}));
        }

    }

    /**
     * Prepares data before binding. A new template with no group, or with a single group row whose
     * group is empty, gets the default groups loaded. The certificate multi-select is then filled
     * from the checked certificate rows for every status.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // blank add
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            DynamicObjectCollection dynamicObjectCollection =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("infogroupentity");
            // A single row without a group counts as empty; it is removed before replayDefault
            // builds the default rows, so no blank row stays in front of them.
            if (CollectionUtils.isEmpty(dynamicObjectCollection)
                || (dynamicObjectCollection.size() == 1
                    && HRObjectUtils.isEmpty(dynamicObjectCollection.get(0).get("infogroup")))) {
                this.getModel().deleteEntryRow("infogroupentity", 0);
                replayDefault();
            }
            // New templates start with enable set to this code value.
            this.getModel().setValue("enable", "10");
        }

        // Runs for every status, after any default loading above.
        this.initCertMulBd();
    }

    /**
     * After binding, adds any missing identity certificate types, splits each group's field rows
     * into the three type tabs, and shows either the certificate panel or the field add/remove
     * buttons for the first group.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.createCertEntity();
        this.syncEntityFieldToTab();
        this.initCertificateInfo();
        // All the steps above write into the model; clearing the changed flag keeps a freshly
        // opened form from counting as edited.
        this.getModel().setDataChanged(false);
    }

    /**
     * Copies every certificate row whose ischeck is true into the certmulbd multi-select, setting
     * both the base data object and its id. For example, three certificate rows with two checked
     * add two entries. It appends to whatever certmulbd already holds rather than replacing it.
     */
    private void initCertMulBd() {
        // Blank entry rows are dropped first so empty certificate rows are not read.
        this.getModel().clearNoDataRow();
        DynamicObjectCollection certentity =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("certentity");
        MulBasedataDynamicObjectCollection mulBasedataDynamicObjectCollection =
            (MulBasedataDynamicObjectCollection)this.getModel().getDataEntity(true).get("certmulbd");
        certentity.stream().filter(dynamicObject -> dynamicObject.getBoolean("ischeck")).forEach(dynamicObject -> {
            DynamicObject dy = mulBasedataDynamicObjectCollection.addNew();
            dy.set("fbasedataid", dynamicObject.get("certtype"));
            dy.set("fbasedataid_id", dynamicObject.getLong("certtype_id"));
        });
        this.getModel().getDataEntity(true).set("certmulbd", mulBasedataDynamicObjectCollection);
    }

    /**
     * Reverse of initCertMulBd: recreates one checked certificate row per certmulbd entry, so
     * afterwards the certificate entry holds only the selected types. Called at the end of
     * syncEntityTabToField, and so before preview, field picking and the save click.
     */
    private void syncMulBdToEntity() {
        // Discards every certificate row, unchecked ones included; only certmulbd entries come
        // back.
        this.getModel().deleteEntryData("certentity");
        DynamicObjectCollection certentity =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("certentity");
        MulBasedataDynamicObjectCollection mulBasedataDynamicObjectCollection =
            (MulBasedataDynamicObjectCollection)this.getModel().getDataEntity(true).get("certmulbd");
        mulBasedataDynamicObjectCollection.forEach(dynamicObject -> {
            DynamicObject dy = certentity.addNew();
            dy.set("certtype", dynamicObject.get("fbasedataid"));
            dy.set("ischeck", Boolean.TRUE);
        });
    }

    /**
     * Uses the number of the first group row, or an empty number when there are no groups, to
     * choose between the certificate panel and the field add/remove buttons on opening.
     */
    private void initCertificateInfo() {
        DynamicObjectCollection infogroupbd =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("infogroupentity");

        String infoGroupNumber = "";
        if (!CollectionUtils.isEmpty(infogroupbd)) {
            infoGroupNumber = infogroupbd.get(0).getString("infogroup.number");
        }
        clickCertificateInfo(infoGroupNumber);
    }

    /**
     * Fills the certificate entry with identity certificate types that are enabled, listed in
     * InfoGroupCertTypeEnum and not yet present. A leading row without a certificate type is
     * removed first. For example, if the enum lists four ids and two are already in the entry, the
     * query returns at most the other two and one row is created per returned type. When nothing
     * is returned the entry is left as it is.
     */
    private void createCertEntity() {
        DynamicObjectCollection certEntity =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("certentity");
        if (!CollectionUtils.isEmpty(certEntity)
            && HRObjectUtils.isEmpty(certEntity.get(0).getDynamicObject("certtype"))) {
            this.getModel().deleteEntryRow("certentity", 0);
        }

        // Ids already present; rows without a certificate type are skipped so they do not reach
        // the not-in filter.
        List<Long> certTypeOrigIds = certEntity.stream()
            .filter(dynamicObject -> !HRObjectUtils.isEmpty(dynamicObject.getDynamicObject("certtype")))
            .map(dynamicObject -> dynamicObject.getLong("certtype.id")).collect(Collectors.toList());

        List<Long> certTypeIdList =
            Arrays.stream(InfoGroupCertTypeEnum.values()).map(InfoGroupCertTypeEnum::getId).collect(Collectors.toList());
        DynamicObject[] ids = CollectConfigRepository.queryCredentialsType("id,name", new QFilter[] {
            new QFilter("isidentity", "=", Boolean.TRUE), new QFilter("enable", "=", "1"),
            new QFilter("id", "in", certTypeIdList), new QFilter("id", "not in", certTypeOrigIds)});

        if (HRArrayUtils.isEmpty(ids)) {
            return;
        }

        // batchCreateNewEntryRow returns the indexes of the new rows, which are paired with the
        // query results by position.
        int[] certentities = this.getModel().batchCreateNewEntryRow("certentity", ids.length);
        IntStream.range(0, certentities.length)
            .forEach(index -> this.getModel().setValue("certtype", ids[index], certentities[index]));
    }

    /**
     * A single click on a certificate card toggles its ischeck flag. A click on a group card
     * stores the selected row index in the page cache under infogroupindex, which deleteEntry,
     * closedCallBack and syncEntityFieldToTab read later. It then refreshes counts, tabs and the
     * per-group checkboxes through reCountNum.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        if (cellClickEvent.getSource() instanceof CardEntry) {
            CardEntry cardEntry = (CardEntry)cellClickEvent.getSource();
            String key = cardEntry.getKey();
            if ("certentity".equals(key)) {
                int row = cellClickEvent.getRow();
                // The Boolean cast unboxes the checkbox value before it is negated.
                boolean ischeck = (Boolean)this.getModel().getValue("ischeck", row);
                this.getModel().setValue("ischeck", !ischeck, row);
            } else if ("infogroupentity".equals(key)) {
                EntryGrid entryGrid = this.getControl("infogroupentity");
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows.length > 0) {
                    this.getPageCache().put("infogroupindex", String.valueOf(selectRows[0]));
                    reCountNum();
                }
            }
        }
    }

    /**
     * Before the donothing_save operation, cancels the save and shows the localized tip when the
     * bank-card group is configured incompletely; other operations pass through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        Object source = args.getSource();
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing)source;
            String operateKey = donothing.getOperateKey();
            if ("donothing_save".equals(operateKey)) {
                boolean result = checkBankInfoGroup();
                if (!result) {
                    String msg =
                        ResManager.loadKDString("银行卡信息组需完整配置“账户名、银行账号、开户银行”且必填，请仔细核对", "InfoCollectConfigPlugin_0",
                            "hr-hom-formplugin", new Object[] {});
                    getView().showTipNotification(msg);
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Returns true when there is no bank-card group. Otherwise every field id in BANK_MUST_FIELD
     * must appear among that group's field rows, and each of those rows must be marked required.
     * Example: if one listed field is missing the result is false at once; if all are present but
     * one has fieldmustinput unchecked, allMatch yields false. Only the first bank-card group
     * found is checked.
     */
    private boolean checkBankInfoGroup() {
        DynamicObjectCollection infogroup =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("infogroupentity");
        Optional<DynamicObject> first = infogroup.stream()
            .filter(dynamicObject -> InfoGroupEnum.BANK_INFO.getNumber().equals(dynamicObject.get("infogroup.number")))
            .findFirst();
        if (!first.isPresent()) {
            return true;
        }

        DynamicObject dynamicObject = first.get();
        // Reads infofieldentity, which only reflects tab edits after syncEntityTabToField has run.
        List<Long> fieldList = dynamicObject.getDynamicObjectCollection("infofieldentity").stream()
            .map(field -> field.getLong("field.id")).collect(Collectors.toList());

        if (!fieldList.containsAll(InfoGroupFieldConstants.BANK_MUST_FIELD)) {
            return false;
        }

        return dynamicObject.getDynamicObjectCollection("infofieldentity").stream()
            .filter(field -> InfoGroupFieldConstants.BANK_MUST_FIELD.contains(field.getLong("field.id")))
            .allMatch(field -> field.getBoolean("fieldmustinput"));
    }

    /**
     * After an operation, dispatches on the operate key to the matching handler. Keys not in the
     * map run an empty action, so other operations are ignored.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only a non-empty result reporting failure stops the dispatch; an empty result lets the
        // handlers run.
        if (!HRObjectUtils.isEmpty(operationResult) && !operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        Map<String, Runnable> map = new HashMap<>();
        map.put("donothing_infogroupadd", this::infoGroupAddOp);
        map.put("donothing_infogroupedit", this::infoGroupEditOp);
        map.put("donothing_fieldadd", this::infoGroupFieldAdd);
        map.put("donothing_fieldremove", this::infoGroupFieldRemove);
        map.put("donothing_fieldtop", this::infoGroupFieldTop);
        map.put("donothing_fieldfoot", this::infoGroupFieldFoot);
        map.put("donothing_fieldup", this::infoGroupFieldUp);
        map.put("donothing_fielddown", this::infoGroupFieldDown);
        map.put("donothing_replaydefault", this::replayDefaultClick);
        map.put("donothing_preview", this::preView);
        map.put("donothing_deleteentry", this::deleteEntry);
        map.put("donothing_save", this::barSave);
        map.getOrDefault(operateKey, () -> {
        }).run();

    }

    /**
     * Save path for donothing_save: stamps modifier and modify time and writes the entity,
     * requests a code-rule number, marks the model unchanged and closes the form. The changed flag
     * is cleared before closing so the form is not treated as holding unsaved edits.
     */
    private void barSave() {
        this.saveBar();// 保存按钮
        this.getRuleCode();// 换编码
        this.getModel().setDataChanged(false);
        this.getView().close();
    }

    /**
     * Runs after the row-delete operation and reselects a group. It reads the row now at the
     * stored infogroupindex; if nothing is there and the index is above zero, the previous row is
     * selected, so deleting the last of three rows (index 2) selects index 1. When no rows remain,
     * the group detail panels are hidden.
     */
    private void deleteEntry() {
        EntryGrid entryGrid = this.getControl("infogroupentity");
        String infogroupindex = this.getPageCache().get("infogroupindex");
        int index = Integer.parseInt(infogroupindex);
        // Fetches only the single row at the stored index to test whether it still exists.
        EntryData entryData = entryGrid.getEntryData(1, index, index + 1, 0, 0, 0, false);
        if (HRArrayUtils.isEmpty(entryData.getDataEntitys()) && index > 0) {
            entryGrid.selectRows(index - 1);
        } else {
            entryGrid.selectRows(Integer.parseInt(infogroupindex));
        }
        if (entryGrid.getEntryData().getDataEntitys().length == 0) {
            this.getView().setVisible(false, "flexpanelap7", "flexpanelap3", "tabap", "flexpanelap81");
        }
    }

    /**
     * Asks for confirmation before restoring defaults; the reset itself runs in confirmCallBack
     * under the replaydefault callback id.
     */
    private void replayDefaultClick() {
        String remark = ResManager.loadKDString("恢复默认配置会重置您当前已经操作的信息组和字段，是否确认恢复默认配置？",
            "InfoCollectConfig_12", "hr-hom-formplugin", new Object[] {});
        this.getView().showConfirm(remark, MessageBoxOptions.OKCancel,
            new ConfirmCallBackListener("replaydefault"));
    }

    /**
     * Looks up the code rule for this entity type and data, passing no organisation, and requests
     * a number from it for the current data.
     */
    private void getRuleCode() {
        // 获取单据类型
        String entityId = this.getModel().getDataEntityType().getName();
        // 获取单据DataEntity
        DynamicObject dataInfo = this.getModel().getDataEntity();
        // 组织默认值
        String orgId = null;
        // 查询编码规则Info
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(entityId, dataInfo, orgId);
        // 获取流水号
        CodeRuleServiceHelper.getNumber(codeRule, dataInfo);
    }

    /**
     * A double click on a certificate card toggles ischeck the same way a single click does.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        if (cellClickEvent.getSource() instanceof CardEntry) {
            CardEntry cardEntry = (CardEntry)cellClickEvent.getSource();
            String key = cardEntry.getKey();
            if ("certentity".equals(key)) {
                int row = cellClickEvent.getRow();
                boolean ischeck = (Boolean)this.getModel().getValue("ischeck", row);
                this.getModel().setValue("ischeck", !ischeck, row);
            }
        }
    }

    /**
     * Refreshes the view for the selected group, or row 0 when nothing is selected. It sums the
     * rows of the three type subentries, hides tabs with no rows, puts each count in its tab
     * title, and writes the header label and the group's name with its count. It also copies the
     * group's required, approval and group-required flags to the header checkboxes. Example: 3
     * text, 1 image and 0 attachment fields give tab titles with 3 and 1, a hidden attachment tab,
     * amount 4 and a label of the group name followed by (4).
     */
    private void reCountNum() {
        EntryGrid entryGrid = this.getControl("infogroupentity");
        int rowIndex = 0;
        if (entryGrid.getSelectRows().length != 0) {
            rowIndex = entryGrid.getSelectRows()[0];
        }

        // Collects the keys of visible tabs in map order so the first non-empty one can be
        // activated at the end.
        Queue<String> queue = new LinkedList<>();
        DynamicObjectCollection infogroupbd =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("infogroupentity");
        int amount = 0;
        for (Map.Entry<String, String> entry : PAGE_ENTITY_MAP.entrySet()) {
            DynamicObjectCollection infogroupfield =
                infogroupbd.get(rowIndex).getDynamicObjectCollection(entry.getValue());
            amount += infogroupfield.size();
            TabPage tabPage = this.getControl(entry.getKey());
            boolean isExit = infogroupfield.size() != 0;
            this.getView().setVisible(isExit, new String[] {entry.getKey()});
            if (isExit) {
                queue.offer(entry.getKey());
            }
            // The first branch tests the map key and the others test the page control's key; both
            // carry the same tab key here.
            if ("tabpagetext".equals(entry.getKey())) {
                tabPage
                    .setText(new LocaleString(String.format(ResManager.loadKDString("文本类信息(%s)",
                        "InfoCollectConfig_1", "hr-hom-formplugin", new Object[] {}), infogroupfield.size())));
            } else if ("tabpageimg".equals(tabPage.getKey())) {
                tabPage
                    .setText(new LocaleString(String.format(ResManager.loadKDString("图片类信息(%s)",
                        "InfoCollectConfig_2", "hr-hom-formplugin", new Object[] {}), infogroupfield.size())));
            } else if ("tabpageattach".equals(tabPage.getKey())) {
                tabPage
                    .setText(new LocaleString(String.format(ResManager.loadKDString("附件类信息(%s)",
                        "InfoCollectConfig_3", "hr-hom-formplugin", new Object[] {}), infogroupfield.size())));
            }
        }

        // For the certificate group, the field add/remove buttons are swapped for the certificate
        // panel.
        String infoGroupNumber = infogroupbd.get(rowIndex).getString("infogroup.number");
        clickCertificateInfo(infoGroupNumber);

        Label labelap = this.getControl(LABELAP);
        labelap.setText(
            infogroupbd.get(rowIndex).getLocaleString("infogroupname").getLocaleValue() + "(" + amount + ")");

        // The header writes below only mirror the selected group; the changed flag is remembered
        // so switching groups does not mark an unedited form as changed.
        boolean dataChanged = this.getModel().getDataChanged();
        this.getModel().setValue("infogroupnameshow",
            infogroupbd.get(rowIndex).getString("infogroupname") + "(" + amount + ")", rowIndex);
        this.getModel().setValue("infofieldinput", infogroupbd.get(rowIndex).getBoolean("infomustinput"));
        this.getModel().setValue("infofieldapprove", infogroupbd.get(rowIndex).getBoolean("infoapprove"));
        this.getModel().setValue("groupmustinput", infogroupbd.get(rowIndex).getBoolean("infogroupmustinput"));
        // Clears the business-changed marks left by the writes above on the selected group row and
        // on the header entity.
        infogroupbd.get(rowIndex).getDataEntityState().setBizChanged(5, false);
        infogroupbd.get(rowIndex).getDataEntityState().setBizChanged(2, false);
        this.getModel().getDataEntity().getDataEntityState().setBizChanged(37, false);
        this.getModel().getDataEntity().getDataEntityState().setBizChanged(39, false);
        // The flag is reset only when the form was unchanged before; earlier user edits stay
        // flagged.
        if (!dataChanged) {
            this.getView().getModel().setDataChanged(false);
        }
        Tab tab = this.getControl("tabap");
        tab.activeTab(queue.poll());

    }

    /**
     * For the certificate-info group, hides the field add and remove buttons and shows the
     * certificate panel; for any other group number, an empty one included, it does the opposite.
     */
    private void clickCertificateInfo(String infoGroupNumber) {
        if (InfoGroupEnum.CERTIFICATE_INFO.getNumber().equals(infoGroupNumber)) {
            this.getView().setVisible(false, "fieldadd", "fieldremove");
            this.getView().setVisible(true, "flexpanelap7");
        } else {
            this.getView().setVisible(true, "fieldadd", "fieldremove");
            this.getView().setVisible(false, "flexpanelap7");
        }
    }

    /**
     * Narrows the two pickers. The group picker excludes groups already in the card entry, so the
     * same group cannot be added twice. The field picker first rebuilds the field rows from the
     * tabs, then offers only fields of the selected group that the group does not already hold.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        final String name = property.getName();
        if ("infogroupbd".equals(name)) {
            DynamicObjectCollection infogroupbd =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("infogroupentity");
            // Rows whose group is still empty are skipped before their ids are taken.
            List<Long> idList = infogroupbd.stream()
                .filter(item -> !HRObjectUtils.isEmpty(item.getDynamicObject("infogroup")))
                .map(item -> item.getDynamicObject("infogroup").getLong("id")).collect(Collectors.toList());
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "not in", idList));
            String captionStr = ResManager.loadKDString("信息采集配置", "InfoCollectConfig_13", "hr-hom-formplugin", new Object[] {});
            beforeF7SelectEvent.getFormShowParameter().setCaption(captionStr);
        } else if ("infogroupfield".equals(name)) {
            // Without this sync, fields added or removed on the tabs would not be in
            // infofieldentity and the exclusion list built below would not match the tabs.
            syncEntityTabToField();
            EntryGrid entryGrid = this.getControl("infogroupentity");
            int[] selectRows = entryGrid.getSelectRows();
            // The group is taken from the first selected card row, so a group row must be selected
            // when the field picker opens.
            DynamicObject dynamicObject = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("infogroupentity").get(selectRows[0]);
            long infoGroupId = dynamicObject.getLong("infogroup.id");
            DynamicObjectCollection dynamicObjectCollection =
                dynamicObject.getDynamicObjectCollection("infofieldentity");
            List<Long> infoGroupFieldId =
                dynamicObjectCollection.stream().map(dy -> dy.getLong("field.id")).collect(Collectors.toList());
            beforeF7SelectEvent.getCustomQFilters()
                .add(new QFilter("id", "not in", infoGroupFieldId)
                    .and(new QFilter("infogroup", "=", infoGroupId)));
            // The localized pattern's placeholder is filled with the selected group's name.
            String captionStr = MessageFormat.format(ResManager.loadKDString("添加{0}字段", "InfoCollectConfig_8",
                "hr-hom-formplugin", new Object[] {}), dynamicObject.getString("infogroupname"));
            beforeF7SelectEvent.getFormShowParameter().setCaption(captionStr);

        }
    }

    /**
     * After fields are picked for the selected group, appends one field row per picked id and
     * copies a field's remark when it has one. It seeds each row's required and approval flags
     * from the group's infomustinput and infoapprove through checkOneRowSel. It then rebuilds the
     * tab subentries from the field rows and clears the picker value so the next pick starts
     * empty.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        Object source = afterF7SelectEvent.getSource();
        if (source instanceof MulBasedataEdit) {
            MulBasedataEdit field = (MulBasedataEdit)source;
            if ("infogroupfield".equals(field.getKey())) {
                // The primary keys of the picked rows are cast to Long.
                List<Long> ids =
                    afterF7SelectEvent.getListSelectedRowCollection().stream().map(fieldId -> fieldId.getPrimaryKeyValue())
                        .map(Long.class::cast).collect(Collectors.toList());
                int[] fieldIndex = this.getModel().batchCreateNewEntryRow("infofieldentity", ids.size());
                IntStream.range(0, fieldIndex.length).forEach(fi -> {
                    this.getModel().setValue("field", ids.get(fi), fieldIndex[fi]);
                    Object fieldremark =
                        ((DynamicObject)this.getModel().getValue("field", fieldIndex[fi])).get("fieldremark");
                    // When the field's localized remark is empty, the new row keeps the remark it
                    // was created with.
                    if (!((OrmLocaleValue)fieldremark).isEmpty()) {
                        this.getModel().setValue("fieldremark", fieldremark, fieldIndex[fi]);
                    }

                    // The selected group row is read inside the loop and defaults to row 0.
                    EntryGrid entryGrid = this.getControl("infogroupentity");
                    int[] selectRows = entryGrid.getSelectRows();
                    int currentRow = 0;
                    if (selectRows.length != 0) {
                        currentRow = selectRows[0];
                    }
                    this.getModel().setValue("fieldmustinput", checkOneRowSel("infomustinput", currentRow),
                        fieldIndex[fi]);
                    this.getModel().setValue("fieldapprove", checkOneRowSel("infoapprove", currentRow), fieldIndex[fi]);
                });
                // The new field rows appear on the tabs only after this rebuild.
                this.syncEntityFieldToTab();
                this.getModel().setValue("infogroupfield", null);
            }
        }

    }

    /**
     * When the group-edit dialog returns a data object, writes its localized infogroupname onto
     * the group row stored under infogroupindex and reselects that row. A null return changes
     * nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (Objects.isNull(returnData)) {
            return;
        }
        if ("infogroupedit".equals(actionId)) {
            DynamicObject dynamicObject = (DynamicObject)returnData;
            ILocaleString infogroupname = dynamicObject.getLocaleString("infogroupname");
            String infogroupindex = this.getPageCache().get("infogroupindex");
            this.getModel().setValue("infogroupname", infogroupname, Integer.parseInt(infogroupindex));
            EntryGrid entryGrid = this.getControl("infogroupentity");
            entryGrid.selectRows(Integer.parseInt(infogroupindex));
        }
    }

    /**
     * Reads a boolean column of a group row; when the collection has fewer rows than the given
     * index it answers true.
     */
    private boolean checkOneRowSel(String key, int selRow) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("infogroupentity");
        if (collection.size() < selRow) {
            return true;
        }
        return collection.get(selRow).getBoolean(key);
    }

    /**
     * Acts only when the result value is yes. For fieldremove it deletes the checked rows of the
     * active tab's subentry and recounts; for replaydefault it rebuilds the default groups.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("fieldremove".equals(messageBoxClosedEvent.getCallBackId())
            && "yes".equalsIgnoreCase(messageBoxClosedEvent.getResultValue())) {
            String fieldEntityKey = this.getFieldEntityKey();
            SubEntryGrid subEntryGrid = this.getControl(fieldEntityKey);
            this.getModel().deleteEntryRows(fieldEntityKey, subEntryGrid.getSelectRows());
            // Recounting updates tab titles, tab visibility and the group's name count after the
            // deletion.
            this.reCountNum();
        }
        if ("replaydefault".equals(messageBoxClosedEvent.getCallBackId())
            && "yes".equalsIgnoreCase(messageBoxClosedEvent.getResultValue())) {
            this.replayDefault();
        }
    }

    /**
     * Stamps the current user and time, then writes the whole data entity through the common
     * repository.
     */
    private void saveBar() {
        this.getModel().setValue("modifier", RequestContext.get().getCurrUserId());
        this.getModel().setValue("modifytime", new Date());
        HomCommonRepository.updateDynamicObject("hom_infocollectconfig", this.getModel().getDataEntity());
    }

    /**
     * Opens a read-only preview in a new main tab. Tab edits are first copied back into field
     * rows, then the collect service converts the data entity into an InfoGroupConfigEntity. That
     * entity and the preview form type are passed as custom parameters. With no groups a tip is
     * shown and no form opens.
     */
    private void preView() {
        syncEntityTabToField();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        ICollectService service = ServiceFactory.getService(ICollectService.class);
        InfoGroupConfigEntity infoGroupConfigEntity = service.transferDynToEntity(dataEntity);
        if (CollectionUtils.isEmpty(infoGroupConfigEntity.getInfoGroupEntityList())) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请至少添加一个信息组", "InfoCollectConfig_4", "hr-hom-formplugin", new Object[] {}));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hom_infogroupdynpreview");
        formShowParameter
            .setCaption(ResManager.loadKDString("预览模板", "InfoCollectConfig_5", "hr-hom-formplugin", new Object[] {}));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.getOpenStyle().setTargetKey("hom_infogroupdynpreview");
        formShowParameter.setCustomParam("config", infoGroupConfigEntity);
        formShowParameter.setCustomParam("formtype", CollectDynFormTypeEnum.PRE_VIEW.getFormType());
        this.getView().showForm(formShowParameter);
    }

    /**
     * Resets the template to the configured defaults. It shows the detail panels, deletes all
     * groups and certificate rows, re-adds the identity certificate types, then creates one group
     * row per default config record. Each record names a group in entitykey and its fields in
     * entityvalue as a comma-separated list, so three values yield three field rows and a name
     * shown with (3). Finally it selects the first group, turns on all header required and
     * approval checkboxes and fills the tabs from the field rows.
     */
    private void replayDefault() {
        this.getView().setVisible(true, "flexpanelap7", "flexpanelap3", "tabap", "flexpanelap81");
        this.getModel().deleteEntryData("infogroupentity");
        this.getModel().deleteEntryData("certentity");
        this.getModel().clearNoDataRow();
        this.createCertEntity();

        Label labelAp = this.getControl(LABELAP);
        DynamicObjectCollection infoGroupConfigDefaultList =
            HomConfigRepository.queryConfigEntityByBusinessKey("info_group_config_default");
        EntryGrid entryGrid = this.getControl("infogroupentity");
        // Stores index 0 so the final syncEntityFieldToTab reselects the first group.
        this.getPageCache().put("infogroupindex", "0");

        int count = infoGroupConfigDefaultList.size();

        final int[] rowIndex = this.getModel().batchCreateNewEntryRow("infogroupentity", count);

        IntStream.range(0, count).forEach(index -> {
            DynamicObject infoGroupConfigDefault = infoGroupConfigDefaultList.get(index);
            // Setting the group by its key loads the referenced object, which is read back on the
            // next line for its name and group-required flag.
            this.getModel().setValue("infogroup", infoGroupConfigDefault.getString("entitykey"), rowIndex[index]);
            DynamicObject infoGroup = (DynamicObject)this.getModel().getValue("infogroup", rowIndex[index]);
            this.getModel().setValue("infogroupname", infoGroup.getLocaleString("name"), rowIndex[index]);
            this.getModel().setValue("infogroupmustinput", infoGroup.get("infogroupmustinput"), rowIndex[index]);

            String entityValue = infoGroupConfigDefault.getString("entityvalue");
            String[] infoGroupFieldArr = entityValue.split(",");

            String infoGroupNameShow = infoGroup.getString("name") + "(" + infoGroupFieldArr.length + ")";
            this.getModel().setValue("infogroupnameshow", infoGroupNameShow, rowIndex[index]);// 默认字段长度
            // Selecting the row makes the following field-subentry edits apply to this group.
            entryGrid.selectRows(rowIndex[index]);

            // Removes the first field row of the selected group before the default fields are
            // created.
            this.getModel().deleteEntryRow("infofieldentity", 0); // 重置信息组字段
            int[] fieldIndex = this.getModel().batchCreateNewEntryRow("infofieldentity", infoGroupFieldArr.length);
            IntStream.range(0, fieldIndex.length).forEach(fi -> {
                this.getModel().setValue("field", infoGroupFieldArr[fi], fieldIndex[fi]);
                // A field value that resolved to nothing leaves the remark unset.
                if (!HRObjectUtils.isEmpty(this.getModel().getValue("field", fieldIndex[fi]))) {
                    this.getModel().setValue("fieldremark",
                        ((DynamicObject)this.getModel().getValue("field", fieldIndex[fi])).get("fieldremark"),
                        fieldIndex[fi]);
                }
            });

            // The label ends up showing the last group handled; syncEntityFieldToTab rewrites it
            // afterwards.
            labelAp.setText(infoGroup.getLocaleString("name").getLocaleValue() + "(" + infoGroupFieldArr.length + ")");

        });

        entryGrid.selectRows(0);

        this.getModel().setValue("mustinput", Boolean.TRUE);
        this.getModel().setValue("approve", Boolean.TRUE);
        this.getModel().setValue("infogroupinput", Boolean.TRUE);
        this.getModel().setValue("infogroupapprove", Boolean.TRUE);
        this.getModel().setValue("infofieldinput", Boolean.TRUE);
        this.getModel().setValue("infofieldapprove", Boolean.TRUE);

        // Clears leftover blank rows before the tab subentries are rebuilt from the field rows.
        this.getModel().clearNoDataRow();
        syncEntityFieldToTab();
    }

    /**
     * Applies the header group-required checkbox to everything: the other two header required
     * checkboxes, each group's infomustinput, and every text, image and attachment row of every
     * group.
     */
    private void infoGroupInput() {
        boolean infogroupinput = this.getModel().getDataEntity().getBoolean("infogroupinput");
        this.getModel().setValue("mustinput", infogroupinput);
        this.getModel().setValue("infofieldinput", infogroupinput);
        DynamicObjectCollection dynamicObjectCollection =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("infogroupentity");
        // A mutable holder is used because the lambda cannot reassign a local variable; it counts
        // group rows as forEach walks them.
        AtomicReference<Integer> fatherIndex = new AtomicReference<>(0);
        dynamicObjectCollection.forEach(dynamicObject -> {
            DynamicObjectCollection dynamicObjectCollectionText = dynamicObject.getDynamicObjectCollection("textentity");
            // setValue with both a row index and a parent row index targets the subentry row
            // inside that group rather than inside the selected group.
            IntStream.range(0, dynamicObjectCollectionText.size())
                .forEach(index -> this.getModel().setValue("textinput", infogroupinput, index, fatherIndex.get()));
            DynamicObjectCollection dynamicObjectCollectionImg = dynamicObject.getDynamicObjectCollection("imgentity");
            IntStream.range(0, dynamicObjectCollectionImg.size())
                .forEach(index -> this.getModel().setValue("imginput", infogroupinput, index, fatherIndex.get()));
            DynamicObjectCollection dynamicObjectCollectionAttach =
                dynamicObject.getDynamicObjectCollection("attachentity");
            IntStream.range(0, dynamicObjectCollectionAttach.size())
                .forEach(index -> this.getModel().setValue("attachinput", infogroupinput, index, fatherIndex.get()));
            this.getModel().setValue("infomustinput", infogroupinput, fatherIndex.get());
            fatherIndex.getAndSet(fatherIndex.get() + 1);
        });
    }

    /**
     * Applies the header field-required checkbox to the selected group only, setting its
     * infomustinput and every tab row under it. Unchecking also clears the header group-required
     * and required checkboxes; if every group is required afterwards, both are turned back on.
     * Example: with two required groups, unchecking on group 0 clears infogroupinput, and the
     * final check finds group 0 false so it stays off.
     */
    private void infoFieldInput(int[] selectRows) {
        boolean infoFieldInput = this.getModel().getDataEntity().getBoolean("infofieldinput");
        if (!infoFieldInput) {
            this.getModel().setValue("infogroupinput", infoFieldInput);
            this.getModel().setValue("mustinput", infoFieldInput);
        }
        this.getModel().setValue("infomustinput", infoFieldInput, selectRows[0]);
        DynamicObjectCollection dynamicObjectCollection =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("infogroupentity");
        DynamicObject dynamicObject = dynamicObjectCollection.get(selectRows[0]);
        DynamicObjectCollection dynamicObjectCollectionText = dynamicObject.getDynamicObjectCollection("textentity");
        // The three-argument setValue writes into the subentry of the currently selected group.
        IntStream.range(0, dynamicObjectCollectionText.size())
            .forEach(index -> this.getModel().setValue("textinput", infoFieldInput, index));
        DynamicObjectCollection dynamicObjectCollectionImg = dynamicObject.getDynamicObjectCollection("imgentity");
        IntStream.range(0, dynamicObjectCollectionImg.size())
            .forEach(index -> this.getModel().setValue("imginput", infoFieldInput, index));
        DynamicObjectCollection dynamicObjectCollectionAttach =
            dynamicObject.getDynamicObjectCollection("attachentity");
        IntStream.range(0, dynamicObjectCollectionAttach.size())
            .forEach(index -> this.getModel().setValue("attachinput", infoFieldInput, index));
        if (checkAllInfosGroupSel(dynamicObjectCollection, "infomustinput")) {
            this.getModel().setValue("infogroupinput", Boolean.TRUE);
            this.getModel().setValue("mustinput", Boolean.TRUE);
        }
    }

    /**
     * Approval counterpart of infoGroupInput: pushes the header group-approve value to the other
     * header approval checkboxes, to every group's infoapprove and to the approve flag of every
     * tab row.
     */
    private void infoGroupApprove() {
        boolean infogroupapprove = this.getModel().getDataEntity().getBoolean("infogroupapprove");
        this.getModel().setValue("infofieldapprove", infogroupapprove);
        this.getModel().setValue("approve", infogroupapprove);
        DynamicObjectCollection dynamicObjectCollection =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("infogroupentity");
        AtomicReference<Integer> fatherIndex = new AtomicReference<>(0);
        dynamicObjectCollection.forEach(dynamicObject -> {
            DynamicObjectCollection dynamicObjectCollectionText = dynamicObject.getDynamicObjectCollection("textentity");
            IntStream.range(0, dynamicObjectCollectionText.size())
                .forEach(index -> this.getModel().setValue("textapprove", infogroupapprove, index, fatherIndex.get()));
            DynamicObjectCollection dynamicObjectCollectionImg = dynamicObject.getDynamicObjectCollection("imgentity");
            IntStream.range(0, dynamicObjectCollectionImg.size())
                .forEach(index -> this.getModel().setValue("imgapprove", infogroupapprove, index, fatherIndex.get()));
            DynamicObjectCollection dynamicObjectCollectionAttach =
                dynamicObject.getDynamicObjectCollection("attachentity");
            IntStream.range(0, dynamicObjectCollectionAttach.size()).forEach(
                index -> this.getModel().setValue("attachapprove", infogroupapprove, index, fatherIndex.get()));
            this.getModel().setValue("infoapprove", infogroupapprove, fatherIndex.get());
            fatherIndex.getAndSet(fatherIndex.get() + 1);
        });
    }

    /**
     * Approval counterpart of infoFieldInput for the selected group: unchecking clears the header
     * group-approve and approve checkboxes, and they are turned back on only when every group's
     * infoapprove is true.
     */
    private void infoFieldApprove(int[] selectRows) {
        boolean infoFieldApprove = this.getModel().getDataEntity().getBoolean("infofieldapprove");
        if (!infoFieldApprove) {
            this.getModel().setValue("infogroupapprove", infoFieldApprove);
            this.getModel().setValue("approve", infoFieldApprove);
        }
        this.getModel().setValue("infoapprove", infoFieldApprove, selectRows[0]);
        DynamicObjectCollection dynamicObjectCollection =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("infogroupentity");
        DynamicObject dynamicObject = dynamicObjectCollection.get(selectRows[0]);
        DynamicObjectCollection dynamicObjectCollectionText = dynamicObject.getDynamicObjectCollection("textentity");
        IntStream.range(0, dynamicObjectCollectionText.size())
            .forEach(index -> this.getModel().setValue("textapprove", infoFieldApprove, index));
        DynamicObjectCollection dynamicObjectCollectionImg = dynamicObject.getDynamicObjectCollection("imgentity");
        IntStream.range(0, dynamicObjectCollectionImg.size())
            .forEach(index -> this.getModel().setValue("imgapprove", infoFieldApprove, index));
        DynamicObjectCollection dynamicObjectCollectionAttach =
            dynamicObject.getDynamicObjectCollection("attachentity");
        IntStream.range(0, dynamicObjectCollectionAttach.size())
            .forEach(index -> this.getModel().setValue("attachapprove", infoFieldApprove, index));
        if (checkAllInfosGroupSel(dynamicObjectCollection, "infoapprove")) {
            this.getModel().setValue("infogroupapprove", Boolean.TRUE);
            this.getModel().setValue("approve", Boolean.TRUE);
        }
    }

    /**
     * True when every row has the key set, an empty collection included; stops at the first false.
     */
    private boolean checkAllInfosGroupSel(DynamicObjectCollection collection, String key) {
        for (int i = 0; i < collection.size(); i++) {
            if (!collection.get(i).getBoolean(key)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Rebuilds the three tab subentries of every group from its field rows. Each group is selected
     * in turn so the deletes and row creations apply to it. Each field goes to the tab matching
     * its field type with its required, approval, remark and display name values, plus recheck
     * data for images and attachments and the count for attachments; fields of any other type are
     * left off the tabs. Afterwards the stored group index is reselected (0 when none is stored)
     * and the header group checkboxes are set from mustinput and approve. With no groups it does
     * nothing.
     */
    private void syncEntityFieldToTab() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("infogroupentity");
        EntryGrid entryGrid = this.getControl("infogroupentity");

        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return;
        }

        Label labelap = this.getControl(LABELAP);
        IntStream.range(0, dynamicObjectCollection.size()).forEach(index -> {
            DynamicObject dynamicObject = dynamicObjectCollection.get(index);
            entryGrid.selectRows(index);
            this.getModel().deleteEntryData("textentity");
            this.getModel().deleteEntryData("imgentity");
            this.getModel().deleteEntryData("attachentity");

            DynamicObjectCollection infogroupfield = dynamicObject.getDynamicObjectCollection("infofieldentity");
            infogroupfield.forEach(dy -> {
                if (InfoGroupFieldTypeEnum.TEXT.getFieldType().equals(dy.getString("field.fieldtype"))) {
                    int[] fieldIndex = this.getModel().batchCreateNewEntryRow("textentity", 1);
                    this.getModel().setValue("textfield", dy.getLong("field.id"), fieldIndex[0]);
                    this.getModel().setValue("textinput", dy.getBoolean("fieldmustinput"), fieldIndex[0]);
                    this.getModel().setValue("textapprove", dy.getBoolean("fieldapprove"), fieldIndex[0]);
                    this.getModel().setValue("textremark", dy.getLocaleString("fieldremark"), fieldIndex[0]);
                    this.getModel().setValue("textnameshow", dy.getLocaleString("fieldnameshow"), fieldIndex[0]);
                } else if (InfoGroupFieldTypeEnum.IMAGE.getFieldType().equals(dy.getString("field.fieldtype"))) {
                    int[] fieldIndex = this.getModel().batchCreateNewEntryRow("imgentity", 1);
                    this.getModel().setValue("imgfield", dy.getLong("field.id"), fieldIndex[0]);
                    this.getModel().setValue("imginput", dy.getBoolean("fieldmustinput"), fieldIndex[0]);
                    this.getModel().setValue("imgapprove", dy.getBoolean("fieldapprove"), fieldIndex[0]);
                    this.getModel().setValue("imgremark", dy.getLocaleString("fieldremark"), fieldIndex[0]);
                    this.getModel().setValue("imgrecheck", dy.getString("fieldrecheck"), fieldIndex[0]);
                    this.getModel().setValue("imgnameshow", dy.getLocaleString("fieldnameshow"), fieldIndex[0]);
                    this.getModel().setValue("imgrecheckstand", dy.getLocaleString("fieldrecheckstand"), fieldIndex[0]);
                } else if (InfoGroupFieldTypeEnum.ATTACH.getFieldType().equals(dy.getString("field.fieldtype"))) {
                    int[] fieldIndex = this.getModel().batchCreateNewEntryRow("attachentity", 1);
                    this.getModel().setValue("attachfield", dy.getLong("field.id"), fieldIndex[0]);
                    this.getModel().setValue("attachinput", dy.getBoolean("fieldmustinput"), fieldIndex[0]);
                    this.getModel().setValue("attachapprove", dy.getBoolean("fieldapprove"), fieldIndex[0]);
                    this.getModel().setValue("attachremark", dy.getLocaleString("fieldremark"), fieldIndex[0]);
                    this.getModel().setValue("attachcount", dy.getInt("fieldcount"), fieldIndex[0]);
                    this.getModel().setValue("attachnameshow", dy.getLocaleString("fieldnameshow"), fieldIndex[0]);
                    this.getModel().setValue("attachrecheck", dy.getString("fieldrecheck"), fieldIndex[0]);
                    this.getModel().setValue("attachrecheckstand", dy.getLocaleString("fieldrecheckstand"),
                        fieldIndex[0]);
                }
            });

            // The label and the per-group header checkboxes are overwritten on every pass, so they
            // end up reflecting the last group processed.
            labelap.setText(dynamicObject.getString("infogroupname") + "(" + infogroupfield.size() + ")");
            this.getModel().setValue("infogroupnameshow",
                dynamicObject.getString("infogroupname") + "(" + infogroupfield.size() + ")", index);
            this.getModel().setValue("infofieldinput", dynamicObject.getBoolean("infomustinput"));
            this.getModel().setValue("infofieldapprove", dynamicObject.getBoolean("infoapprove"));
        });

        // An empty cache value is replaced by 0 and stored, so later readers of infogroupindex
        // find a number.
        String infogroupindex = this.getPageCache().get("infogroupindex");
        if (HRStringUtils.isEmpty(infogroupindex)) {
            infogroupindex = "0";
            this.getPageCache().put("infogroupindex", "0");
        }
        entryGrid.selectRows(Integer.parseInt(infogroupindex));
        // These casts unbox the model values, so mustinput and approve must hold booleans here.
        boolean mustinput = (boolean)this.getModel().getValue("mustinput");
        this.getModel().setValue("infogroupinput", mustinput);
        boolean approve = (boolean)this.getModel().getValue("approve");
        this.getModel().setValue("infogroupapprove", approve);
    }

    /**
     * Reverse of syncEntityFieldToTab: for each group, replaces its field rows with rows built
     * from the three tab subentries, text first, then image, then attachment. A field's order
     * inside its tab is kept, but the rows are regrouped by type. The selection in effect on entry
     * is restored and the certificate entry is rebuilt from certmulbd. Call it before reading
     * infofieldentity whenever the tabs may have been edited.
     */
    private void syncEntityTabToField() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("infogroupentity");
        if (dynamicObjectCollection.size() == 0) {
            return;
        }
        EntryGrid entryGrid = this.getControl("infogroupentity");
        // The selection is captured before the loop changes it; its first entry is reselected at
        // the end.
        int[] selectRows = entryGrid.getSelectRows();
        IntStream.range(0, dynamicObjectCollection.size()).forEach(index -> {
            entryGrid.selectRows(index);
            // clearNoDataRow after the delete removes any blank row left behind, so the new rows
            // are the only field rows.
            this.getModel().deleteEntryData("infofieldentity");
            this.getModel().clearNoDataRow();
            DynamicObject dynamicObject = dynamicObjectCollection.get(index);
            DynamicObjectCollection textEntity = dynamicObject.getDynamicObjectCollection("textentity");
            DynamicObjectCollection imgEntity = dynamicObject.getDynamicObjectCollection("imgentity");
            DynamicObjectCollection attachEntity = dynamicObject.getDynamicObjectCollection("attachentity");

            if (!CollectionUtils.isEmpty(textEntity)) {
                int[] textFieldIndex = this.getModel().batchCreateNewEntryRow("infofieldentity", textEntity.size());
                IntStream.range(0, textFieldIndex.length).forEach(fi -> {
                    DynamicObject dy = textEntity.get(fi);
                    this.getModel().setValue("field", dy.getLong("textfield.id"), textFieldIndex[fi]);
                    this.getModel().setValue("fieldmustinput", dy.getBoolean("textinput"), textFieldIndex[fi]);
                    this.getModel().setValue("fieldapprove", dy.getBoolean("textapprove"), textFieldIndex[fi]);
                    this.getModel().setValue("fieldremark", dy.getLocaleString("textremark"), textFieldIndex[fi]);
                    this.getModel().setValue("fieldnameshow", dy.getLocaleString("textnameshow"), textFieldIndex[fi]);
                });
            }

            if (!CollectionUtils.isEmpty(imgEntity)) {
                int[] imgFieldIndex = this.getModel().batchCreateNewEntryRow("infofieldentity", imgEntity.size());
                IntStream.range(0, imgFieldIndex.length).forEach(fi -> {
                    DynamicObject dy = imgEntity.get(fi);
                    this.getModel().setValue("field", dy.getLong("imgfield.id"), imgFieldIndex[fi]);
                    this.getModel().setValue("fieldmustinput", dy.getBoolean("imginput"), imgFieldIndex[fi]);
                    this.getModel().setValue("fieldapprove", dy.getBoolean("imgapprove"), imgFieldIndex[fi]);
                    this.getModel().setValue("fieldremark", dy.getLocaleString("imgremark"), imgFieldIndex[fi]);
                    this.getModel().setValue("fieldrecheck", dy.getString("imgrecheck"), imgFieldIndex[fi]);
                    this.getModel().setValue("fieldnameshow", dy.getLocaleString("imgnameshow"), imgFieldIndex[fi]);
                    this.getModel().setValue("fieldrecheckstand", dy.getLocaleString("imgrecheckstand"),
                        imgFieldIndex[fi]);
                });
            }

            if (!CollectionUtils.isEmpty(attachEntity)) {
                int[] attachFieldIndex = this.getModel().batchCreateNewEntryRow("infofieldentity", attachEntity.size());
                IntStream.range(0, attachFieldIndex.length).forEach(fi -> {
                    DynamicObject dy = attachEntity.get(fi);
                    this.getModel().setValue("field", dy.getLong("attachfield.id"), attachFieldIndex[fi]);
                    this.getModel().setValue("fieldmustinput", dy.getBoolean("attachinput"), attachFieldIndex[fi]);
                    this.getModel().setValue("fieldapprove", dy.getBoolean("attachapprove"), attachFieldIndex[fi]);
                    this.getModel().setValue("fieldremark", dy.getLocaleString("attachremark"), attachFieldIndex[fi]);
                    this.getModel().setValue("fieldcount", dy.getInt("attachcount"), attachFieldIndex[fi]);
                    this.getModel().setValue("fieldnameshow", dy.getLocaleString("attachnameshow"), attachFieldIndex[fi]);
                    this.getModel().setValue("fieldrecheck", dy.getString("attachrecheck"), attachFieldIndex[fi]);
                    ILocaleString attachrecheckstand = dy.getLocaleString("attachrecheckstand");
                    this.getModel().setValue("fieldrecheckstand", attachrecheckstand, attachFieldIndex[fi]);
                });
            }
        });
        entryGrid.selectRows(selectRows[0]);
        this.syncMulBdToEntity();
    }

    /**
     * Returns the subentry key of the active tab, or null for a tab not listed in PAGE_ENTITY_MAP.
     */
    private String getFieldEntityKey() {
        Tab tabAp = this.getControl("tabap");
        String currentTab = tabAp.getCurrentTab();
        return PAGE_ENTITY_MAP.get(currentTab);
    }

    /**
     * Needs at least one checked row on the active tab, otherwise shows a tip. The deletion waits
     * for confirmation and runs in confirmCallBack under fieldremove.
     */
    private void infoGroupFieldRemove() {
        String fieldEntityKey = this.getFieldEntityKey();
        SubEntryGrid subEntryGrid = this.getControl(fieldEntityKey);
        if (subEntryGrid.getSelectRows().length == 0) {
            String remark = ResManager.loadKDString("请先勾选需要删除的字段", "InfoCollectConfig_6", "hr-hom-formplugin",
                new Object[] {});
            this.getView().showTipNotification(remark);
        } else {
            String remark = ResManager.loadKDString("是否删除该字段？", "InfoCollectConfig_7", "hr-hom-formplugin",
                new Object[] {});
            this.getView().showConfirm(remark, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("fieldremove"));
        }
    }

    /**
     * Moves the checked rows of the active tab's subentry to the top, or shows a tip when none is
     * checked.
     */
    private void infoGroupFieldTop() {
        String fieldEntityKey = this.getFieldEntityKey();
        SubEntryGrid subEntryGrid = this.getControl(fieldEntityKey);
        if (subEntryGrid.getSelectRows().length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移动的字段",
                    "InfoCollectConfig_15", "hr-hom-formplugin",
                new Object[] {}));
        } else {
            this.getModel().setEntryRowTop(fieldEntityKey, subEntryGrid.getSelectRows());
        }
    }

    /**
     * Same check as infoGroupFieldTop, moving the checked rows to the bottom.
     */
    private void infoGroupFieldFoot() {
        String fieldEntityKey = this.getFieldEntityKey();
        SubEntryGrid subEntryGrid = this.getControl(fieldEntityKey);
        if (subEntryGrid.getSelectRows().length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移动的字段",
                    "InfoCollectConfig_15", "hr-hom-formplugin",
                new Object[] {}));
        } else {
            this.getModel().setEntryRowBottom(fieldEntityKey, subEntryGrid.getSelectRows());
        }
    }

    /**
     * Same check, moving the checked rows up by one position.
     */
    private void infoGroupFieldUp() {
        String fieldEntityKey = this.getFieldEntityKey();
        SubEntryGrid subEntryGrid = this.getControl(fieldEntityKey);
        if (subEntryGrid.getSelectRows().length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移动的字段",
                "InfoCollectConfig_15", "hr-hom-formplugin",
                new Object[] {}));
        } else {
            this.getModel().moveEntryRowsUp(fieldEntityKey, subEntryGrid.getSelectRows());
        }
    }

    /**
     * Same check, moving the checked rows down by one position.
     */
    private void infoGroupFieldDown() {
        String fieldEntityKey = this.getFieldEntityKey();
        SubEntryGrid subEntryGrid = this.getControl(fieldEntityKey);
        if (subEntryGrid.getSelectRows().length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移动的字段",
                "InfoCollectConfig_15", "hr-hom-formplugin",
                new Object[] {}));
        } else {
            this.getModel().moveEntryRowsDown(fieldEntityKey, subEntryGrid.getSelectRows());
        }
    }

    /**
     * Opens the field picker as if it were clicked, so beforeF7Select and afterF7Select handle the
     * choice.
     */
    private void infoGroupFieldAdd() {
        BasedataEdit edit = (BasedataEdit)this.getView().getControl("infogroupfield");
        edit.click();
    }

    /**
     * Opens the modal group-edit form for the first selected group and passes its current name.
     * The row index is stored first because closedCallBack applies the returned name to the row
     * under infogroupindex.
     */
    private void infoGroupEditOp() {
        EntryGrid infogroupentity = this.getControl("infogroupentity");
        int[] selectRows = infogroupentity.getSelectRows();

        this.getPageCache().put("infogroupindex", String.valueOf(selectRows[0]));

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "infogroupedit"));
        String captionStr = ResManager.loadKDString("编辑", "InfoCollectConfig_9", "hr-hom-formplugin", new Object[] {});
        formShowParameter.setCaption(captionStr);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.getOpenStyle().setTargetKey("hom_infogroupedit");
        formShowParameter.setFormId("hom_infogroupedit");

        Map<String, Object> reqParams = new HashMap<>();

        DynamicObjectCollection dynamicObjectCollection =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("infogroupentity");
        DynamicObject dynamicObject = dynamicObjectCollection.get(selectRows[0]);
        reqParams.put("origininfogroupname", dynamicObject.getString("infogroupname"));

        formShowParameter.setCustomParams(reqParams);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the group picker; the chosen groups arrive through propertyChanged on infogroupbd.
     */
    private void infoGroupAddOp() {
        BasedataEdit edit = (BasedataEdit)this.getView().getControl("infogroupbd");
        edit.click();
    }

    /**
     * Refills the selected group's three tab subentries with field ids only, sorted by each field
     * object's type; required, approval and remark values are not set here. Objects of any other
     * type are skipped.
     */
    private void refreshEntity(DynamicObjectCollection infogroupfield) {
        this.getModel().deleteEntryData("textentity");
        this.getModel().deleteEntryData("imgentity");
        this.getModel().deleteEntryData("attachentity");

        infogroupfield.forEach(dynamicObject -> {
            if (InfoGroupFieldTypeEnum.TEXT.getFieldType().equals(dynamicObject.getString("fieldtype"))) {
                int[] fieldIndex = this.getModel().batchCreateNewEntryRow("textentity", 1);
                this.getModel().setValue("textfield", dynamicObject.getLong("id"), fieldIndex[0]);
            } else if (InfoGroupFieldTypeEnum.IMAGE.getFieldType().equals(dynamicObject.getString("fieldtype"))) {
                int[] fieldIndex = this.getModel().batchCreateNewEntryRow("imgentity", 1);
                this.getModel().setValue("imgfield", dynamicObject.getLong("id"), fieldIndex[0]);
            } else if (InfoGroupFieldTypeEnum.ATTACH.getFieldType().equals(dynamicObject.getString("fieldtype"))) {
                int[] fieldIndex = this.getModel().batchCreateNewEntryRow("attachentity", 1);
                this.getModel().setValue("attachfield", dynamicObject.getLong("id"), fieldIndex[0]);
            }
        });
    }

    /**
     * Before the bar_save click, cancels with an error when another template already uses this
     * number or name, or when the create-org is empty or fails the organisation check. Only when
     * both checks pass are the tab edits copied back into field rows ahead of saving.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        super.beforeItemClick(evt);

        if ("bar_save".equals(evt.getItemKey())) {
            DynamicObject dyo = this.getModel().getDataEntity();
            // A true result means a clash was found.
            boolean codeAndNameValid = this.checkCodeAndNameValid(dyo);
            // 编码或名称重复时阻止保存
            if (codeAndNameValid) {
                String errMsg = ResManager.loadKDString("编码或者名称已存在", "InfoCollectConfig_10", "hr-hom-formplugin",
                    new Object[] {});
                this.getView().showErrorNotification(errMsg);
                evt.setCancel(true);
            } else if (this.checkOrgId(dyo)) {
                String errMsg = ResManager.loadKDString("创建组织不存在或已失效", "InfoCollectConfig_11",
                    "hr-hom-formplugin", new Object[] {});
                this.getView().showErrorNotification(errMsg);
                evt.setCancel(true);
            } else {
                this.syncEntityTabToField();
            }
        }
    }

    /**
     * Returns true when another record exists with this number or this name; the id filter leaves
     * out the record being edited.
     */
    private boolean checkCodeAndNameValid(DynamicObject dyo) {
        QFilter nameOrCodeFilter = new QFilter(NUMBER, "=", dyo.getString(NUMBER))
            .or(NAME, "=", dyo.getString(NAME)).and("id", "!=", dyo.getLong("id"));
        DynamicObject[] query = HELPER.query(new QFilter[] {nameOrCodeFilter});
        if (query != null && query.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the create-org is empty or no organisation with its number matches enable
     * 1, status C and fishr 1; returns false when at least one matches.
     */
    private boolean checkOrgId(DynamicObject dyo) {
        if (HRObjectUtils.isEmpty(dyo.getDynamicObject(CREATEORG))) {
            return true;
        }
        String number = dyo.getDynamicObject(CREATEORG).getString(NUMBER);
        QFilter orgFilter = new QFilter(NUMBER, "=", number).and("enable", "=", "1").and("status", "=", "C")
            .and("fishr", "=", "1");
        DynamicObject[] query = ORGHELPER.query(new QFilter[] {orgFilter});
        if (query != null && query.length > 0) {
            return false;
        }
        return true;
    }

    /**
     * Dispatches model changes to the handler for the changed property. The current request's
     * trace id is stored in the page cache, and a change arriving with the same trace id returns
     * at once. The setValue calls made by the handlers raise further change events in the same
     * request, and those are not handled again. The selected group rows are read before dispatch
     * and passed to the handlers; properties not in the map do nothing.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String changeStatus = this.getPageCache().get("changeStatus");
        if (RequestContext.get().getTraceId().equals(changeStatus)) {
            return;
        }
        this.getPageCache().put("changeStatus", RequestContext.get().getTraceId());
        EntryGrid control = this.getControl("infogroupentity");
        int[] selectRows = control.getSelectRows();
        IDataEntityProperty property = e.getProperty();

        Map<String, Runnable> map = new HashMap<>();
        map.put("infogroupinput", this::infoGroupInput);
        map.put("infogroupapprove", this::infoGroupApprove);
        map.put("infofieldinput", () -> infoFieldInput(selectRows));
        map.put("infofieldapprove", () -> infoFieldApprove(selectRows));
        map.put("infogroupbd", () -> addInfoGroupDb(e));

        map.put("textinput", () -> mustInputChange(e, selectRows));
        map.put("imginput", () -> mustInputChange(e, selectRows));
        map.put("attachinput", () -> mustInputChange(e, selectRows));

        map.put("textapprove", () -> approveChange(e, selectRows));
        map.put("imgapprove", () -> approveChange(e, selectRows));
        map.put("attachapprove", () -> approveChange(e, selectRows));

        map.put("allgroupmustinput", () -> allMustInputGroupChange(e, selectRows));
        map.put("groupmustinput", () -> mustInputGroupChange(e, selectRows));

        map.getOrDefault(property.getName(), () -> {
        }).run();
    }

    /**
     * Applies the group-required checkbox to the selected group by setting infogroupmustinput
     * directly on the row object, which raises no change event. Checking it sets the two
     * all-groups checkboxes when no group is left unchecked; unchecking clears both. Example: with
     * three groups and only one unchecked, checking that one makes all three true and turns both
     * all-groups boxes on.
     */
    private void mustInputGroupChange(PropertyChangedArgs e, int[] selectRows) {
        ChangeData[] changeSet = e.getChangeSet();
        Boolean newValue = (Boolean)changeSet[0].getNewValue();
        DynamicObjectCollection dynamicObjectCollection =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("infogroupentity");
        DynamicObject dynamicObject = dynamicObjectCollection.get(selectRows[0]);
        dynamicObject.set("infogroupmustinput", newValue);

        if (newValue) {
            boolean existNotInput =
                dynamicObjectCollection.stream().anyMatch(dy -> !dy.getBoolean("infogroupmustinput"));
            if (!existNotInput) {
                this.getModel().setValue("allgroupmustinput", Boolean.TRUE);
                this.getModel().setValue("cfgallgroupmustinput", Boolean.TRUE);
            }
        } else {
            this.getModel().setValue("allgroupmustinput", Boolean.FALSE);
            this.getModel().setValue("cfgallgroupmustinput", Boolean.FALSE);
        }
    }

    /**
     * Sets infogroupmustinput on every group row to the new value and mirrors it into the
     * group-required checkbox shown for the selected group.
     */
    private void allMustInputGroupChange(PropertyChangedArgs e, int[] selectRows) {
        ChangeData[] changeSet = e.getChangeSet();
        Boolean newValue = (Boolean)changeSet[0].getNewValue();
        DynamicObjectCollection dynamicObjectCollection =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("infogroupentity");
        dynamicObjectCollection.forEach(dy -> dy.set("infogroupmustinput", newValue));
        this.getModel().setValue("groupmustinput", newValue);
    }

    /**
     * After one field's required flag changes in the selected group, recomputes whether all its
     * text, image and attachment rows are required. The result goes to the three header required
     * checkboxes and the group's infomustinput, so a single unchecked field makes all of them
     * false.
     */
    private void mustInputChange(PropertyChangedArgs e, int[] selectRows) {
        DynamicObject dyo = getOneRowFieldCollection(selectRows[0]);
        if (dyo != null) {

            DynamicObjectCollection textColl = dyo.getDynamicObjectCollection("textentity");
            DynamicObjectCollection imgColl = dyo.getDynamicObjectCollection("imgentity");
            DynamicObjectCollection attachColl = dyo.getDynamicObjectCollection("attachentity");

            Boolean input =
                this.checkOneRowFieldSel(textColl, imgColl, attachColl, "textinput", "imginput", "attachinput");
            this.getModel().setValue("infofieldinput", input);
            this.getModel().setValue("infogroupinput", input);
            this.getModel().setValue("mustinput", input);
            this.getModel().setValue("infomustinput", input, selectRows[0]);
        }

    }

    /**
     * Returns the group row at the given index.
     */
    private DynamicObject getOneRowFieldCollection(int selectRow) {
        DynamicObjectCollection dynamicObjectCollection =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("infogroupentity");
        return dynamicObjectCollection.get(selectRow);

    }

    /**
     * Returns false at the first row whose flag is off, checking text, then image, then attachment
     * rows; returns true when all are on, and also when all three collections are empty.
     */
    private Boolean checkOneRowFieldSel(DynamicObjectCollection textColl, DynamicObjectCollection imgColl,
        DynamicObjectCollection attachColl, String textType, String imgType, String attachType) {
        for (DynamicObject dyo : textColl) {
            if (!dyo.getBoolean(textType)) {
                return Boolean.FALSE;
            }
        }
        for (DynamicObject dyo : imgColl) {
            if (!dyo.getBoolean(imgType)) {
                return Boolean.FALSE;
            }
        }
        for (DynamicObject dyo : attachColl) {
            if (!dyo.getBoolean(attachType)) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Approval counterpart of mustInputChange: uses the approve flags of the tab rows and writes
     * to the header approval checkboxes and the group's infoapprove.
     */
    private void approveChange(PropertyChangedArgs e, int[] selectRows) {
        DynamicObject dyo = getOneRowFieldCollection(selectRows[0]);
        if (dyo != null) {

            DynamicObjectCollection textColl = dyo.getDynamicObjectCollection("textentity");
            DynamicObjectCollection imgColl = dyo.getDynamicObjectCollection("imgentity");
            DynamicObjectCollection attachColl = dyo.getDynamicObjectCollection("attachentity");

            Boolean approve =
                this.checkOneRowFieldSel(textColl, imgColl, attachColl, "textapprove", "imgapprove", "attachapprove");
            this.getModel().setValue("infofieldapprove", approve);
            this.getModel().setValue("infogroupapprove", approve);
            this.getModel().setValue("approve", approve);
            this.getModel().setValue("infoapprove", approve, selectRows[0]);
        }
    }

    /**
     * Handles groups chosen in the group picker. For each one it creates a group row with id,
     * name, group-required flag and a name showing its field count, selects that row, creates a
     * field row per field of the group and fills the type tabs. Example: picking two groups with 4
     * and 2 fields adds two rows shown with (4) and (2). Then the earlier selection is restored,
     * the picker collection is emptied and the detail panels are shown.
     */
    private void addInfoGroupDb(PropertyChangedArgs e) {
        Label labelap = this.getControl(LABELAP);
        DynamicObjectCollection infogroupbd = this.getModel().getDataEntity().getDynamicObjectCollection("infogroupbd");
        DynamicObjectCollection newValue = (DynamicObjectCollection)e.getChangeSet()[0].getNewValue();
        int count = newValue.size();

        EntryGrid entryGrid = this.getControl("infogroupentity");
        // The selection is captured before new rows are created so it can be restored afterwards.
        int[] selectRows = entryGrid.getSelectRows();
        final int[] rowIndex = this.getModel().batchCreateNewEntryRow("infogroupentity", count);

        IntStream.range(0, count).forEach(index -> {

            // The picked group object is read from each multi-select entry.
            DynamicObject dynamicObject = newValue.get(index).getDynamicObject(1);
            this.getModel().setValue("infogroup", dynamicObject.getLong("id"), rowIndex[index]);
            this.getModel().setValue("infogroupname", dynamicObject.getLocaleString(NAME), rowIndex[index]);
            this.getModel().setValue("infogroupmustinput", dynamicObject.get("infogroupmustinput"), rowIndex[index]);
            DynamicObjectCollection infogroupfield = dynamicObject.getDynamicObjectCollection("infogroupfield");
            String infoGroupNameShow = dynamicObject.getString(NAME) + "(" + infogroupfield.size() + ")";
            this.getModel().setValue("infogroupnameshow", infoGroupNameShow, rowIndex[index]);

            entryGrid.selectRows(rowIndex[index]);

            // Removes the first field row of the just-selected group before its fields are
            // created.
            this.getModel().deleteEntryRow("infofieldentity", 0);

            int[] fieldIndex = this.getModel().batchCreateNewEntryRow("infofieldentity", infogroupfield.size());
            IntStream.range(0, fieldIndex.length).forEach(
                fi -> this.getModel().setValue("field", infogroupfield.get(fi).getLong("id"), fieldIndex[fi]));
            // Tab rows get field ids only, not required or approval flags.
            this.refreshEntity(infogroupfield);

            labelap.setText(dynamicObject.getLocaleString(NAME).getLocaleValue() + "(" + infogroupfield.size() + ")");
        });

        if (selectRows.length > 0) {
            entryGrid.selectRows(selectRows[0]);
        }
        // Emptying the picker's collection lets the next pick start from nothing.
        infogroupbd.clear();
        this.getView().setVisible(true, "flexpanelap7", "flexpanelap3", "tabap", "flexpanelap81");
    }
}
