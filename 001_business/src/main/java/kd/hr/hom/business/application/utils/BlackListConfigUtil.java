/*
 * Reads the blacklist settings for one organisation from the app parameter store and packs them
 * into a BlacklistConfigDTO. The DTO holds one on/off flag plus two sets of four field switches,
 * one set for the blocking level and one for the warning level. Each switch is stored under its
 * own parameter key, given by the constants below. Every lookup goes through
 * HomAppConfigUtil.getHomAppParam with the same org id.
 */
package kd.hr.hom.business.application.utils;

import kd.hr.hom.common.entity.BlacklistConfigDTO;

/**
 * 黑名单配置
 */
public class BlackListConfigUtil {

    /**
     * 是否启用黑名单拦截
     */
    public static final String ENABLE_BLACKLIST_VALID = "enableblacklistvalid";

    /**
     * 拦截：需校验名称
     */
    public static final String E_NAME_CHECK = "enamecheck";

    /**
     * 拦截：需校验证件号码
     */
    public static final String E_CERTIFICATE_TYPE_CHECK = "ecertificatetypecheck";

    /**
     * 拦截：需校验电话号码
     */
    public static final String E_PHONE_CHECK = "ephonecheck";

    /**
     * 拦截：需校验邮箱
     */
    public static final String E_EMAIL_CHECK = "eemailcheck";

    /**
     * 警告：需校验名称
     */
    public static final String W_NAME_CHECK = "wnamecheck";

    /**
     * 警告：需校验证件号码
     */
    public static final String W_CERTIFICATE_TYPE_CHECK = "wcertificatetypecheck";

    /**
     * 警告：需校验电话号码
     */
    public static final String W_PHONE_CHECK = "wphonecheck";

    /**
     * 警告：需校验邮箱
     */
    public static final String W_EMAIL_CHECK = "wemailcheck";

    /**
     * Only a stored Boolean.TRUE counts as on, so a missing or non-Boolean parameter reads as
     * false for the flag and for every field switch.
     */
    public static BlacklistConfigDTO getBlackListConfig(Long orgId) {
        BlacklistConfigDTO blacklistConfig = new BlacklistConfigDTO();
        Object homAppParam = HomAppConfigUtil.getHomAppParam(ENABLE_BLACKLIST_VALID, orgId);

        blacklistConfig.setEnableBlacklistValid(Boolean.TRUE.equals(homAppParam));

        // 未开启该功能，直接返回
        if(Boolean.FALSE.equals(homAppParam)){
            // Returns early only when the stored value is exactly Boolean.FALSE, and then neither
            // field set is assigned here. A null value leaves the flag false, yet it still falls
            // through and reads all eight switches.
            return blacklistConfig;
        }

        // 装配 拦截校验
        BlacklistConfigDTO.ValidFieldDTO eValidFieldDto = new BlacklistConfigDTO.ValidFieldDTO();
        // Name, certificate, phone and email switches for the blocking level; each one is a
        // separate parameter read for the same org.
        eValidFieldDto.setName(Boolean.TRUE.equals(HomAppConfigUtil.getHomAppParam(E_NAME_CHECK, orgId)));
        eValidFieldDto.setCertificate(Boolean.TRUE.equals(HomAppConfigUtil.getHomAppParam(E_CERTIFICATE_TYPE_CHECK, orgId)));
        eValidFieldDto.setPhone(Boolean.TRUE.equals(HomAppConfigUtil.getHomAppParam(E_PHONE_CHECK, orgId)));
        eValidFieldDto.setEmail(Boolean.TRUE.equals(HomAppConfigUtil.getHomAppParam(E_EMAIL_CHECK, orgId)));

        // 装配 警告校验
        BlacklistConfigDTO.ValidFieldDTO wValidFieldDto = new BlacklistConfigDTO.ValidFieldDTO();
        wValidFieldDto.setName(Boolean.TRUE.equals(HomAppConfigUtil.getHomAppParam(W_NAME_CHECK, orgId)));
        wValidFieldDto.setCertificate(Boolean.TRUE.equals(HomAppConfigUtil.getHomAppParam(W_CERTIFICATE_TYPE_CHECK, orgId)));
        wValidFieldDto.setPhone(Boolean.TRUE.equals(HomAppConfigUtil.getHomAppParam(W_PHONE_CHECK, orgId)));
        wValidFieldDto.setEmail(Boolean.TRUE.equals(HomAppConfigUtil.getHomAppParam(W_EMAIL_CHECK, orgId)));

        // Both field sets are attached only on this path, after all eight lookups have run.
        blacklistConfig.setErrorValidFieldDto(eValidFieldDto);
        blacklistConfig.setWarnValidFieldDto(wValidFieldDto);

        return blacklistConfig;
    }
}
