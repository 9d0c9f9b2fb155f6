/*
 * Store image read by Gson, whose full URL is built on demand from a shared prefix.
 */
package ir.pellavo.model.store;

import ir.pellavo.model.rest.UserPicture;

import java.io.Serializable;

/**
 * One image of a store item (an avatar or a sticker), read by Gson from "sub_items".
 */
public class StoreSubItem implements Serializable {
    private String image;

    public String getImageUrl() {
        return UserPicture.PREFIX + image;
    }
}
