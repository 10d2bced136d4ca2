/*
 * Drives the edit form for onboarding guide entries: it keeps a live preview of a push summary
 * block and a body content block in step with the fields the user edits. Field changes, uploads
 * and client events all end in small refresh routines that set preview labels, background image
 * URLs, the rich text body and the visibility of the two blocks. The page cache key "type" records
 * which block is currently shown ("1" summary, "2" content), and the preview QR form reads it
 * later. A per-page cache marker lets the preview action save the record without the save handler
 * closing the form.
 */
package kd.hr.hom.formplugin.web.config;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.utils.KDEncodeUtil;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 迎新指引 新增、编辑功能
 */
public class OnbrdGuideConfigEdit extends HRDataBaseEdit implements UploadListener {

    /**
     * 内容背景图
     */
    private static final String BAKIMAGERAD = "bakimagerad";
    /**
     * 定义指引内容多行文本字段
     */
    private static final String GUIDECONTENT = "guidecontent_tag";
    /**
     * 自定义空白工具页面容器
     */
    private static final String CUSPICTUREAP = "cuspictureap";
    /**
     * 上传图片标签
     */
    private static final String CUSPICTURE = "cuspicture";
    /**
     * 自定义图片
     */
    private static final String CUSTOMPICTURE = "custompicture";
    /**
     * 附件面板AP
     */
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";
    /**
     * 默认背景图片
     */
    private static final String BG_IMAGE1 = "/images/mobile/banner/hr_defaultbg1_1080_421.png";
    /**
     * The content background choices are the bundled images below; the radio field value "5" means
     * the user's uploaded picture instead.
     */
    private static final String BG_IMAGE2 = "/images/mobile/banner/hr_defaultbg2_1080_421.png";
    private static final String BG_IMAGE3 = "/images/mobile/banner/hr_defaultbg3_1080_421.png";
    private static final String BG_IMAGE4 = "/images/mobile/banner/hr_defaultbg4_1080_421.png";

    /**
     * Smaller bundled images used for the summary background, chosen through BG_ABSTRACT_IMAGE_MAP
     * with the same "1" to "4" keys.
     */
    private static final String BG_ABSTRACT_IMAGE1 = "/images/mobile/banner/peitu1_108_68.png";
    private static final String BG_ABSTRACT_IMAGE2 = "/images/mobile/banner/peitu2_108_68.png";
    private static final String BG_ABSTRACT_IMAGE3 = "/images/mobile/banner/peitu3_108_68.png";
    private static final String BG_ABSTRACT_IMAGE4 = "/images/mobile/banner/peitu4_108_68.png";
    /**
     * KEY5 is the radio value that selects the uploaded custom picture rather than a bundled one.
     */
    private static final String KEY4 = "4";
    private static final String KEY5 = "5";
    /**
     * 推送摘要背景图
     */
    private static final String BAKIMAGEABSTRACT = "bakimageabstract";
    /**
     * 背景图预览
     */
    private static final String SELECTCUSTOMPICTURE = "selectcustompicture";
    /**
     * 摘要标题
     */
    private static final String ABSTRACTTITLE = "abstracttitle";
    /**
     * 作者
     */
    private static final String AUTHOR = "author";
    /**
     * 是否展示修改时间
     */
    private static final String ISSHOWMODIFYTIME = "isshowmodifytime";
    /**
     * 自定义html页面容器
     */
    private static final String HTMLAP = "htmlap";
    /**
     *上传图片
     */
    private static final String ABSTRACTPICTURE = "abstractpicture";
    /**
     * 上传图片容器
     */
    private static final String ABSTRACTPICTUREAP = "abstractpictureap";
    /**
     * 背景图预览
     */
    private static final String SELECTABSTRACTPICTURE = "selectabstractpicture";
    /**
     * 内容文本编辑框
     */
    private static final String RICHTEXTEDITORAP = "richtexteditorap";
    /**
     * 附件面板
     */
    private static final String ATTACHMENTPANEL = "attachmentpanel";
    /**
     * 上传图片标签
     */
    private static final String ABSTRACTPICTURELABEL = "abstractpicturelabel";
    /**
     * 标题-容器
     */
    private static final String MAILTITLEAP = "mailtitleap";
    /**
     * 作者-容器
     */
    private static final String AUTHORAP = "authorap";
    /**
     * 修改时间-容器
     */
    private static final String MODIFYTIMEAP = "modifytimeap";
    /**
     * Key of the label in the summary preview that shows a date when the show-modify-time flag is
     * on.
     */
    private static final String TIME = "time";
    /**
     * 摘要容器
     */
    private static final String ABSTRACTFLEX = "abstractflex";
    /**
     * 正文内容容器
     */
    private static final String CONTENTFLEX = "contentflex";

