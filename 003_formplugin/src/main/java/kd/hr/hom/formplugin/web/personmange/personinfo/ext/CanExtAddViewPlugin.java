/*
 * Shows a candidate's history rows for one custom object as a list of cards, and opens a form to
 * add a new row. On bind it reads the candidate id and object key from the form's custom
 * parameters and fetches the rows through the HCF app service. With no rows it shows the empty
 * page. With rows, and when "ismul" is true and "showtype" is "card", it sorts the rows by
 * creation time and embeds one view-mode sub-form per row into generated panels. Each sub-form
 * gets a field-to-text map built from the comma-separated "showcols" list. After a successful add
 * operation, the "editinfo" form opens modally.
 */
package kd.hr.hom.formplugin.web.personmange.personinfo.ext;

import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.impl.page.PanelApAdatper;
import kd.hr.hom.business.application.page.StyleAdapter;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.formplugin.web.base.HcfDataBaseExtViewPlugin;

/**
 * 自定义历史信息卡片列表
 */
public class CanExtAddViewPlugin extends HcfDataBaseExtViewPlugin {

    private static final Log logger = LogFactory.getLog(CanExtAddViewPlugin.class);
    /**
     * Key of the container that holds every card; loadOnbrdNullPage hides it when there is nothing
     * to show.
     */
    private static final String SHOW_CARD_INFOPANEL = "showcardinfopanel";

