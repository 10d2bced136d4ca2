// Stands in for the platform class kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the HR platform's bill edit plug-ins.
 */
public class HRCoreBaseBillEdit extends AbstractFormPlugin {
}
