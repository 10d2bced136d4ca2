package kd.hr.hom.common.constant;

/**
 * 候选人证件类型（hbss_credentialstype）的id
 */
public interface HcfCanCreConstants {

    /** 居民身份证 */
    Long CREDENTIALSTYPE_ID_IDCARD = 1010L;

    /** 护照 */
    Long CREDENTIALSTYPE_ID_PASSPORT = 1020L;

    /** 港澳居民居住证 */
    Long NUMBER_1030_S_ID = 1030L;

    /** 台湾居民居住证 */
    Long NUMBER_1040_S_ID = 1040L;

    /** 外国人永久居留身份证 */
    Long CREDENTIALSTYPE_ID_PERMANENTLIVE = 1050L;

    /** 港澳居民来往内地通行证 */
    Long CREDENTIALSTYPE_ID_HKANDMCPASS = 1060L;

    /** 台湾居民来往大陆通行证 */
    Long CREDENTIALSTYPE_ID_TAIWANPASS = 1070L;

    /** 军官证 */
    Long NUMBER_1080_S_ID = 1080L;

    /** 往来港澳通行证 */
    Long NUMBER_1090_S_ID = 1090L;

    /** 往来台湾通行证 */
    Long NUMBER_1100_S_ID = 1100L;

    /** 驾驶证 */
    Long NUMBER_1110_S_ID = 1110L;

    /** 外国人工作许可证（A类） */
    Long NUMBER_1120_S_ID = 1120L;

    /** 外国人工作许可证（B类） */
    Long NUMBER_1130_S_ID = 1130L;

    /** 外国人工作许可证（C类） */
    Long NUMBER_1140_S_ID = 1140L;

    /** 其他证件的默认图片配置 */
    Long NUMBER_DEFAULT_ID = 0L;
}
