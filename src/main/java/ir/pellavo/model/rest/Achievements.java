/*
 * Serializable holder of an achievement's id, texts, image name, target count and progress. The
 * constructor sets the values and getters read them. It also derives a whole-number percentage and
 * a full image URL.
 */
package ir.pellavo.model.rest;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Achievements implements Serializable {

    private int id;
    private String title;
    private String description;
    private String image;
    private int count;
    /**
     * The JSON key limited_count fills this boolean.
     */
    @SerializedName("limited_count")
    private boolean limited;
    private boolean finished;
    private int process;

    public Achievements(int id, String title, String description, String image, int count, boolean limited, boolean finished, int process) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.image = image;
        this.count = count;
        this.limited = limited;
        this.finished = finished;
        this.process = process;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public int getCount() {
        return count;
    }

    public boolean isLimited() {
        return limited;
    }

    public boolean isFinished() {
        return finished;
    }

    public int getProcess() {
        return process;
    }

    /**
     * Divides as float, then truncates: process 3 of count 4 gives 75, and 2 of 3 gives 66. A
     * count of 0 or below returns 0 and never divides.
     */
    public int getProgressPercent() {
        if (count > 0)
            return (int) (((float) process / count) * 100);

        return 0;
    }

    /**
     * Prepends UserPicture.PREFIX to the image name; a null image yields the prefix followed by
     * the text null.
     */
    public String getImageUrl() {
        return UserPicture.PREFIX + image;
    }
}
