/*
 * TextView that draws its text in an icon font. The font is loaded from the asset path named by
 * font_icon_cartoony. The view also carries an extra int tagId that callers set and read freely.
 */
package ir.pellavo.ui.customui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import ir.pellavo.R;

/**
 * Custom TextView used to draw shape characters.
 */
public class ShapeView extends TextView {

    static public int DEFAULT_TEXT_SIZE = 100;
    private int tagId;

    public ShapeView(Context context) {
        super(context);
        init(context);
    }

    public ShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShapeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // A new Typeface is created from assets for each instance when it is built.
        setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_icon_cartoony)));
    }


    public int getTagId() {
        return tagId;
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }
}
