package ir.pellavo.model;

/**
 * One option of a choose dialog: its text and the background drawable of its row (0 for none).
 */
public class ChooseDialogItem {
    private String name;
    private int background;

    public ChooseDialogItem(String name, int background) {
        this.name = name;
        this.background = background;
    }

    public String getName() {
        return name;
    }

    public int getBackground() {
        return background;
    }
}
