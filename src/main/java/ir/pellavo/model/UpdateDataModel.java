/*
 * Mutable carrier for an application update prompt. It holds an ApplicationUpdateStatus plus
 * download links, button texts, flags for showing the support button and the change log, a
 * change-log array, a message type, a title and a description. It is built either fully through
 * the twelve-argument constructor or with only the status and then filled through setters. Getters
 * return fields exactly as stored, so the change-log array is shared with whoever passed it in.
 */
package ir.pellavo.model;

import ir.pellavo.model.rest.ApplicationUpdateStatus;

public class UpdateDataModel {
    private ApplicationUpdateStatus updateStatus;
    private String lastApkLink;
    private String lastMarketApkLink;
    private boolean showSupportButton;
    private boolean showChangeLog;
    private String[] changeLog;
    private String supportButtonText;
    private String directDownloadButtonText;
    private String marketDownloadButtonText;
    private String messageType;
    private String title;
    private String description;

    /**
     * Stores the caller's array reference, so later edits to that array show through getChangeLog.
     */
    public void setChangeLog(String[] changeLog) {
        this.changeLog = changeLog;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDirectDownloadButtonText(String directDownloadButtonText) {
        this.directDownloadButtonText = directDownloadButtonText;
    }

    public void setLastApkLink(String lastApkLink) {
        this.lastApkLink = lastApkLink;
    }

    public void setLastMarketApkLink(String lastMarketApkLink) {
        this.lastMarketApkLink = lastMarketApkLink;
    }

    public void setMarketDownloadButtonText(String marketDownloadButtonText) {
        this.marketDownloadButtonText = marketDownloadButtonText;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setShowChangeLog(boolean showChangeLog) {
        this.showChangeLog = showChangeLog;
    }

    public void setShowSupportButton(boolean showSupportButton) {
        this.showSupportButton = showSupportButton;
    }

    public void setSupportButtonText(String supportButtonText) {
        this.supportButtonText = supportButtonText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdateStatus(ApplicationUpdateStatus updateStatus) {
        this.updateStatus = updateStatus;
    }

    /**
     * Arguments are positional, and eight of the twelve are Strings, so swapping two text
     * arguments still compiles. Keep this order: status, apk link, market apk link, support flag,
     * change-log flag, change log, support text, direct text, market text, message type, title,
     * description.
     */
    public UpdateDataModel(ApplicationUpdateStatus updateStatus, String lastApkLink, String lastMarketApkLink, boolean showSupportButton, boolean showChangeLog, String[] changeLog, String supportButtonText, String directDownloadButtonText, String marketDownloadButtonText, String messageType, String title, String description) {
        this.updateStatus = updateStatus;
        this.lastApkLink = lastApkLink;
        this.lastMarketApkLink = lastMarketApkLink;
        this.showSupportButton = showSupportButton;
        this.showChangeLog = showChangeLog;
        this.changeLog = changeLog;
        this.supportButtonText = supportButtonText;
        this.directDownloadButtonText = directDownloadButtonText;
        this.marketDownloadButtonText = marketDownloadButtonText;
        this.messageType = messageType;
        this.title = title;
        this.description = description;
    }

    /**
     * Sets only the status; links, texts, changeLog, messageType, title and description stay null,
     * and both show flags stay false until setters run.
     */
    public UpdateDataModel(ApplicationUpdateStatus updateStatus) {
        this.updateStatus = updateStatus;
    }

    public ApplicationUpdateStatus getUpdateStatus() {
        return updateStatus;
    }

    public String getLastApkLink() {
        return lastApkLink;
    }

    public String getLastMarketApkLink() {
        return lastMarketApkLink;
    }

    /**
     * False unless set through the full constructor or setShowSupportButton.
     */
    public boolean isShowSupportButton() {
        return showSupportButton;
    }

    public boolean isShowChangeLog() {
        return showChangeLog;
    }

    /**
     * Null after the status-only constructor unless setChangeLog has run.
     */
    public String[] getChangeLog() {
        return changeLog;
    }

    public String getSupportButtonText() {
        return supportButtonText;
    }

    public String getDirectDownloadButtonText() {
        return directDownloadButtonText;
    }

    public String getMarketDownloadButtonText() {
        return marketDownloadButtonText;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
