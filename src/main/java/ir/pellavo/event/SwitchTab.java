/*
 * Event carrying the tab position to switch to, fixed at construction.
 */
package ir.pellavo.event;

public class SwitchTab {

    private int tabPosition;

    public SwitchTab(int tabPosition) {
        this.tabPosition = tabPosition;
    }

    public int getTabPosition() {
        return tabPosition;
    }
}
