/*
 * Event reporting an upload outcome for a frame position, with the resulting UserPicture and a
 * success flag. The fields are public and also have setters and getters, so they can be read or
 * changed either way after construction. A failed upload may still carry a picture object, so
 * handlers should check the flag first.
 */
package ir.pellavo.event;

import ir.pellavo.model.rest.UserPicture;

public class PhotoUploadedEvent {

    /**
     * Frame index, stored as given without any range check.
     */
    public int framePosition;
    public UserPicture userPicture;
    public boolean uploadSuccessful;

    public void setFramePosition(int framePosition) {
        this.framePosition = framePosition;
    }

    public void setUploadSuccessful(boolean uploadSuccessful) {
        this.uploadSuccessful = uploadSuccessful;
    }

    public void setUserPicture(UserPicture userPicture) {
        this.userPicture = userPicture;
    }

    public PhotoUploadedEvent(int framePosition, UserPicture userPicture, boolean uploadSuccessful) {

        this.framePosition = framePosition;
        this.userPicture = userPicture;
        this.uploadSuccessful = uploadSuccessful;
    }

    public int getFramePosition() {
        return framePosition;
    }

    public UserPicture getUserPicture() {
        return userPicture;
    }

    public boolean isUploadSuccessful() {
        return uploadSuccessful;
    }
}
