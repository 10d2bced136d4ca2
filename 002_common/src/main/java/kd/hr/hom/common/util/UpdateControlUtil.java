/*
 * Adjusts form controls at run time: it relabels and recolours controls through control metadata
 * updates, toggles required-input flags and adds text tips. The array form of setMustInput also
 * records the keys it changed in the page cache, as a JSON set under one cache key.
 * getCustomMustInputFields reads that set back. getViewMustInputFields merges it with every
 * property whose required flag is set and whose required condition, if any, matches the current
 * data entity. Custom keys therefore reach the readers only after they are written through the
 * array form of setMustInput.
 */
package kd.hr.hom.common.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.util.CodeRuleInfoUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.Tips;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.hr.hbp.common.util.HRStringUtils;

public class UpdateControlUtil {

    /**自定义必录字段缓存(json存放必录字段的key集合)*/
    private static final String CACHEKEY_CUSTOM_MUSTINPUT = "hom_custom_mustinput";

    /**
     * Wraps the plain text in a LocaleString and delegates to the LocaleString overload.
     */
    public static void changeCtrlName(IFormView formView, String itemKey, String name) {
        changeCtrlName(formView, itemKey, new LocaleString(name));
    }

    public static void changeCtrlName(IFormView formView, String itemKey, LocaleString name) {
        Map<String, Object> ctrl = Maps.newHashMapWithExpectedSize(2);
        // Only the text entry is sent in the metadata update, carrying the new caption for the
        // control named by itemKey.
        ctrl.put("text", name);
        formView.updateControlMetadata(itemKey, ctrl);
    }

    public static void changeCtrlBcColor(IFormView formView, String itemKey, String bcColor) {
        Map<String, Object> ctrl = Maps.newHashMapWithExpectedSize(2);
        // The bc entry carries the background colour value exactly as given; it is not checked
        // here.
        ctrl.put("bc", bcColor);
        formView.updateControlMetadata(itemKey, ctrl);
    }

    /**
     * Changes the required flag on the entity property itself rather than on a control, and writes
     * no page cache. A key that names no property, or a property of another type, is ignored.
     * Entry properties use their entry-level flag.
     */
    public static void setMustInput(IFormView formView, String itemKey, boolean isMustInput) {
        DataEntityPropertyCollection dataEntityProperties =
                formView.getModel().getDataEntityType().getProperties();
        IDataEntityProperty dataEntityProperty = dataEntityProperties.get(itemKey);
        if (dataEntityProperty instanceof FieldProp) {
            FieldProp field = (FieldProp) dataEntityProperty;
            field.setMustInput(isMustInput);
        } else if (dataEntityProperty instanceof BasedataProp) {
            BasedataProp field = (BasedataProp) dataEntityProperty;
            field.setMustInput(isMustInput);
        } else if (dataEntityProperty instanceof MulBasedataProp) {
            MulBasedataProp field = (MulBasedataProp) dataEntityProperty;
            field.setMustInput(isMustInput);
        } else if (dataEntityProperty instanceof EntryProp) {
            EntryProp field = (EntryProp) dataEntityProperty;
            field.setEntryMustInput(isMustInput);
        }
    }

    /**
     * Unlike the single-key overload, field and base-data keys are switched through their edit
     * controls, while entries still use the entry property. Each such key is expected to have a
     * matching control on the view.
     */
    public static void setMustInput(IFormView formView, String[] itemKey, boolean isMustInput) {
        DataEntityPropertyCollection dataEntityProperties =
                formView.getModel().getDataEntityType().getProperties();
        // 单独处理必录
        for (String key : itemKey) {
            IDataEntityProperty dataEntityProperty = dataEntityProperties.get(key);
            if (dataEntityProperty instanceof FieldProp) {
                FieldEdit field = formView.getControl(key);
                field.setMustInput(isMustInput);
            } else if (dataEntityProperty instanceof BasedataProp) {
                BasedataEdit field = formView.getControl(key);
                field.setMustInput(isMustInput);
            } else if (dataEntityProperty instanceof MulBasedataProp) {
                MulBasedataEdit field = formView.getControl(key);
                field.setMustInput(isMustInput);
            } else if (dataEntityProperty instanceof EntryProp) {
                EntryProp field = (EntryProp) dataEntityProperty;
                field.setEntryMustInput(isMustInput);
            }
        }

        //处理必录缓存
        String mustInputStr = formView.getPageCache().get(CACHEKEY_CUSTOM_MUSTINPUT);
        // With no cache yet and a request to clear, there is nothing to remove, so nothing is
        // written.
        if (HRStringUtils.isEmpty(mustInputStr) && !isMustInput) {
            return;
        }
        Set<String> mustInputFields = new HashSet<>(itemKey.length);
        if (HRStringUtils.isNotEmpty(mustInputStr)) {
            // An existing cache replaces the fresh set. For example, a cached set {a} with keys
            // {b, c} and isMustInput true stores {a, b, c}; a later call removing {a} then stores
            // {b, c}.
            mustInputFields = JSONObject.parseObject(mustInputStr, Set.class);
        }
        if (isMustInput) {
            mustInputFields.addAll(Arrays.asList(itemKey));
        } else {
            mustInputFields.removeAll(Arrays.asList(itemKey));
        }
        // The whole set is serialized again on each call, so the cache holds the result of the
        // latest addition or removal.
        formView.getPageCache().put(CACHEKEY_CUSTOM_MUSTINPUT,
                HOMObjectUtils.toJSONString(mustInputFields));
    }

