package ir.pellavo.model;

/**
 * One home slider post, read with Gson from the slider message. userId 0 and a negative
 * categoryId mean none.
 */
public class MainSliderPost {
    private String action;
    private String imagePath;
    private String pageName;
    private String url;
    private int userId;
    private int categoryId = -1;

    public MainSliderPost(String action, String imagePath) {
        this.action = action;
        this.imagePath = imagePath;
    }

    public String getAction() {
        return action;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getPageName() {
        return pageName;
    }

    public String getUrl() {
        return url;
    }

    public int getUserId() {
        return userId;
    }

    public int getCategoryId() {
        return categoryId;
    }
}