    /**
     *流式布局-摘要容器
     */
    private static final String ABSTRACTFLEXPANEL = "abstractflexpanel";
    /**
     * 流式布局-正文内容容器
     */
    private static final String CONTENTFLEXPANEL = "contentflexpanel";
    /**
     * 摘要标题字段容器
     */
    private static final String ABSTRACTTITLEAP = "abstracttitleap";
    /**
     * 简称
     */
    private static final String SIMPLENAME = "simplename";

    /**
     *简称字段容器
     */
    private static final String SIMPLENAMEAP = "simplenameap";


    /**
     * Maps the content background radio values "1" to "4" to bundled image paths;
     * setContentBakImage consults it for every value other than KEY5.
     */
    Map<String, String> BG_IMAGE_MAP = new ImmutableMap.Builder<String, String>()
            .put("1", BG_IMAGE1)
            .put("2", BG_IMAGE2)
            .put("3", BG_IMAGE3)
            .put("4", BG_IMAGE4)
            .build();

    /**
     * Same lookup for the summary background radio field, used by setAbstractBakImage.
     */
    Map<String, String> BG_ABSTRACT_IMAGE_MAP = new ImmutableMap.Builder<String, String>()
            .put("1", BG_ABSTRACT_IMAGE1)
            .put("2", BG_ABSTRACT_IMAGE2)
            .put("3", BG_ABSTRACT_IMAGE3)
            .put("4", BG_ABSTRACT_IMAGE4)
            .build();

    /**
     * Wires every event source this plugin handles: clicks on the two flex panels and the upload
     * label, focus on the rich text editor, and uploads from both picture labels and the
     * attachment panel.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 页面事件监听
        addClickListeners(CUSPICTURE,ABSTRACTFLEXPANEL,CONTENTFLEXPANEL);

        // 富文本编辑器监听事件
        RichTextEditor richTextEditorAp = (RichTextEditor)this.getView().getControl(RICHTEXTEDITORAP);
        // Editor focus is routed into click, so focusing the body text switches the preview to the
        // content block just like clicking its panel.
        richTextEditorAp.addInputFocusListener(this::click); // 注册监听器，监听文本编辑器聚焦事件

        // 摘要上传图片监听事件
        Label abstractPictureLabel = (Label)this.getView().getControl(ABSTRACTPICTURELABEL);
        // Uploads on this label arrive in upload(), which stores the first URL into the summary
        // picture field.
        abstractPictureLabel.addUploadListener(this); // 注册监听器，监听图片上传事件

        //内容上传图片监听事件
        Label labelAp = (Label)this.getView().getControl(CUSPICTURE);
        labelAp.addUploadListener(this);

        // 附件面板监听事件
        AttachmentPanel panel = this.getView().getControl(ATTACHMENTPANELAP);
        // Attachment panel uploads and removals reach afterUpload and afterRemove, which rebuild
        // the attachment preview layout.
        panel.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Two kinds of source are expected here: the flex panels registered as click listeners and
        // the rich text editor whose focus events are forwarded.
        Object source = evt.getSource();
        // 流式布局容器点击
        if (source instanceof Container) {
            Container edit = (Container) evt.getSource();
            String key = edit.getKey();
            switch (key) {
                case ABSTRACTFLEXPANEL:
                    // Clicking the summary panel shows only the summary block and records "1" so a
                    // later preview opens on the summary.
                    setVisibleAndSetCache(Boolean.TRUE, Boolean.FALSE, "1");
                    break;
                case CONTENTFLEXPANEL:
                    // Clicking the content panel shows only the content block and records "2".
                    setVisibleAndSetCache(Boolean.FALSE,Boolean.TRUE, "2");
                    break;
                default:
                    break;
            }
        }  else if (source instanceof RichTextEditor) {
            RichTextEditor edit = (RichTextEditor) evt.getSource();
            String key = edit.getKey();
            switch (key) {
                case RICHTEXTEDITORAP:
                    // Editor focus has the same effect as a click on the content panel.
                    setVisibleAndSetCache(Boolean.FALSE,Boolean.TRUE, "2");
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * 设置摘要和内容块的可见性和缓存
     * @param abstractFlexFlag 设置摘要块的可见性
     * @param contentFlexFlag 设置内容块的可见性
     * @param typeValue 设置缓存
     */
    private void setVisibleAndSetCache(Boolean abstractFlexFlag, Boolean contentFlexFlag, String typeValue) {
        // The cached "type" value is read back in afterDoOperation for the "viewpage" operation
        // and passed to the preview form.
        IPageCache pageCache = this.getView().getService(IPageCache.class);

        // The two flags are passed as a pair so exactly one block is visible in every call made by
        // this class.
        setVisible(abstractFlexFlag, ABSTRACTFLEX, contentFlexFlag, CONTENTFLEX);
        pageCache.put("type", typeValue);
    }


