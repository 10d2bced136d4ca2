package kd.sdk.hr.hom.business.msg;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按消息渠道（短信、邮件等）发送入职消息
 */
public interface IMsgParamService {

    /**
     * @param targetInfoMap 接收人信息，如 phone、email 各自的列表
     * @param msgTemplate 消息模板
     * @param bizDataObj 业务单据
     * @param replaceMap 模板变量的替换值
     * @return 是否已发送
     */
    boolean sendMessage(Map<String, List<String>> targetInfoMap, DynamicObject msgTemplate, DynamicObject bizDataObj,
            Map<String, String> replaceMap);
}
