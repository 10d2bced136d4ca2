/*
 * Declares one check run on the PreOpenFormEventArgs before a page opens. The implementation is
 * reached through ServiceFactory.
 */
package kd.hr.hom.business.domain.service.common;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.hr.hom.business.domain.service.ServiceFactory;

/**
 * 打开页面前的校验服务
 */
public interface IPreOpenFormCheckService {

    static IPreOpenFormCheckService getInstance() {
        return ServiceFactory.getService(IPreOpenFormCheckService.class);
    }

    void isHandlerCheck(PreOpenFormEventArgs e);
}
