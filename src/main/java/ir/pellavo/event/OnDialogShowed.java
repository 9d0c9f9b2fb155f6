/*
 * No constructor sets dialogName, so it stays null until assigned directly.
 */
package ir.pellavo.event;

public class OnDialogShowed {
    public String dialogName;
}
