package kd.hr.hom.business.application.page;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 教育经历页面服务
 */
public interface IEduPageService {

    /**
     * 学历是否为高中及以下（配置项lower_edu_id中的学历）
     *
     * @param eduExp 含学历字段educationid的教育经历
     */
    boolean checkEduIsHighSchool(DynamicObject eduExp);

    /**
     * 学历编码转为学历id
     *
     * @return 学历id，找不到时返回空串
     */
    String educationNumberToId(String educationNumber);
}
