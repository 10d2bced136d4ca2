/*
 * Bean Validation check: initialize stores the annotation's allowed values, then isValid accepts a
 * string only if it is empty or equals one of them.
 */
package kd.hr.hom.mservice.validator;

import java.util.Arrays;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.mservice.common.EnumValidate;

/**
 * 校验字符串是否属于注解声明的取值之一，空值视为通过
 */
public class EnumValidator implements ConstraintValidator<EnumValidate, String> {

	private String[] value = {};

	@Override
	public void initialize(EnumValidate constraintAnnotation) {
		this.value = constraintAnnotation.value();
	}

	@Override
	public boolean isValid(String s, ConstraintValidatorContext constraintValidatorContext) {
		if (HRStringUtils.isEmpty(s)) {
			return true;
		}

		// List.contains uses String.equals, so matching is exact and case-sensitive; with no
		// allowed values, every non-empty string fails.
		return Arrays.asList(value).contains(s);
	}
}
