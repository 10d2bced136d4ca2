/*
 * Contract for rolling back people-file data for one bill, returning a String.
 */
package kd.hr.hom.business.domain.service.hpfs;


/**
 * 人员档案（hpfs）数据领域服务
 */
public interface IHpfsDataDomainService {

    String dataRollback(Long billId, Long chgActionId, String billNo);
}
