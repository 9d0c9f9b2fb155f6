// Stand-in for the lucky wheel library's LuckyItem (not served): one slot of a LuckyWheelView,
// with its icon, text (size in pixels) and background colour.
package rubikstudio.library.model;

import android.graphics.Bitmap;

public class LuckyItem {

    public int type;
    public Bitmap icon;
    public String code;
    public String text;
    public int textSize;
    public int color;

    public LuckyItem(int type, Bitmap icon, String code, String text, int textSize, int color) {
        this.type = type;
        this.icon = icon;
        this.code = code;
        this.text = text;
        this.textSize = textSize;
        this.color = color;
    }
}
