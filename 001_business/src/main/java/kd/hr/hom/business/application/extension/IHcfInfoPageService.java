package kd.hr.hom.business.application.extension;

/**
 * 候选人信息页面扩展：额外查询的属性
 */
public interface IHcfInfoPageService {

    /**
     * @return 额外查询的属性，逗号分隔
     */
    String getExtProperties();
}
