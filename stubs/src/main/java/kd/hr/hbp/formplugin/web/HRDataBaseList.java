// Stands in for the platform class kd.hr.hbp.formplugin.web.HRDataBaseList.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Base of the HR platform's list plug-ins.
 */
public class HRDataBaseList extends AbstractListPlugin {
}
