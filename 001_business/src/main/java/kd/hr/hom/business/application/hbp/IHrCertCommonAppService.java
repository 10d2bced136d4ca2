/*
 * Declares a license-count check that, for the number of units about to be occupied, returns
 * infoType and message entries; the implementation is obtained through ServiceFactory.
 */
package kd.hr.hom.business.application.hbp;

import java.util.Map;

import kd.hr.hom.business.domain.service.ServiceFactory;

/**
 * 许可（证书）数量校验服务
 */
public interface IHrCertCommonAppService {

    static IHrCertCommonAppService getInstance() {
        return ServiceFactory.getService(IHrCertCommonAppService.class);
    }

    /**
     * 校验许可数量
     *
     * @param count 本次占用的数量
     * @return infoType、message、showMessage
     */
    Map<String, String> validate(int count);
}
