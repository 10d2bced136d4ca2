/*
 * Holds fixed comma-separated field lists for loading onboarding records: the activity header, the
 * check-in details, and the few fields an onboarding operation needs.
 */
package kd.hr.hom.common.constant;

public interface OnbrdSelectPropertiesConstants {

    String ACTIVITY_HEAD_PROPERTIES = "name,billno,barcode,org.name,creator.name,createtime,picturefield,resumeno,gender,"
            + "phone,peremail,validuntil,starttime,effectdate,enrollstatus,laborrelstatus,aposition.name,acompany.name,aadminorg.name,"
            + "checkinstatus,candidate.number,onbrdtype.name,picturefield,processstatus,handler.picturefield,handler.name,apositiontype,"
            + "stdposition.name,ajob.name,viewtype";

    String CHECKIN_INFO_PROPERTIES = "preenrollstatus,preeneffectdate,preenonbrdtcity,effectdate,"
            + "onbrdtcity,checkintype,nocheckintimes,ischeckinexception,exceptioncause,checkinstatus,preenonbrdtcity.id,enrollstatus";

    /**
     * The narrowest list, with status fields plus the org reference and its number.
     */
    String ONRBD_OPERATION_PROPERTIES = "checkinstatus,enrollstatus,org.number,preenrollstatus,org";
}
