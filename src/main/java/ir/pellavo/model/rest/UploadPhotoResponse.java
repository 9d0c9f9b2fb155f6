/*
 * Upload reply with the resulting UserPicture list and an achievements list, each read through its
 * getter.
 */
package ir.pellavo.model.rest;

import java.io.Serializable;
import java.util.List;

public class UploadPhotoResponse  implements Serializable{



    private List<UserPicture> images;
    private List<Achievements> achievement;

    public List<UserPicture> getImages() {
        return images;
    }

    public List<Achievements> getAchievement() {
        return achievement;
    }
}
