package kd.hr.hom.common.constant;

/**
 * 候选人地址类型（hbss_addresstype）的id
 */
public interface HcfCandidateConstants {

    /** 户籍地址 */
    Long ADDRESSTYPE_CN_HUKOUID = 1010L;

    /** 家庭地址 */
    Long ADDRESSTYPE_CN_PERSONID = 1020L;

    /** 通讯地址 */
    Long ADDRESSTYPE_CN_COMMUID = 1030L;
}
