/*
 * Declares lookups that take a boid and an effective date and return a Long vid for an
 * organization, standard position, position or job.
 */
package kd.hr.hom.business.application.onbrd;

import java.util.Date;

import kd.hr.hom.business.domain.service.ServiceFactory;

public interface IQueryVidService {

    static IQueryVidService getInstance() {
        return ServiceFactory.getService(IQueryVidService.class);
    }

    Long queryOrgVid(Long boid, Date effectDate);

    Long queryStdPositionVid(Long boid, Date effectDate);

    Long queryPositionVid(Long boid, Date effectDate);

    Long queryJobVid(Long boid, Date effectDate);
}

