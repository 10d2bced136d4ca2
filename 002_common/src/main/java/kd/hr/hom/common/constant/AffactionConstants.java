package kd.hr.hom.common.constant;

/**
 * 入职默认的变动操作（hpfs_chgaction）
 */
public interface AffactionConstants {

    /** 入职（旧变动模型） */
    Long HOM_AFFACTION = 1010L;

    /** 入职（新变动模型） */
    Long HOM_AFFACTION_NEW = 1030L;
}
