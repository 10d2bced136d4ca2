// Stands in for the platform class kd.bos.ext.form.control.MapControl.
package kd.bos.ext.form.control;

import java.util.Map;

import kd.bos.ext.form.control.events.MapSelectEvent;
import kd.bos.ext.form.control.events.MapSelectListener;
import kd.bos.ext.form.dto.MapSelectPointOption;
import kd.bos.form.control.Control;

/** A map: keeps the address or point the plug-in last showed on it. */
public class MapControl extends Control {

    private String address;
    private MapSelectPointOption point;

    public String getAddress() {
        return address;
    }

    public void selectAddress(String address) {
        this.address = address;
    }

    public MapSelectPointOption getPoint() {
        return point;
    }

    public void selectPoint(MapSelectPointOption point) {
        this.point = point;
    }

    public void addSelectListener(MapSelectListener listener) {
        addListener(MapSelectListener.class, listener);
    }

    /** The user picked a place on the map (point: the place, e.g. its address and a "point" map of lat/lng). */
    public void select(Map<String, Object> point) {
        MapSelectEvent evt = new MapSelectEvent(this, point);
        for (MapSelectListener listener : getListeners(MapSelectListener.class)) {
            listener.select(evt);
        }
    }
}
