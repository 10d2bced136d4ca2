package kd.hr.hom.common.constant;

/**
 * 人员档案变动操作（hpfs_chgaction）
 */
public interface HpfsChgConstants {

    /** 正式入职 */
    Long CHANGE_ACTION_ID_FORMAL = 1010L;

    /** 实习入职 */
    Long CHANGE_ACTION_ID_INTERN = 1020L;
}