    /**
     * 摘要内容块切换
     */
    private void setVisible(Boolean abstractFlexFlag, String abstractFlex, Boolean contentFlexFlag, String contentFlex){

        // Each call hides or shows one container key; the pair of calls toggles summary and
        // content blocks independently.
        this.getView().setVisible(abstractFlexFlag, new String[]{abstractFlex});
        this.getView().setVisible(contentFlexFlag, new String[]{contentFlex});

    }


    @Override
    public void afterBindData(EventObject e) {
        // Fills the whole preview from the loaded record: thumbnails, body text, both backgrounds,
        // labels, the date line and attachments, then resets the view to the summary block.
        super.afterBindData(e);
        RichTextEditor richtexteditorap = (RichTextEditor)this.getView().getControl(RICHTEXTEDITORAP);
        // Registered again after binding, so the editor focus handler is attached on the bound
        // editor control as well as at listener registration.
        richtexteditorap.addInputFocusListener(this::click);

        // The four content thumbnails get the same paths as BG_IMAGE_MAP so the picker matches
        // what the preview will show.
        Image contentImg1 = (Image)this.getControl("contentimg1");
        contentImg1.setUrl(BG_IMAGE1);
        Image contentImg2 = (Image)this.getControl("contentimg2");
        contentImg2.setUrl(BG_IMAGE2);
        Image contentImg3 = (Image)this.getControl("contentimg3");
        contentImg3.setUrl(BG_IMAGE3);
        Image contentImg4 = (Image)this.getControl("contentimg4");
        contentImg4.setUrl(BG_IMAGE4);


        // The summary thumbnails mirror BG_ABSTRACT_IMAGE_MAP in the same order.
        Image abstractImg1 = (Image)this.getControl("abstractimg1");
        abstractImg1.setUrl(BG_ABSTRACT_IMAGE1);
        Image abstractImage2 = (Image)this.getControl("abstractimg2");
        abstractImage2.setUrl(BG_ABSTRACT_IMAGE2);
        Image abstractImage3 = (Image)this.getControl("abstractimg3");
        abstractImage3.setUrl(BG_ABSTRACT_IMAGE3);
        Image abstractImage4 = (Image)this.getControl("abstractimg4");
        abstractImage4.setUrl(BG_ABSTRACT_IMAGE4);

        //设置指引内容
        setGuideContent();

        //定义摘要背景图
        setAbstractBakImage(true);

        //定义内容背景图
        setContentBakImage(true);

        //摘要标题、简称标题
        setLabel(MAILTITLEAP, ABSTRACTTITLE);
        // The summary title is shown in two places, the mail title and the summary title preview,
        // so both labels are refreshed.
        setLabel(ABSTRACTTITLEAP, ABSTRACTTITLE);

        //根据值显示推送摘要的作者和是否展示修改时间
        setLabel(AUTHORAP, AUTHOR);
        setLabel(SIMPLENAMEAP, SIMPLENAME);
        isShowModifyTime();

        // Attachments are laid out last, after all field-driven previews are in place.
        loadAttachment();

        // The form opens on the summary block, matching the "1" put in the page cache below.
        this.getView().setVisible(Boolean.FALSE, new String[]{CONTENTFLEX});
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        pageCache.put("type", "1");

        //初始化时不标记修改标识
        this.getModel().setDataChanged(false);
    }

