// Stands in for the platform class kd.bos.mvc.SessionManager.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

/**
 * The open views of the session, by page id.
 */
public class SessionManager {

    /**
     * One instance for the whole process, unlike the platform's, which is per session.
     */
    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** Host: a view opened. */
    public void put(IFormView view) {
        views.put(view.getPageId(), view);
    }

    /** Host: a view closed. */
    public void remove(String pageId) {
        if (pageId != null) {
            views.remove(pageId);
        }
    }
}
