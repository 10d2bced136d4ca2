// Stands in for the platform class kd.bos.form.control.ImageList.
package kd.bos.form.control;

public class ImageList extends Control {

    private String[] imageUrls = new String[0];

    public void setImageUrls(String[] imageUrls) {
        this.imageUrls = imageUrls == null ? new String[0] : imageUrls.clone();
    }
}