    /**
     * 加载附件列表
     */
    private void loadAttachment() {
        // Builds one child container per attachment and embeds a small form in each, then replaces
        // the panel's layout with the new container tree.
        AttachmentPanel attachmentpanelap = this.getView().getControl(ATTACHMENTPANELAP);
        List<Map<String, Object>> attachmentData = attachmentpanelap.getAttachmentData();
        // The outer container keeps the key "attachmentpanel", so updateControlMetadata below
        // swaps the existing panel's layout in place.
        FlexPanelAp headPanelAp = new HRFlexPanelAp.Builder("attachmentpanel")
                .setAlignItems("center")
                .setGrow(0)
                .setWrap(true)
                .setOverflow("auto")
                .build();
        // With no attachments the loop does nothing and the panel is rebuilt empty, which clears
        // items left from a removed attachment.
        for (int index = 0; index < attachmentData.size(); index++) {
            Map<String, Object> attachment = attachmentData.get(index);
            // Child keys are "attachmentpanel" plus the index, e.g. "attachmentpanel0" and
            // "attachmentpanel1" for two files; each form below targets the child with the same
            // index.
            HRFlexPanelAp.Builder itemBuilder = new HRFlexPanelAp.Builder("attachmentpanel" + index)
                    .setAlignItems("center")
                    .setGrow(0)
                    .setWrap(true);
            headPanelAp.getItems().add(itemBuilder.build());
            itemBuilder.setMarginTop("8px");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("hom_attachmentpanelap");
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey("attachmentpanel" + index);
            // The attachment's data map is handed to the embedded form as a JSON custom parameter
            // under the panel key.
            formShowParameter.setCustomParam(ATTACHMENTPANELAP, SerializationUtils.toJsonString(attachment));
            getView().showForm(formShowParameter);
        }

        // 重新更新 attachmentpanel 的元数据
        this.getView().updateControlMetadata("attachmentpanel", headPanelAp.createControl());
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // 保存/提交等操作返回结果
        OperationResult operationResult = args.getOperationResult();

        // Failed or empty results are ignored, so neither the preview nor the close-after-save
        // logic runs.
        if (HRObjectUtils.isEmpty(operationResult) || !operationResult.isSuccess()){
            return;
        }

        // 操作来源
        FormOperate operate = (FormOperate)args.getSource();
        // The operation key selects the action; keys other than "viewpage" and "save" need nothing
        // here.
        String operateKey = operate.getOperateKey();
        String pageId = this.getView().getPageId();
        switch (operateKey) {
            case "viewpage":
                // The marker is set before saving so that the nested save, which comes back
                // through this method under "save", sees it and leaves the form open.
                this.getView().getPageCache().put(getSaveCacheKey(pageId), "save");
                // For a page id of "p1" the marker key is "p1-save"; the nested save's branch
                // removes it again once it has run.
                OperationResult re = this.getView().invokeOperation("save");
                //没有保存成功，则退出
                if (!re.isSuccess()) {
                    return;
                }
                // The id is read after the save so a new record has the id the save assigned.
                long id = (long)getModel().getValue("id");
                IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
                // Clears the queued notification action from this response, so the save message
                // does not appear together with the preview.
                service.removeAction("ShowNotificationMsg");
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setCaption(ResManager.loadKDString("指引移动端预览", "OnbrdGuideConfigEdit_1", "hr-hom-formplugin", new Object[0]));
                formShowParameter.setFormId("hom_configviewqrcode");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setStatus(OperationStatus.EDIT);
                // The preview form receives the guide detail entity name, the record id and the
                // block type, so it can show the block the user last worked on.
                formShowParameter.setCustomParam("entityid", "hom_guidedetail");
                formShowParameter.setCustomParam("id", id);
                IPageCache pageCache = this.getView().getService(IPageCache.class);
                String type = pageCache.get("type");
                formShowParameter.setCustomParam("type", type);

                this.getView().showForm(formShowParameter);
                break;
            case "save":
                // Save-and-new keeps the form open for the next record, so the close and refresh
                // below are skipped.
                if (args.getSource() instanceof SaveAndNew) {
                    return;
                }
                // A missing marker means the user saved directly: the form closes and a parent
                // list, when present, is refreshed to show the change.
                if (this.getView().getPageCache().get(this.getSaveCacheKey(pageId)) == null) {
                    this.getView().close();
                    if (this.getView().getParentView() != null) {
                        this.getView().getParentView().invokeOperation("refresh");
                    }
                }
                // Removing the marker every time stops a stale "save" mark from keeping the form
                // open on a later direct save.
                this.getView().getPageCache().remove(this.getSaveCacheKey(pageId));
                break;
            default:
                break;
        }

    }

