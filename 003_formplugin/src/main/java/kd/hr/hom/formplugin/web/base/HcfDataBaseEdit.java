package kd.hr.hom.formplugin.web.base;

import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 入职单人员页面上展示候选人单条信息卡片（紧急联系人、银行卡等hcf_*信息）的公共插件
 */
public class HcfDataBaseEdit extends HRDynamicFormBasePlugin {
}
