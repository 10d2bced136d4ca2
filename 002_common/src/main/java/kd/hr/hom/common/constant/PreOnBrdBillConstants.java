/*
 * Holds the entity keys for the pre-onboarding base bill and for two employee-status base data
 * entities.
 */
package kd.hr.hom.common.constant;

public interface PreOnBrdBillConstants {

    String HOM_PREONBRDBASEBILL = "hom_preonbrdbasebill";

    /**
     * 雇员状态数据中心
     */
    String HBSS_LABRELSTATUSCLS = "hbss_labrelstatuscls";


    /**
     * 雇员状态主类
     */
    String HBSS_LABORRELSTATUS = "hbss_laborrelstatus";
}
