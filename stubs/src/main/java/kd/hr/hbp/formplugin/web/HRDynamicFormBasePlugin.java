// Stands in for the platform class kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the HR platform's dynamic-form plug-ins.
 */
public class HRDynamicFormBasePlugin extends AbstractFormPlugin {
}
