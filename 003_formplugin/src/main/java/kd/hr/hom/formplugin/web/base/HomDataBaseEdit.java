/*
 * Base plugin for candidate information edit dialogs, with two helpers. clickCancelChanged shows a
 * leave-without-saving confirmation that lists the model's changes, and stores its callback id in
 * the page cache. confirmCallBack compares the returned id with that cache entry and clears it; on
 * Yes it marks the page as already closing and then closes it. setFieldValueWithOcr writes a
 * recognised value into a model field and turns text into a date for date fields. It skips empty
 * values, unknown fields and text that does not parse as a date.
 */
package kd.hr.hom.formplugin.web.base;

import java.util.HashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.DateProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hom.common.util.DateUtils;

/**
 * 候选人信息（家庭成员、银行卡、教育经历、证件等）编辑弹窗的公共插件：
 * 有未保存更改时的关闭确认，以及OCR识别结果回填
 */
public class HomDataBaseEdit extends HRDynamicFormBasePlugin {
    private static final Log LOGGER = LogFactory.getLog(HomDataBaseEdit.class);

    /** 页面已确认关闭的缓存标识，子类在beforeClosed中据此放行 */
    private static final String IS_ALREADY_CLOSE = "isalreadyclose";

    /** 关闭确认回调标识的缓存标识 */
    private static final String CANCEL_CHANGED_CALLBACK = "cancelchangedcallback";

    /**
     * 页面有未保存的更改时弹出确认框，确认“直接退出”后不保存并关闭页面
     *
     * @param callBackId 确认框回调标识
     */
    protected void clickCancelChanged(String callBackId) {
        HashMap<Integer, String> btnNameMaps = new HashMap<>(4);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "HomDataBaseEdit_0", "hr-hom-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "HomDataBaseEdit_1", "hr-hom-formplugin"));
        // The %s placeholder receives the platform line separator, which splits the prompt into
        // two lines.
        String msg = String.format(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？%s若不保存，将丢失这些更改。", "HomDataBaseEdit_2", "hr-hom-formplugin"), System.lineSeparator());
        // The id is cached before the dialog opens so that confirmCallBack can tell this dialog's
        // answer from other confirmations reaching the same callback.
        this.getPageCache().put(CANCEL_CHANGED_CALLBACK, callBackId);
        this.getView().showConfirm(msg, this.getModel().getChangeDesc(), MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                new ConfirmCallBackListener(callBackId, this), btnNameMaps);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = this.getPageCache().get(CANCEL_CHANGED_CALLBACK);
        // Both ids must match. A callback from another confirmation leaves the cached id in place.
        if (HRStringUtils.isNotEmpty(callBackId) && HRStringUtils.equals(callBackId, messageBoxClosedEvent.getCallBackId())) {
            // Removing the entry first means a repeated callback with the same id does nothing.
            this.getPageCache().remove(CANCEL_CHANGED_CALLBACK);
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Written before close(), because the close is what runs the subclasses'
                // beforeClosed check of this flag.
                this.getPageCache().put(IS_ALREADY_CLOSE, "1");
                this.getView().close();
            }
        }
    }

    /**
     * 用OCR识别结果给字段赋值，识别结果为空或页面无此字段时不赋值；日期字段的文本结果转换为日期
     *
     * @param key 字段标识
     * @param value 识别结果
     */
    protected void setFieldValueWithOcr(String key, Object value) {
        if (HRObjectUtils.isEmpty(value)) {
            return;
        }
        // Looked up among the properties of the model's entity type; a key that is not on this
        // form gives null.
        IDataEntityProperty property = this.getModel().getDataEntityType().getProperties().get(key);
        if (property == null) {
            LOGGER.info("setFieldValueWithOcr: no property {}", key);
            return;
        }
        Object fieldValue = value;
        // Only a String going to a DateProp field is converted through DateUtils.parseDate. A Date
        // value, or text for a non-date field, is passed to setValue unchanged.
        if (property instanceof DateProp && value instanceof String) {
            fieldValue = DateUtils.parseDate((String) value);
            // A null from parseDate leaves the field with its previous value instead of clearing
            // it.
            if (fieldValue == null) {
                LOGGER.info("setFieldValueWithOcr: bad date {} for {}", value, key);
                return;
            }
        }
        this.getModel().setValue(key, fieldValue);
    }
}
