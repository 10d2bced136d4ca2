// Stands in for the platform class kd.sdk.hr.hpfs.business.config.repository.DevParamConfigRepository.
package kd.sdk.hr.hpfs.business.config.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员档案开发参数（实体 hpfs_devparamconfig：businesskey、businessvalue）
 */
public class DevParamConfigRepository {

    public static final String ENTITY = "hpfs_devparamconfig";

    /**
     * 按业务键取参数；未配置时返回一个空参数（businessvalue 为空）
     */
    public static DynamicObject queryConfigByBusinessKey(String businessKey) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        DynamicObject config = helper.loadDynamicObject(new QFilter("businesskey", "=", businessKey));
        return config == null ? helper.generateEmptyDynamicObject() : config;
    }
}
