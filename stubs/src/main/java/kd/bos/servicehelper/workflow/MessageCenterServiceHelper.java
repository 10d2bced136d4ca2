// Stands in for the platform class kd.bos.servicehelper.workflow.MessageCenterServiceHelper.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 消息中心。宿主中消息不推送给用户，而是记入实体 bos_msg_record：
 * title、content、type、notifytype、userids（以逗号连接）、contenturl、entitynumber、templatenumber、
 * tag、source、params（JSON）、sendtime；记录 id 即消息 id。
 */
public class MessageCenterServiceHelper {

    public static final String ENTITY = "bos_msg_record";

    /**
     * @return 消息 id
     */
    public static long sendMessage(MessageInfo message) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        DynamicObject record = helper.generateEmptyDynamicObject();
        record.set("title", message.getTitle() != null ? message.getTitle() : text(message.getMessageTitle()));
        record.set("content", message.getContent() != null ? message.getContent() : text(message.getMessageContent()));
        record.set("type", message.getType());
        record.set("notifytype", message.getNotifyType());
        List<String> userIds = new ArrayList<>();
        if (message.getUserIds() != null) {
            message.getUserIds().forEach(userId -> userIds.add(String.valueOf(userId)));
        }
        record.set("userids", String.join(",", userIds));
        record.set("contenturl", message.getContentUrl());
        record.set("entitynumber", message.getEntityNumber());
        record.set("templatenumber", message.getTemplateNumber());
        record.set("tag", message.getTag() != null ? message.getTag() : text(message.getMessageTag()));
        record.set("source", message.getSource());
        record.set("params", message.getParams() == null ? null : JSON.toJSONString(message.getParams()));
        record.set("sendtime", message.getSendTime() == null ? new Date() : message.getSendTime());
        helper.saveOne(record);
        return record.getLong("id");
    }

    /**
     * @return success（总是 true）与 data（各消息 id）
     */
    public static Map<String, Object> batchSendMessages(List<MessageInfo> messages) {
        List<Long> ids = new ArrayList<>(messages.size());
        for (MessageInfo message : messages) {
            ids.add(sendMessage(message));
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", ids);
        return result;
    }

    private static String text(LocaleString localeString) {
        return localeString == null ? null : localeString.getLocaleValue();
    }
}
