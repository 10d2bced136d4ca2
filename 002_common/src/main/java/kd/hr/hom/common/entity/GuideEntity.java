/*
 * Serializable type for onboarding guide parameters that declares no fields of its own.
 */
package kd.hr.hom.common.entity;

import java.io.Serializable;

/**
 * 入职指引（移动端指引详情页的参数）
 */
public class GuideEntity implements Serializable {

    private static final long serialVersionUID = -7350163894424185911L;
}
