package kd.hr.hom.common.constant;

/**
 * 信息采集配置：预置信息分组的id
 */
public interface CollectConfigConstant {

    /** 证件信息 */
    Long GROUP_ID_CANCRE = 1247809374760493056L;

    /** 教育经历 */
    Long GROUP_ID_CANEDUEXP = 1247809451256209408L;

    /** 银行卡信息 */
    Long GROUP_ID_CANBANKCARD = 1247809526980172800L;
}