    /**
     * Builds the per-page marker key, so several open edit pages each track their own nested save.
     */
    private String getSaveCacheKey(String pageId) {
        return pageId + "-save";
    }


    /**
     * 设置指引内容
     */
    private void setGuideContent() {
        // The same stored text feeds both the editor and the Html preview, so the two stay
        // identical after load and after each body change.
        RichTextEditor editor = (RichTextEditor)this.getView().getControl(RICHTEXTEDITORAP); //获取文本编辑器对象
        String guideContent = (String)this.getModel().getValue(GUIDECONTENT);
        editor.setText(guideContent);
        Html htmlAp = (Html)this.getControl(HTMLAP);
        htmlAp.setConent(guideContent);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Each field name is mapped to its refresh routine; a field not in the map falls back to
        // the empty runnable, so other changes are ignored.
        Map<String, Runnable> propertyChangedMap = Maps.newHashMapWithExpectedSize(9);
        propertyChangedMap.put(ABSTRACTPICTURE, this::abstractPicture);
        propertyChangedMap.put(BAKIMAGEABSTRACT, this::bakImageAbstract);
        propertyChangedMap.put(ABSTRACTTITLE, this::abstractTitle);
        propertyChangedMap.put(SIMPLENAME, this::simpleName);
        propertyChangedMap.put(CUSTOMPICTURE, this::customPicture);
        propertyChangedMap.put(BAKIMAGERAD, this::bakImageRad);
        // A body change, including one made by customEvent, refreshes both the editor text and the
        // Html preview.
        propertyChangedMap.put(GUIDECONTENT, this::setGuideContent);
        propertyChangedMap.put(AUTHOR, this::author);
        propertyChangedMap.put(ISSHOWMODIFYTIME, this::isShowModifyTime);
        propertyChangedMap.getOrDefault(name, () -> {
        }).run();
    }

    private void author() {
        this.setLabel(AUTHORAP, AUTHOR);
    }

    private void bakImageRad() {
        // Any change of the content background choice redraws the preview and switches the view to
        // the content block, recording "2".
        setContentBakImage(false);
        setVisibleAndSetCache(Boolean.FALSE,Boolean.TRUE, "2");
    }

    private void customPicture() {
        // Uploading a custom picture switches the radio to the custom option so the preview uses
        // the upload rather than a bundled image.
        this.getModel().setValue(BAKIMAGERAD, KEY5);
        setContentBakImage(false);
        setVisibleAndSetCache(Boolean.FALSE,Boolean.TRUE, "2");

    }

