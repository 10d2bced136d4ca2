package kd.hr.hom.common.constant;

/**
 * 预置基础资料的id（id 与其编码同值）
 */
public interface BaseDataIdConstants {

    /** 证件类型：居民身份证 */
    Long HBSS_CREDENTIALSTYPE_1010 = 1010L;

    /** 证件类型：护照 */
    Long HBSS_CREDENTIALSTYPE_1020 = 1020L;

    /** 教育证书类型：毕业证书 */
    Long HBSS_EDUCERTTYPE_1010 = 1010L;

    /** 教育证书类型：学位证书 */
    Long HBSS_EDUCERTTYPE_1020 = 1020L;

    /** 教育证书类型：海外学历认证 */
    Long HBSS_EDUCERTTYPE_1030 = 1030L;

    /** 教育证书类型：学历证明 */
    Long HBSS_EDUCERTTYPE_1040 = 1040L;

    /** 教育证书类型：海外毕业证书 */
    Long HBSS_EDUCERTTYPE_1050 = 1050L;

    /** 院校：其他院校 */
    Long HBSS_COLLEGE_OTHER_SCHOOL = 99999L;

    /** 语言证书：其他证书 */
    Long HBSS_LANGUAGECERT_1420 = 1420L;

    /** 性别：男 */
    Long HBSS_SEX_1010 = 1010L;

    /** 性别：女 */
    Long HBSS_SEX_1020 = 1020L;

    /** 国籍：中国 */
    Long HBSS_NATIONALITY_1010 = 1010L;

    /** 入职类型：正式入职 */
    Long HBSS_ONBOARDTYPE_1010 = 1010L;

    /** 员工组：正式员工 */
    Long HBSS_EMPGROUP_1010 = 1010L;

    /** 挂靠类型：默认 */
    Long HBSS_DEPCYTYPE_1010 = 1010L;

    /** 用工状态：试用 */
    Long HBSS_LABORRELSTATUS_1020 = 1020L;

    /** 用工状态分类：试用 */
    Long HBSS_LABRELSTATUSCLS_1010 = 1010L;

    /** 用工状态分类：实习 */
    Long HBSS_LABRELSTATUSCLS_1040 = 1040L;

    /** 用工状态期间：试用期 */
    Long HBSS_LABRELSTATUSPRD_1020 = 1020L;

    /** 计薪关系：默认 */
    Long HBSS_PAYROLLACRELATION_1010 = 1010L;

    /** 业务领域：入职 */
    Long HBSS_BUSSINESSFIELD_103010 = 103010L;

    /** 业务类型：入职 */
    Long HRCS_BUSSINESSTYPE_1010 = 1010L;
}
