/*
 * Marks a type with a single required string key that is kept at runtime, so the key can be read
 * by reflection when an implementation is picked.
 */
package kd.hr.hom.business.application.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 服务实现的业务标识，ServiceFactory.getImplService 按此值挑选实现
 * （旧注解，新代码使用 kd.sdk.hr.hom.common.annotation.Service）
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {

    String value();
}
