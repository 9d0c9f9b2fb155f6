/*
 * Describes one placed text element of a drawing: an id, its pivot, translation, scale and
 * rotation, the text with its size and color, and the sender's screen size. All fields are set
 * once through the constructor and exposed only through getters, so the class offers no way to
 * change an instance after creation.
 */
package ir.pellavo.model.websocket;

public class UserShapeDrawing {
    private int id;
    private float pivotX;
    private float pivotY;
    private float translationX;
    private float translationY;
    private float scaleX;
    private float scaleY;
    private float rotaitoin;
    private String text;
    private float textSize;
    private int color;
    private int userScreensize;

    /**
     * All twelve arguments are positional and seven of them are floats, so swapping the pivot,
     * translation or scale pairs still compiles; textSize follows text, and color and
     * userScreensize come last.
     */
    public UserShapeDrawing(int id, float pivotX, float pivotY, float translationX, float translationY, float scaleX, float scaleY, float rotaitoin, String text, float textSize,int color,int userScreensize) {
        this.id = id;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.translationX = translationX;
        this.translationY = translationY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.rotaitoin = rotaitoin;
        this.text = text;
        this.textSize=textSize;
        this.color=color;
        this.userScreensize=userScreensize;
    }

    public int getId() {
        return id;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public float getTranslationX() {
        return translationX;
    }

    public float getTranslationY() {
        return translationY;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getRotaitoin() {
        return rotaitoin;
    }

    public String getText() {
        return text;
    }

    public int getUserScreensize() {
        return userScreensize;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getColor() {
        return color;
    }
}
