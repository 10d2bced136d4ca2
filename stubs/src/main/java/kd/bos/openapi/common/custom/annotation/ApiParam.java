// Stands in for the platform class kd.bos.openapi.common.custom.annotation.ApiParam.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * OpenAPI 参数说明
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface ApiParam {

    String value();

    String example() default "";

    boolean required() default false;

    Class<?>[] groups() default {};
}
