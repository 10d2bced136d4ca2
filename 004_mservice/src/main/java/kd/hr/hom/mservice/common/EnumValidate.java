/*
 * Declares a Bean Validation constraint that limits a string field, method, parameter or type to
 * the values listed in value. EnumValidator does the check.
 */
package kd.hr.hom.mservice.common;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

import kd.hr.hom.mservice.validator.EnumValidator;

/**
 * 字段取值校验：值须为value中声明的取值之一，空值视为通过（由EnumValidator校验）
 */
@Documented
@Constraint(validatedBy = EnumValidator.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface EnumValidate {

    /**
     * 校验不通过时的提示
     */
    String message() default "值不在允许的取值范围内";

    /**
     * 允许的取值
     */
    String[] value() default {};

    // javax.validation requires groups and payload on every constraint annotation. groups lets a
    // caller validate only a chosen subset.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
