/*
 * Immutable menu entry holding a string tag, three int resource values for title, icon and color,
 * and a newFeature flag. All of them are fixed by the single constructor and exposed only through
 * getters.
 */
package ir.pellavo.model;

public class MenuItem {
    private String tag;
    private int titleRes;
    private int iconRes;
    private int colorRes;
    private boolean newFeature;

    public MenuItem(String tag, int titleRes, int iconRes, int colorRes, boolean newFeature) {
        this.tag = tag;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.colorRes = colorRes;
        this.newFeature = newFeature;
    }

    public String getTag() {
        return tag;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getColorRes() {
        return colorRes;
    }

    public boolean isNewFeature() {
        return newFeature;
    }
}
