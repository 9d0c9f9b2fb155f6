/*
 * Event carrying a chosen color string, readable directly or through its getter.
 */
package ir.pellavo.event;

public class SelectedColor {

    public String color;

    public SelectedColor(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }
}
