// Stands in for the platform class kd.bos.mvc.form.ClientViewProxy.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

/**
 * The actions a view sends to its client, kept in order: each is a map {"a": action name, "p": parameter}.
 */
public class ClientViewProxy implements IClientViewProxy {

    private final List<Object> actions = new ArrayList<>();

    @Override
    public void addAction(String actionName, Object param) {
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("a", actionName);
        action.put("p", param);
        actions.add(action);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void removeAction(String actionName) {
        actions.removeIf(action -> actionName.equals(((Map<String, Object>) action).get("a")));
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("key", key);
        param.put("property", property);
        param.put("value", value);
        addAction("setFieldProperty", param);
    }

    @Override
    public void setEntryProperty(String key, String property, Object value) {
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("key", key);
        param.put("property", property);
        param.put("value", value);
        addAction("setEntryProperty", param);
    }

    @Override
    public List<Object> getActionResult() {
        return new ArrayList<>(actions);
    }
}
