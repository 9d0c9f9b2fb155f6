/*
 * Event giving the newly active tab position. Its type and package id stay -1 when the
 * one-argument constructor is used.
 */
package ir.pellavo.event;

public class ActiveTabChanged {

    private int tabPosition;
    private int type = -1;
    private int packageId = -1;

    public ActiveTabChanged(int tabPosition) {
        this.tabPosition = tabPosition;
    }

    public ActiveTabChanged(int tabPosition, int type, int packageId) {
        this.tabPosition = tabPosition;
        this.type = type;
        this.packageId = packageId;
    }

    public int getTabPosition() {
        return tabPosition;
    }

    public int getType() {
        return type;
    }

    public int getPackageId() {
        return packageId;
    }
}
