/*
 * Yields a string on demand; as a functional interface, a lambda can implement it.
 */
package kd.hr.hom.common.constant;

/**
 * 延迟生成一段文本
 */
@FunctionalInterface
public interface StrRunnable {

    String run();
}
