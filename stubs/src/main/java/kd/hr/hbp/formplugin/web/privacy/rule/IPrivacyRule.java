// Stands in for the platform class kd.hr.hbp.formplugin.web.privacy.rule.IPrivacyRule.
package kd.hr.hbp.formplugin.web.privacy.rule;

/**
 * An anonymising rule: turns a value into its privacy-safe result.
 */
public interface IPrivacyRule {

    Object getPrivacyRuleResult(String params, Object value);
}
