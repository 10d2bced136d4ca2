// Stands in for the platform class kd.bos.form.plugin.FormViewPluginProxy.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.IListPlugin;

/**
 * The plug-ins of one view, in the order they were attached, and one method per event that fires it on all of them.
 */
public class FormViewPluginProxy {

    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public void registerPlugin(IFormPlugin plugin) {
        plugIns.add(plugin);
    }

    public List<IFormPlugin> getPlugIns() {
        return Collections.unmodifiableList(plugIns);
    }

    private void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin plugin : new ArrayList<>(plugIns)) {
            event.accept(plugin);
        }
    }

    private void fireList(Consumer<IListPlugin> event) {
        for (IFormPlugin plugin : new ArrayList<>(plugIns)) {
            if (plugin instanceof IListPlugin) {
                event.accept((IListPlugin) plugin);
            }
        }
    }

    public void fireInitialize() {
        fire(IFormPlugin::initialize);
    }

    public void fireRegisterListener(EventObject e) {
        fire(p -> p.registerListener(e));
    }

    public void firePreOpenForm(PreOpenFormEventArgs e) {
        fire(p -> p.preOpenForm(e));
    }

    public void fireLoadCustomControlMetas(LoadCustomControlMetasArgs e) {
        fire(p -> p.loadCustomControlMetas(e));
    }

    public void fireGetEntityType(GetEntityTypeEventArgs e) {
        fire(p -> p.getEntityType(e));
    }

    public void fireOnGetControl(OnGetControlArgs e) {
        fire(p -> p.onGetControl(e));
    }

    public void fireCreateNewData(BizDataEventArgs e) {
        fire(p -> p.createNewData(e));
    }

    public void fireAfterCreateNewData(EventObject e) {
        fire(p -> p.afterCreateNewData(e));
    }

    public void fireAfterLoadData(EventObject e) {
        fire(p -> p.afterLoadData(e));
    }

    public void fireBeforeBindData(EventObject e) {
        fire(p -> p.beforeBindData(e));
    }

    public void fireAfterBindData(EventObject e) {
        fire(p -> p.afterBindData(e));
    }

    public void firePropertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    public void fireAfterAddRow(AfterAddRowEventArgs e) {
        fire(p -> p.afterAddRow(e));
    }

    public void fireBeforeDeleteRow(BeforeDeleteRowEventArgs e) {
        fire(p -> p.beforeDeleteRow(e));
    }

    public void fireBeforeDoOperation(BeforeDoOperationEventArgs e) {
        fire(p -> p.beforeDoOperation(e));
    }

    public void fireAfterDoOperation(AfterDoOperationEventArgs e) {
        fire(p -> p.afterDoOperation(e));
    }

    public void fireConfirmCallBack(MessageBoxClosedEvent e) {
        fire(p -> p.confirmCallBack(e));
    }

    public void fireBeforeClosed(BeforeClosedEvent e) {
        fire(p -> p.beforeClosed(e));
    }

    public void fireClientCallBack(ClientCallBackEvent e) {
        fire(p -> p.clientCallBack(e));
    }

    public void fireCustomEvent(CustomEventArgs e) {
        fire(p -> p.customEvent(e));
    }

    public void fireSetFilter(SetFilterEvent e) {
        fireList(p -> p.setFilter(e));
    }

    public void fireFilterContainerInit(FilterContainerInitArgs e) {
        fireList(p -> p.filterContainerInit(e));
    }

    public void fireBillListHyperLinkClick(HyperLinkClickArgs e) {
        fireList(p -> p.billListHyperLinkClick(e));
    }

    public void fireBeforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
        fireList(p -> p.beforeCreateListDataProvider(e));
    }
}
