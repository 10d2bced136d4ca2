/*
 * Pairs onboarding-bill field keys with display names and resource keys, so messages about fields
 * under change-action rules can show a localized name instead of the raw key.
 */
package kd.hr.hom.business.application.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 受变动操作规则控制的入职单字段
 */
public enum OnboardChgEnum {

    LABORRELTYPE("laborreltype", "用工关系类型", "OnboardChgEnum_0"),

    LABORRELSTATUS("laborrelstatus", "用工关系状态", "OnboardChgEnum_1"),

    POSTYPE("postype", "任职类型", "OnboardChgEnum_2"),

    POSSTATUS("posstatus", "任职状态", "OnboardChgEnum_3"),

    EMPGROUP("empgroup", "员工类别", "OnboardChgEnum_4");

    private final String num;

    private final String name;

    private final String resKey;

    OnboardChgEnum(String num, String name, String resKey) {
        this.num = num;
        this.name = name;
        this.resKey = resKey;
    }

    /**
     * 按字段标识取字段名称，未登记的字段返回字段标识本身
     */
    public static String getNameByNum(String num) {
        // Linear scan over the constants; on a match the name is loaded through ResManager with
        // the constant's resource key in the hr-hom-business project.
        for (OnboardChgEnum chgEnum : values()) {
            if (chgEnum.num.equals(num)) {
                return ResManager.loadKDString(chgEnum.name, chgEnum.resKey, "hr-hom-business", new Object[0]);
            }
        }
        // Unregistered keys come back unchanged, for example "gender" returns "gender"; a null key
        // matches nothing and returns null.
        return num;
    }
}
