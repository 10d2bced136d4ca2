// Stands in for the platform class kd.bos.ext.form.dto.MapSelectPointOption.
package kd.bos.ext.form.dto;

/** A point to show on a map. */
public class MapSelectPointOption {

    private double lat;
    private double lng;
    private String title;
    private String province;
    private String city;
    private String address;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
