package ir.pellavo.event;

public class MoreOptionItemClicked {
    private String action;

    public MoreOptionItemClicked(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
