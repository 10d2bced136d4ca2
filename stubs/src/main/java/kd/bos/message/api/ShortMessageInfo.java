// Stands in for the platform class kd.bos.message.api.ShortMessageInfo.
package kd.bos.message.api;

import java.util.List;

/**
 * 一条短信：手机号与内容
 */
public class ShortMessageInfo {

    private List<String> phone;

    private String message;

    public List<String> getPhone() {
        return phone;
    }

    public void setPhone(List<String> phone) {
        this.phone = phone;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
