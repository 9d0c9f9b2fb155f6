/*
 * Holds a list of UserPicture entries; the setter stores the given list itself, not a copy.
 */
package ir.pellavo.model.rest;

import java.util.List;

public class ImageResponse {

    private List<UserPicture> images;

    public void setImages(List<UserPicture> images) {
        this.images = images;
    }

    public List<UserPicture> getImages() {
        return images;
    }
}
