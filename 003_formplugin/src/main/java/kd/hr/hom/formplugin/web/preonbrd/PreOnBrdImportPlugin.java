package kd.hr.hom.formplugin.web.preonbrd;

/**
 * 预入职单分录引入插件。引入数据的校验由PreOnBrdValidateHandler完成，并以本插件的名义记录日志。
 */
public class PreOnBrdImportPlugin {
}
