package kd.hr.hom.business.application.onbrd;

import java.util.Map;

import kd.hr.hom.business.domain.service.ServiceFactory;

/**
 * The implementation comes from ServiceFactory. Callers go through getInstance rather than naming
 * a class.
 */
public interface IOnbrdShareService {

    static IOnbrdShareService getInstance() {
        return ServiceFactory.getService(IOnbrdShareService.class);
    }

    /**
     * 个人中心办理任务按钮信息
     * @param params 入参，包含 activityId 与 activityNumber
     * @return 前端渲染所需信息
     */
    Map<String, Object> getButtonViewByActivityId(Map<String, Object> params);
}

