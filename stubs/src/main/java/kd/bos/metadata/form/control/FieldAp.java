// Stands in for the platform class kd.bos.metadata.form.control.FieldAp.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.EmailEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.PictureEdit;
import kd.bos.form.field.TelephoneEdit;
import kd.bos.form.field.TextAreaEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.EmailField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.TelephoneField;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

/** The place of a field on a form: its caption (name), the field and how it is shown. */
public class FieldAp extends ControlAp<FieldEdit> {

    private Field<?> field;
    private String fieldId;
    private Boolean fireUpdEvt;
    private Tips ctlTips;
    private Integer dateSelectType;
    private Boolean fullLine;
    private LocaleString labelWidth;
    private Integer mobFieldPattern;
    private Boolean openSelector;
    private Boolean quickAddNew;

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    /** Whether a change of the value goes to the server at once (propertyChanged). */
    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    public void setDateSelectType(int dateSelectType) {
        this.dateSelectType = dateSelectType;
    }

    public void setFullLine(boolean fullLine) {
        this.fullLine = fullLine;
    }

    public LocaleString getLabelWidth() {
        return labelWidth;
    }

    public void setLabelWidth(LocaleString labelWidth) {
        this.labelWidth = labelWidth;
    }

    public void setMobFieldPattern(int mobFieldPattern) {
        this.mobFieldPattern = mobFieldPattern;
    }

    public void setOpenSelector(boolean openSelector) {
        this.openSelector = openSelector;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        put(map, "fieldId", fieldId);
        put(map, "fireUpdEvt", fireUpdEvt);
        put(map, "ctlTips", ctlTips);
        put(map, "dateSelectType", dateSelectType);
        put(map, "fullLine", fullLine);
        put(map, "labelWidth", labelWidth);
        put(map, "mobFieldPattern", mobFieldPattern);
        put(map, "openSelector", openSelector);
        put(map, "quickAddNew", quickAddNew);
        if (field != null) {
            Map<String, Object> fieldMap = new LinkedHashMap<>();
            fieldMap.put("type", field.getClass().getSimpleName());
            put(fieldMap, "id", field.getId());
            put(fieldMap, "key", field.getKey());
            fieldMap.put("mustInput", field.isMustInput());
            put(fieldMap, "emptyText", field.getEmptyText());
            if (field instanceof ComboField) {
                List<Map<String, Object>> items = new ArrayList<>();
                for (ComboItem item : ((ComboField) field).getItems()) {
                    Map<String, Object> itemMap = new LinkedHashMap<>();
                    put(itemMap, "value", item.getValue());
                    put(itemMap, "caption", item.getCaption());
                    items.add(itemMap);
                }
                fieldMap.put("items", items);
            }
            if (field instanceof DateRangeField) {
                put(fieldMap, "startDateFieldKey", ((DateRangeField) field).getStartDateFieldKey());
                put(fieldMap, "endDateFieldKey", ((DateRangeField) field).getEndDateFieldKey());
            }
            map.put("field", fieldMap);
        }
        return map;
    }

    /** The edit control that fits the field; it gets the field's must-input and combo items. */
    @Override
    protected FieldEdit createRuntimeControl() {
        FieldEdit edit;
        if (field instanceof ComboField) {
            List<kd.bos.form.field.ComboItem> comboItems = new ArrayList<>();
            for (ComboItem item : ((ComboField) field).getItems()) {
                kd.bos.form.field.ComboItem comboItem = new kd.bos.form.field.ComboItem();
                comboItem.setValue(item.getValue());
                comboItem.setCaption(item.getCaption());
                comboItems.add(comboItem);
            }
            ComboEdit comboEdit = new ComboEdit();
            comboEdit.setComboItems(comboItems);
            edit = comboEdit;
        } else if (field instanceof TelephoneField) {
            edit = new TelephoneEdit();
        } else if (field instanceof EmailField) {
            edit = new EmailEdit();
        } else if (field instanceof TextAreaField) {
            edit = new TextAreaEdit();
        } else if (field instanceof TextField) {
            edit = new TextEdit();
        } else if (field instanceof PictureField) {
            edit = new PictureEdit();
        } else if (field instanceof MulBasedataField) {
            edit = new MulBasedataEdit();
        } else {
            // Every other field, a date or base data field among them, gets a plain FieldEdit in
            // this stub, whereas the platform shows such a field with its own edit control, such
            // as DateEdit or BasedataEdit.
            edit = new FieldEdit();
        }
        edit.setMustInput(field != null && field.isMustInput());
        return edit;
    }
}
