package ir.pellavo.model;

public class MoreOptionItem {
    private String action;
    private String icon;
    private String text;

    public MoreOptionItem(String action, String icon, String text) {
        this.action = action;
        this.icon = icon;
        this.text = text;
    }

    public String getAction() {
        return action;
    }

    public String getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }
}
