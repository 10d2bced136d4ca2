/*
 * Declares one strategy step: turning a bill id and free-form parameters into a FormShowParameter
 * for opening a page.
 */
package kd.hr.hom.business.domain.service.common;

import java.util.Map;

import kd.bos.form.FormShowParameter;

/**
 * 按场景构建打开页面参数的策略
 */
public interface IBuildShowFormStrategyService {

    FormShowParameter buildFormShowParameter(Long billId, Map<String, Object> params);
}
