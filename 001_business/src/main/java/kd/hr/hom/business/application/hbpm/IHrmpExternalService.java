/*
 * Declares calls into the organization, position, job and personnel services, each taking
 * business-object ids plus an effective date where versioned data is asked for. Map results carry
 * a code and data envelope that callers check before reading data. The remaining methods return
 * typed results: a staff response, a single employment file, or job ids mapped to job-class long
 * names. The implementation is resolved through ServiceFactory.
 */
package kd.hr.hom.business.application.hbpm;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.org.staff.StaffResponse;
import kd.hr.hom.business.domain.service.ServiceFactory;

/**
 * 组织、岗位、职位等外部服务调用
 */
public interface IHrmpExternalService {

    static IHrmpExternalService getInstance() {
        return ServiceFactory.getService(IHrmpExternalService.class);
    }

    /**
     * 查询行政组织信息
     *
     * @return key：组织boid，value：组织信息（vid、isvirtualorg等）
     */
    Map<String, Map<String, Object>> invokeAdminOrgInfoQuery(List<Long> adminOrgIds, Date effectDate);

    /**
     * 查询标准岗位历史版本，结果含code、data
     */
    Map<String, Object> invokeQueryStandardPosition(List<Long> stdPositionIds, Date effectDate);

    /**
     * 查询岗位历史版本，结果含code、data.hisdata
     */
    Map<String, Object> invokeQueryPositionHis(List<Long> positionIds, Date effectDate);

    /**
     * 查询职位历史版本，结果含code、data
     */
    Map<String, Object> invokeSelectJobHisinfo(List<Long> jobIds, Date effectDate);

    /**
     * 查询编制动态维度
     *
     * @param entityNumber 业务对象编码
     */
    StaffResponse<List<Map<String, String>>> queryStaffDynamicdimension(String entityNumber);

    /**
     * 查询人员离职时的任职档案
     */
    DynamicObject getQuitErManFile(Long personId);

    /**
     * 按职位和生效日期查询职位类长名称
     *
     * @return key：职位boid，value：职位类长名称
     */
    Map<Long, String> getJobClassLongNameByJobAndBsed(List<Long> jobBoIds, Date bsed);
}
