/*
 * Adds the message-center link parameter to a template parameter map. The link is taken from the
 * message's content URL, but only when the map lacks that key and the URL is non-empty.
 */
package kd.hr.hom.business.application.utils;

import java.util.Map;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.common.entity.MessageDTO;

/**
 * 消息模板的特殊参数
 */
public class MessageParamBuildUtil {

    /** 消息中心链接参数 */
    private static final String MC_URL = "mc_url";

    public static void buildSpecialParam(Map<String, Object> params, MessageDTO messageDto) {
        if (!params.containsKey(MC_URL) && HRStringUtils.isNotEmpty(messageDto.getContentUrl())) {
            params.put(MC_URL, messageDto.getContentUrl());
        }
    }
}
