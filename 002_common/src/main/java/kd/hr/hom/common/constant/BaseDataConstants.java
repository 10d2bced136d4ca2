package kd.hr.hom.common.constant;

/**
 * 基础资料相关常量
 */
public interface BaseDataConstants {

    /** 国家地区：中国 */
    Long BD_COUNTRY_ID_CHINA = 1000001L;

    /** 受变动规则控制的入职单字段 */
    String[] RULEDATA_NAME = {"laborreltype", "laborrelstatus", "postype", "posstatus", "empgroup"};
}