    /**
     * 获取在需要自定义调整的必录的字段
     */
    public static Set<String> getCustomMustInputFields(IFormView formView) {
        String mustInputStr = formView.getPageCache().get(CACHEKEY_CUSTOM_MUSTINPUT);
        // A missing or empty cache yields an empty set rather than null, so callers such as
        // getViewMustInputFields can add to it.
        Set<String> mustInputFields = new HashSet<>();
        if (HRStringUtils.isNotEmpty(mustInputStr)) {
            mustInputFields = JSONObject.parseObject(mustInputStr, Set.class);
        }
        return mustInputFields;
    }

    /**
     * 获取查看该视图下真正生效的必录字段
     */
    public static Set<String> getViewMustInputFields(IFormView formView) {
        // 必录字段
        Set<String> mustInputFields = getCustomMustInputFields(formView);
        // Properties are taken from the current data entity so that required conditions can be
        // evaluated against its values.
        DynamicObject dynamicObjectPage = formView.getModel().getDataEntity();
        DataEntityPropertyCollection dataEntityProperties =
                dynamicObjectPage.getDataEntityType().getProperties();
        for (IDataEntityProperty dataEntityProperty : dataEntityProperties) {
            boolean isMustInput = false;
            String mustInputCondition = null;
            // Entry properties supply only the required flag, so their condition stays null and
            // the condition check below is skipped for them.
            if (dataEntityProperty instanceof FieldProp) {
                FieldProp field = (FieldProp) dataEntityProperty;
                isMustInput = field.isMustInput();
                mustInputCondition = field.getMustInputCondition();
            } else if (dataEntityProperty instanceof BasedataProp) {
                BasedataProp field = (BasedataProp) dataEntityProperty;
                isMustInput = field.isMustInput();
                mustInputCondition = field.getMustInputCondition();
            } else if (dataEntityProperty instanceof MulBasedataProp) {
                MulBasedataProp field = (MulBasedataProp) dataEntityProperty;
                isMustInput = field.isMustInput();
                mustInputCondition = field.getMustInputCondition();
            } else if (dataEntityProperty instanceof EntryProp) {
                EntryProp field = (EntryProp) dataEntityProperty;
                isMustInput = field.isEntryMustInput();
            }
            // A field flagged required that carries a condition counts only when the condition
            // matches the current data. A field without a condition counts by its flag alone.
            if (isMustInput && HRStringUtils.isNotEmpty(mustInputCondition)) {
                // 按必录条件判断是否实际必录
                CodeRuleInfo codeRuleInfo = new CodeRuleInfo();
                codeRuleInfo.setEnableCondition(mustInputCondition);
                isMustInput = CodeRuleInfoUtil.isMatchConditions(codeRuleInfo, dynamicObjectPage);
            }
            if (isMustInput) {
                // Names go into the set read from the cache, so duplicates collapse. Cached custom
                // keys stay in the result even when their property is not required.
                mustInputFields.add(dataEntityProperty.getName());
            }
        }
        return mustInputFields;
    }

    /**
     * 生成字段文字提示
     *
     * @param context 提示文本
     * @return 文字提示
     */
    public static Tips getTextTips(String context) {
        // Builds a plain text tip whose content is the given string wrapped as a LocaleString.
        Tips tips = new Tips();
        tips.setType("text");
        tips.setContent(new LocaleString(context));
        return tips;
    }

    /**
     * 文本框显示tip
     */
    public static void setFieldTips(IFormView view, String key, Tips tips) {
        FieldEdit fieldEdit = view.getControl(key);
        // Keys with no control on the view are skipped instead of failing.
        if (fieldEdit == null) {
            return;
        }
        fieldEdit.addTips(tips);

    }
}
