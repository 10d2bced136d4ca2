/*
 * Adds a required "entered shared service" filter for the activity instance task switch to a list,
 * and rewrites that filter when it is applied. filterContainerInit builds the column with three
 * options and a default of the false value. setFilter then finds the condition whose property is
 * the column key and turns the chosen boolean into a comparison against the shared-type task
 * switch value. The column is added only when the hrcs_activityins entity has a taskswitch
 * property.
 */
package kd.hr.hom.formplugin.web.activity;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hom.common.enums.ActivityinsTaskSwitchEnum;

public class GenerateSSCFilterPlugin extends HRDataBaseList {
    private static final Log LOGGER = LogFactory.getLog(GenerateSSCFilterPlugin.class);
    
    /**
     * Serves as both the column's field name and its key. setFilter matches QFilter properties
     * against this same string, so the two methods must stay in step.
     */
    public static final String IS_SSCTASK = "activityins.taskswitch";
    
    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        super.filterContainerInit(args);
        DynamicProperty taskSwitchProp= EntityMetadataCache.getDataEntityType("hrcs_activityins").getProperty("taskswitch");
        // If the activity instance entity has no taskswitch property, no column is added.
        // setFilter then finds no matching condition and leaves the filters as they are.
        if(HRObjectUtils.isEmpty(taskSwitchProp)){
            return;
        }
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        CommonFilterColumn orgColumn = new CommonFilterColumn(IS_SSCTASK);
        orgColumn.setKey(IS_SSCTASK);
        orgColumn.setCaption(ResManager.getLocaleString("是否进入共享","GenerateSSCFilterPlugin_0","hr-hom-formplugin"));
        orgColumn.setMustInput(true);
        ComboItem trueItem=new ComboItem();
        trueItem.setId(String.valueOf(3));
        trueItem.setValue(String.valueOf(Boolean.TRUE));
        trueItem.setCaption(ResManager.getLocaleString("是","GenerateSSCFilterPlugin_1","hr-hom-formplugin"));

        ComboItem falseItem=new ComboItem();
        falseItem.setId(String.valueOf(1));
        falseItem.setValue(String.valueOf(Boolean.FALSE));
        falseItem.setCaption(ResManager.getLocaleString("否","GenerateSSCFilterPlugin_2","hr-hom-formplugin"));

        ComboItem all=new ComboItem();
        all.setId("");
        all.setValue("");
        all.setCaption(ResManager.getLocaleString("不限","GenerateSSCFilterPlugin_3","hr-hom-formplugin"));

        // The "no limit" option comes first, and its id and value are empty strings.
        orgColumn.setComboItems(Arrays.asList(all, trueItem, falseItem));
        // The default is the string "false", so the list opens filtered to tasks whose switch
        // differs from the shared value once setFilter rewrites the condition.
        orgColumn.setDefaultValue(String.valueOf(Boolean.FALSE));

        commonFilterColumns.add(orgColumn);
    }


    @Override
    public void setFilter(SetFilterEvent setFilterEvent){
        super.setFilter(setFilterEvent);
        LOGGER.info("###GenerateSSCFilterPlugin.setFilter-start");
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        // Conditions are changed in place inside the event's list, so no new filter needs to be
        // returned.
        for (QFilter qFilter : qFilters) {
            if(IS_SSCTASK.equals(qFilter.getProperty())){
                // The chosen value arrives as the string "true" or "false". Choosing "false" turns
                // the condition into taskswitch != shared value, while "true" keeps the existing
                // operator. In both cases the value is then replaced by the shared-type enum
                // value.
                if(qFilter.getValue().equals(Boolean.FALSE.toString())){
                    qFilter.__setCP("!=");
                }
                //按共享类型的任务过滤
                qFilter.__setValue(ActivityinsTaskSwitchEnum.STR_THREE.getValue());
            }
        }
        LOGGER.info("###GenerateSSCFilterPlugin.setFilter-end");
    }



}
