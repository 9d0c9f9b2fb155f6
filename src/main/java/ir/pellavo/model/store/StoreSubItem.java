package ir.pellavo.model.store;

import com.google.gson.annotations.SerializedName;

public class StoreSubItem {
    @SerializedName("image_url")
    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }
}
