/*
 * Declares a boolean check of whether a collection template matches an onboarding bill and
 * activity.
 */
package kd.hr.hom.business.domain.service.collect;


/**
 * 信息采集模板匹配服务
 */
public interface ICollectMatchTemplateService {

    boolean matchCollectTemplate(Long onboardId, Long activityId);
}