    /**
     * Per-card panel keys are this prefix plus the zero-based row index, e.g. row 0 gets
     * "hcfextpanel0", which is also the target container of that row's sub-form.
     */
    private static final String KEY_PANEL_PREFIX = "hcfextpanel";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Long onbrdId = HRJSONUtils
            .getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("onbrdid"));
        // 入职状态控制入口状态
        IOnbrdBillDomainService.getInstance().generateViewForEnrollStatus(onbrdId, getView(),
            new String[] {"btn_add"});
        // Cards are rebuilt on every bind, after the enrollment-status handling of the add button.
        loadCanExtInfo();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The add form opens only for a non-empty, successful operation result, so a cancelled or
        // failed btn_add does nothing.
        if (HRObjectUtils.isEmpty(args.getOperationResult()) || !args.getOperationResult().isSuccess()) {
            return;
        }
        FormOperate operate = (FormOperate)args.getSource();
        if ("btn_add".equals(operate.getOperateKey())) {
            addCanExtCardInfo();
        }
    }

    private void addCanExtCardInfo() {
        Map<String, Object> customParams =  this.getView().getFormShowParameter().getCustomParams();
        Long candidateId = HRJSONUtils.getLongValOfCustomParam(customParams.get("candidateid"));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback's action id is the same string as the form id, so a callback handler
        // can tell which edit form closed.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, (String) customParams.get("editinfo")));
        formShowParameter.setFormId((String) customParams.get("editinfo"));
        // Only the candidate id is parsed to a Long; onbrdid, obj and showcols are forwarded
        // exactly as received.
        formShowParameter.setCustomParam("candidateid", candidateId);
        formShowParameter.setCustomParam("onbrdid", customParams.get("onbrdid"));
        formShowParameter.setCustomParam("obj", customParams.get("obj"));
        formShowParameter.setCustomParam("showcols", customParams.get("showcols"));
        String caption = (String)customParams.get("objname");
        formShowParameter.setCaption(caption);
        this.getView().showForm(formShowParameter);
    }

    private void loadCanExtInfo() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Long candidateId = HRJSONUtils.getLongValOfCustomParam(customParams.get("candidateid"));
        DynamicObjectCollection hcfcanInfoDyc = IHomToHcfAppService.getInstance().getHisMultiRowEntity(candidateId,
            (String) customParams.get("obj"));
        // The early return leaves the card panel untouched; loadOnbrdNullPage hides it instead.
        if (CollectionUtils.isEmpty(hcfcanInfoDyc)) {
            // 没有数据 展示空页面
            loadOnbrdNullPage();
            return;
        }

        Boolean ismul = (Boolean)customParams.get("ismul");
        String showtype = (String)customParams.get("showtype");
        // When either condition fails, neither the empty page nor the card panel is toggled here.
        if (ismul && "card".equals(showtype)) {
            getView().setVisible(Boolean.FALSE, new String[]{"onbrdnullpage"});
            getView().setVisible(Boolean.TRUE, new String[]{"showcardinfopanel"});
            showHcfCanCardView(hcfcanInfoDyc, candidateId, customParams);
        }
    }

    private void showHcfCanCardView(DynamicObjectCollection caninfoCollecttion, Long candidateId, Map<String, Object> customParams) {
        String showinfoPageNumber = (String)customParams.get("showinfo");
        String obj = (String)customParams.get("obj");
        //根据创建时间排序
        List<DynamicObject> canInfos = caninfoCollecttion.stream()
            .sorted(Comparator.comparing(dyo -> dyo.getDate("createtime"), Comparator.naturalOrder()))
            .collect(Collectors.toList());
        // The container is rebuilt with its fixed key on each call and filled below; it is pushed
        // to the client only once, after the loop.
        FlexPanelAp showCardinfoPanel = generateCanExtPanel(SHOW_CARD_INFOPANEL);
        for (int i = 0; i < canInfos.size(); i++) {
            DynamicObject canInfo = canInfos.get(i);
            // Each card gets a fixed 330px by 120px panel that neither grows nor shrinks, so cards
            // keep their size in the flex row.
            StyleAdapter canFamilyPanelStyleAdapter = new PanelApAdatper(KEY_PANEL_PREFIX + i) {
                @Override
                public void setStyle() {
                    panelAp.setWidth(new LocaleString("330px"));
                    panelAp.setHeight(new LocaleString("120px"));
                    panelAp.setGrow(0);
                    panelAp.setShrink(0);
                }
            };
            Long onbrdId = HRJSONUtils
                .getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("onbrdid"));
            FormShowParameter formShowParameter = new FormShowParameter();
            // InContainer plus a target key equal to the panel's key renders this sub-form inside
            // the panel created for the same index.
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey(KEY_PANEL_PREFIX + i);
            formShowParameter.setStatus(OperationStatus.VIEW);
            formShowParameter.setFormId(showinfoPageNumber);
            // setCustomParams must come before the single setCustomParam calls, so that the values
            // added afterwards are kept alongside the row's column map.
            formShowParameter.setCustomParams(getCanParams(canInfo));
            // The index is one-based text: i = 0 gives "1", and the card plugin appends it to the
            // card title.
            formShowParameter.setCustomParam("index", (i + 1) + "");
            formShowParameter.setCustomParam("obj", obj);
            formShowParameter.setCustomParam("candidateid", candidateId);
            formShowParameter.setCustomParam("onbrdid", onbrdId);
            formShowParameter.setCustomParam("id", canInfo.get("id"));
            this.getView().showForm(formShowParameter);
            // Panels are added in the sorted order, so the screen order matches the index numbers.
            showCardinfoPanel.getItems().add(canFamilyPanelStyleAdapter.getPanelAp());
        }
        // One metadata update sends the filled container to the view after all cards exist.
        this.getView().updateControlMetadata(showCardinfoPanel.getKey(), showCardinfoPanel.createControl());
    }

    /**
     * Builds one sub-form's parameters. columnName maps each showcols field to its display name,
     * and columnMap maps it to the row's value already rendered as text according to the property
     * type.
     */
    private Map<String, Object> getCanParams(DynamicObject canInfo) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String showcols = (String)formShowParameter.getCustomParam("showcols");
        // The comma-separated field order is kept in the showcols string passed on, because the
        // HashMaps below carry no order.
        String[] fieldArray = showcols.split(",");
        Map<String, Object> customParams = new HashMap<>(8);
        Map<String, String> columnMap = new HashMap<>();
        Map<String, String> columnName = new HashMap<>();
        DataEntityPropertyCollection properties = canInfo.getDynamicObjectType().getProperties();

        for (String field : fieldArray) {
            LocaleString displayName = ((IDataEntityProperty)properties.get(field)).getDisplayName();
            // A field without a display name gets no entry in columnName.
            if (displayName != null) {
                columnName.put(field, displayName.getLocaleValue());
            }
            IDataEntityProperty property = (IDataEntityProperty)properties.get(field);
            // For a basedata field the shown text is the referenced record's "name". When that
            // reference is empty, the field is logged and left out of columnMap.
            if (property instanceof BasedataProp) {
                // 基础资料
                DynamicObject basedata = canInfo.getDynamicObject(field);
                if (basedata != null) {
                    IDataEntityProperty basedataNameProperty =
                        (IDataEntityProperty)basedata.getDynamicObjectType().getProperties().get("name");
                    // A multilingual name is read in the current locale; any other name property
                    // is read as a plain string.
                    if (basedataNameProperty instanceof MuliLangTextProp) {
                        columnMap.put(field, canInfo.getDynamicObject(field).getLocaleString("name").getLocaleValue());
                    } else {
                        columnMap.put(field, canInfo.getDynamicObject(field).getString("name"));
                    }
                } else {
                    logger.error("field = {} basedata not exist, candidateid={}", field,
                        formShowParameter.getCustomParam("candidateid"));
                }
            } else if (property instanceof MuliLangTextProp) {
                // 多语言文本
                columnMap.put(field, canInfo.getString(field));
            } else if (property instanceof TextProp) {
                columnMap.put(field, canInfo.getString(field));
            } else if (property instanceof DateProp || property instanceof CreateDateProp
                || property instanceof ModifyDateProp) {
                // Date, create-date and modify-date fields are all formatted with the
                // year-month-day pattern.
                Date date = canInfo.getDate(field);
                columnMap.put(field, DateUtils.dateToString(date, DatePattern.YYYY_MM_DD));
            } else if (property instanceof BooleanProp) {
                // Booleans are shown as the fixed texts "是" and "否".
                columnMap.put(field, canInfo.getBoolean(field) ? "是" : "否");
            } else if (property instanceof DecimalProp) {
                // Property types not matched by any branch get no columnMap entry, so their card
                // row shows the label with no value.
                columnMap.put(field, canInfo.getString(field));
            }
        }

        // objname and editinfo are copied through because the card uses them for its title and for
        // the edit form it opens.
        customParams.put("showcols", showcols);
        customParams.put("columnMap", columnMap);
        customParams.put("columnName", columnName);
        customParams.put("objname", formShowParameter.getCustomParam("objname"));
        customParams.put("editinfo", formShowParameter.getCustomParam("editinfo"));
        formShowParameter.setCustomParam("obj.name", formShowParameter.getCustomParam("obj.name"));
        return customParams;
    }

    /**
     * The container panel neither grows nor pulls extra width, can shrink, and stretches along the
     * cross axis.
     */
    private FlexPanelAp generateCanExtPanel(String panelKey) {
        StyleAdapter mainPanelApt = new PanelApAdatper(panelKey) {
            @Override
            public void setStyle() {
                panelAp.setGrow(0);
                panelAp.setShrink(1);
                panelAp.setAlignSelf("stretch");
            }
        };
        return mainPanelApt.getPanelAp();
    }

    @Override
    protected void loadOnbrdNullPage() {
        // Runs the base empty-page handling, then also hides the card container so no stale cards
        // stay visible.
        super.loadOnbrdNullPage();
        getView().setVisible(Boolean.FALSE, new String[] {SHOW_CARD_INFOPANEL});
    }
}
