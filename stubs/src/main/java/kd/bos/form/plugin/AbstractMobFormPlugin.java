// Stands in for the platform class kd.bos.form.plugin.AbstractMobFormPlugin.
package kd.bos.form.plugin;

/**
 * Base of mobile form plug-ins.
 */
public class AbstractMobFormPlugin extends AbstractFormPlugin {
}
