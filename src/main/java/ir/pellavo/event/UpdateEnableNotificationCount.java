/*
 * Event whose public isUpdated flag is false until assigned.
 */
package ir.pellavo.event;

public class UpdateEnableNotificationCount {
    public boolean isUpdated;
}
