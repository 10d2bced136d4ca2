/*
 * Exposes one hsbs lookup that returns lists of record maps grouped under Long keys, plus three
 * file-status codes and a getInstance backed by ServiceFactory.
 */
package kd.hr.hom.business.application.hsbs;

import java.util.List;
import java.util.Map;

import kd.hr.hom.business.domain.service.ServiceFactory;

public interface IHsbsExternalService {

    public static final String FILE_STATUS_A = "A";
    public static final String FILE_STATUS_B = "B";
    public static final String FILE_STATUS_C = "C";

    public static IHsbsExternalService getInstance() {

        return ServiceFactory.getService(IHsbsExternalService.class);
    }

    Map<Long, List<Map<String, Object>>> queryAllFileBoByEmp(Map<String, Object> params);
}
