package kd.hr.hom.business.application.extension;

/**
 * 家庭成员页面扩展
 */
public interface ICanFamilyService {

    /**
     * @return 替换默认查询属性的属性串，逗号分隔，为空时不替换
     */
    String getCanFamilyExtProperties();
}
