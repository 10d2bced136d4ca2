// Stands in for the platform class kd.bos.db.DBRoute.
package kd.bos.db;

import java.io.Serializable;

/**
 * The database of an app (the stand-in has one data store for all).
 */
public class DBRoute implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Never read in this stub, unlike the platform, where the route key picks the app's database.
     */
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
