// Stands in for the platform class kd.bos.form.IClientViewProxy.
package kd.bos.form;

import java.util.List;

public interface IClientViewProxy {

    void addAction(String actionName, Object param);

    void removeAction(String actionName);

    void setFieldProperty(String key, String property, Object value);

    void setEntryProperty(String key, String property, Object value);

    List<Object> getActionResult();
}
