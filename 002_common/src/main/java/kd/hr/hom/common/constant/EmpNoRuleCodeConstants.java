package kd.hr.hom.common.constant;

/**
 * 工号编码规则页面的常量（列表插件以接口方式引入）
 */
public interface EmpNoRuleCodeConstants {
}
