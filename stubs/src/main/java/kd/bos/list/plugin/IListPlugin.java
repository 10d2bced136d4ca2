// Stands in for the platform class kd.bos.list.plugin.IListPlugin.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;

/**
 * A list plug-in: the events only a list view fires.
 */
public interface IListPlugin extends IFormPlugin {

    void setFilter(SetFilterEvent e);

    void filterContainerInit(FilterContainerInitArgs args);

    void billListHyperLinkClick(HyperLinkClickArgs args);

    void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args);
}