    /**
     * 移动端简称修改时修改预览的标题
     */
    private void simpleName() {
        this.setLabel(SIMPLENAMEAP, SIMPLENAME);
    }

    /**
     * 摘要标题修改时修改预览的标题
     */
    private void abstractTitle() {
        // Both labels bound to the summary title are refreshed together, matching afterBindData.
        this.setLabel(MAILTITLEAP, ABSTRACTTITLE);
        this.setLabel(ABSTRACTTITLEAP, ABSTRACTTITLE);

    }

    private void bakImageAbstract() {
        setAbstractBakImage(false);
        // Any change of the summary background shows the summary block and records "1".
        setVisibleAndSetCache(Boolean.TRUE,Boolean.FALSE, "1");
    }

    private void abstractPicture() {
        // Same pattern as customPicture: a new summary picture selects the custom option before
        // redrawing the preview.
        this.getModel().setValue(BAKIMAGEABSTRACT, KEY5);
        bakImageAbstract();  //预览背景图修改
    }

    /**
     * 是否展示修改时间
     */
    private void isShowModifyTime() {

        // The value is unboxed in the if test below, so the field is expected to hold a Boolean.
        Boolean isShowModifyTime = (Boolean)this.getModel().getValue(ISSHOWMODIFYTIME);

        if (isShowModifyTime){
           this.getView().setVisible(Boolean.TRUE, new String[]{MODIFYTIMEAP});
            Label modifyTimeLabel = (Label)this.getControl(TIME);
            // The preview shows the current date in yyyy-MM-dd form at the time this runs, not a
            // date read from the record.
            modifyTimeLabel.setText(HRDateTimeUtils.format(new Date(), "yyyy-MM-dd"));
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{MODIFYTIMEAP});
        }

    }

    /**
     * 处理左侧区域的label
     * @param label label组件的key
     * @param value 绑定的实体字段
     */
    private void setLabel(String label, String value){
        // The field is multilingual; getLocaleValue gives the text for the current locale, and
        // that becomes the label text.
        Label labelAp =(Label)this.getView().getControl(label);
        OrmLocaleValue valueAp = (OrmLocaleValue)this.getModel().getValue(value);
        labelAp.setText(valueAp.getLocaleValue());
    }

    @Override
    public void upload(UploadEvent e) {
        // Two labels have picture uploads; attachment panel uploads reach this listener too but
        // fall to the default branch and are handled by afterUpload.
        Control source = (Control)e.getSource();
        String key = source.getKey();
        switch (key) {
            //上传图片
            case ABSTRACTPICTURELABEL:
                // The picture field is made visible first, then only the first uploaded URL is
                // stored; propertyChanged maps this field to abstractPicture, which redraws the
                // preview.
                this.getView().setVisible(Boolean.TRUE, new String[]{ABSTRACTPICTURE});
                this.getModel().setValue(ABSTRACTPICTURE, e.getUrls()[0]);
                break;
            case CUSPICTURE:
                this.getView().setVisible(Boolean.TRUE, new String[]{CUSTOMPICTURE});
                // Same flow for the content picture, whose mapped handler is customPicture.
                this.getModel().setValue(CUSTOMPICTURE, e.getUrls()[0]);
                break;
            default:
                break;
        }

    }

    /**
     * Shows either the uploaded custom picture or the upload prompt container, then sets the
     * content preview image and its stored URL from the radio choice.
     */
    private void setContentBakImage(boolean isInit){
        String customPicture = (String)this.getModel().getValue(CUSTOMPICTURE);

        // With no custom picture the upload prompt container is shown; once one exists the picture
        // itself replaces the prompt.
        if (StringUtils.isEmpty(customPicture)){
            this.getView().setVisible(Boolean.FALSE, CUSTOMPICTURE);
            this.getView().setVisible(Boolean.TRUE, CUSPICTUREAP);
        } else {
            this.getView().setVisible(Boolean.TRUE, CUSTOMPICTURE);
            this.getView().setVisible(Boolean.FALSE, CUSPICTUREAP);
        }

        //控制背景图预览
        String bakimagerad = (String)this.getModel().getValue(BAKIMAGERAD);
        Image backgroundap = (Image)this.getControl("backgroundap");
        String selectCustomPicture="";
        // Option "5" turns the stored relative picture path into a full URL; other values are
        // looked up in BG_IMAGE_MAP, e.g. "2" gives the second default banner.
        if (HRStringUtils.equals(KEY5, bakimagerad)){
            backgroundap.setUrl(HRImageUrlUtil.getImageFullUrl(customPicture));
            selectCustomPicture= HRImageUrlUtil.getImageFullUrl(customPicture);
        } else {
            backgroundap.setUrl(BG_IMAGE_MAP.get(bakimagerad));
            selectCustomPicture = BG_IMAGE_MAP.get(bakimagerad);
        }

        //控制模型字段
        Object value = this.getModel().getValue(SELECTCUSTOMPICTURE);
        // On init an existing stored URL is kept; on user-driven changes, or when the field is
        // still null, it is overwritten with the newly chosen URL.
        if (!isInit || value == null) {
            this.getModel().setValue(SELECTCUSTOMPICTURE, selectCustomPicture);
        }
    }


    /**
     * 摘要背景图预览功能
     * @param isInit 是否初始化
     */
    private void setAbstractBakImage(boolean isInit) {

        // Summary counterpart of setContentBakImage, using the summary picture, its prompt
        // container and BG_ABSTRACT_IMAGE_MAP.
        String abstractPicture = (String)this.getModel().getValue(ABSTRACTPICTURE);

        //控制摘要上传图片的显示与隐藏
        if (StringUtils.isEmpty(abstractPicture)) {
            this.getView().setVisible(Boolean.FALSE, ABSTRACTPICTURE);
            this.getView().setVisible(Boolean.TRUE, ABSTRACTPICTUREAP);
        } else {
            this.getView().setVisible(Boolean.TRUE, ABSTRACTPICTURE);
            this.getView().setVisible(Boolean.FALSE, ABSTRACTPICTUREAP);
        }

        //摘要区背景预览模型值
        Object value = this.getModel().getValue(SELECTABSTRACTPICTURE);

        //摘要背景图的预览
        Image backgroundap = (Image)this.getControl("abstractbackgroundap");

        //背景图预览和模型赋值
        String selectAbstractPicture="";
        String bakImageAbstract = (String)this.getModel().getValue(BAKIMAGEABSTRACT);
        // Option "5" uses the uploaded summary picture as a full URL; other values use the bundled
        // summary images, e.g. "1" gives the first one.
        if (HRStringUtils.equals(KEY5, bakImageAbstract)){
            selectAbstractPicture = HRImageUrlUtil.getImageFullUrl(abstractPicture);
            backgroundap.setUrl(HRImageUrlUtil.getImageFullUrl(abstractPicture));
        } else {
            selectAbstractPicture = BG_ABSTRACT_IMAGE_MAP.get(bakImageAbstract);
            backgroundap.setUrl(BG_ABSTRACT_IMAGE_MAP.get(bakImageAbstract));
        }

        // Mirrors the content rule: init keeps a stored value, and later changes always rewrite
        // it.
        if (!isInit || value == null) {
            this.getModel().setValue(SELECTABSTRACTPICTURE, selectAbstractPicture);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // The client sends the edited body text as encoded event arguments; an empty payload
        // leaves the body unchanged.
        String eventArgs = e.getEventArgs();
        if (HRStringUtils.isNotEmpty(eventArgs)){
            //赋值指引内容
            this.getModel().setValue(GUIDECONTENT, KDEncodeUtil.kdDecoding(eventArgs));
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // Removing an attachment rebuilds the layout so its child container and embedded form are
        // dropped.
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch (key) {
            case ATTACHMENTPANELAP:
                loadAttachment();
                break;
            default:
                break;
        }

    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Each completed attachment upload rebuilds the layout from the panel's current attachment
        // list.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case ATTACHMENTPANELAP:
                loadAttachment();
                break;
            default:
                break;
        }
    }
}
