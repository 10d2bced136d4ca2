// Stands in for the platform class kd.hr.hbp.formplugin.web.HRDataBaseEdit.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the HR platform's base-data edit plug-ins.
 */
public class HRDataBaseEdit extends AbstractFormPlugin {
}
