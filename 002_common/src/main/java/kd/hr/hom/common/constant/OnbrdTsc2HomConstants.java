/*
 * Holds the field keys and short code values used when external records are turned into onboarding
 * data: creator, modifier, recruit type, recruit source, data source, the letters A to C, and a
 * retry flag held as text.
 */
package kd.hr.hom.common.constant;

public interface OnbrdTsc2HomConstants {

    String APPFILEID = "appfileid";
    String RECRUITTYPE = "recruittype";
    String RECRUITSOURCE = "recruitsource";
    String DATASOURCE = "datasource";
    String CREATOR = "creator";
    String MODIFIER = "modifier";
    String STR_A = "A";
    String STR_B = "B";
    String STR_C = "C";
    /**
     * Retry flag held as text: 1 allows a retry, 2 does not.
     */
    String STR_CAN_RETRY = "1";
    String STR_CAN_NOT_RETRY = "2";

}
