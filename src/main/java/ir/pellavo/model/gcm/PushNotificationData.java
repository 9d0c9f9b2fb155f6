/*
 * Carries the payload of a push notification as a flat set of public fields: sender and receiver
 * identities, display text and images, timing values, flags and an embedded WsChat. GcmMessage and
 * OneSignalMessage each hold one instance as their data field. Every field has a plain setter and
 * getter, but because the fields are public, code can also read or write them directly. Nothing
 * validates or links the values, so any field left unset keeps its Java default.
 */
package ir.pellavo.model.gcm;

import ir.pellavo.model.websocket.WsChat;

public class PushNotificationData {

    /**
     * Every String field defaults to null, so code reading any text field must allow for it being
     * absent.
     */
    public String action;
    public String title;
    public String description;
    public String url;
    public String senderUserName;
    /**
     * The two GCM ids are strings and the receiverId and senderId fields below are ints, so each
     * kind of identity has to be set on its own.
     */
    public String senderGcmId;
    public String receiverGcmId;
    /**
     * Integer ids default to 0, so an unset id cannot be told apart from an id of 0.
     */
    public int receiverId;
    public int senderId;
    public String senderName;
    public String icon;
    public String senderAvatar;
    public String senderLocation;
    public String bigImage;
    /**
     * Primitive, so it reads 0 when unset, unlike the boxed sendTime.
     */
    public long specialTime;
    /**
     * age and sex are plain ints with no range check; an unset value reads 0.
     */
    public int age;
    public int sex;
    /**
     * Embedded object that stays null unless setWsChat or a direct assignment fills it.
     */
    public WsChat wsChat;
    public String pageName;
    public String categoryId;
    public String saved;
    /**
     * Boxed so that an unset time is null; assigning getSendTime() to a long unboxes it and throws
     * NullPointerException when it was never set.
     */
    public Long sendTime;
    /**
     * This flag and the two boolean flags below default to false.
     */
    public boolean startPlaying;
    /**
     * Kept apart from the id inside OneSignalOpenTrackerModel; nothing here copies one into the
     * other.
     */
    public String oneSignalNotificationId;
    public String deliverType;
    public boolean showDialog;
    public boolean showDetail;
    public String extra;
    public String buttonText;

    public void setAction(String action) {
        this.action = action;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setBigImage(String bigImage) {
        this.bigImage = bigImage;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setDeliverType(String deliverType) {
        this.deliverType = deliverType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setOneSignalNotificationId(String oneSignalNotificationId) {
        this.oneSignalNotificationId = oneSignalNotificationId;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setReceiverGcmId(String receiverGcmId) {
        this.receiverGcmId = receiverGcmId;
    }

    public void setReceiverId(int receiverId) {
        this.receiverId = receiverId;
    }

    public void setSaved(String saved) {
        this.saved = saved;
    }

    /**
     * Accepts null, which clears a time set earlier.
     */
    public void setSendTime(Long sendTime) {
        this.sendTime = sendTime;
    }

    public void setSenderAvatar(String senderAvatar) {
        this.senderAvatar = senderAvatar;
    }

    public void setSenderGcmId(String senderGcmId) {
        this.senderGcmId = senderGcmId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public void setSenderLocation(String senderLocation) {
        this.senderLocation = senderLocation;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setSenderUserName(String senderUserName) {
        this.senderUserName = senderUserName;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setShowDetail(boolean showDetail) {
        this.showDetail = showDetail;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    public void setSpecialTime(long specialTime) {
        this.specialTime = specialTime;
    }

    public void setStartPlaying(boolean startPlaying) {
        this.startPlaying = startPlaying;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWsChat(WsChat wsChat) {
        this.wsChat = wsChat;
    }

    public int getSenderId() {
        return senderId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getSenderGcmId() {
        return senderGcmId;
    }

    public String getReceiverGcmId() {
        return receiverGcmId;
    }

    public int getReceiverId() {
        return receiverId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getSenderUserName() {
        return senderUserName;
    }

    public String getSenderLocation() {
        return senderLocation;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }

    public String getIcon() {
        return icon;
    }

    public String getBigImage() {
        return bigImage;
    }

    public String getAction() {
        return action;
    }

    public String getPageName() {
        return pageName;
    }

    public WsChat getWsChat() {
        return wsChat;
    }

    public long getSpecialTime() {
        return specialTime;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public int getAge() {
        return age;
    }

    public int getSex() {
        return sex;
    }

    public String getSaved() {
        return saved;
    }

    public boolean isStartPlaying() {
        return startPlaying;
    }

    public boolean isShowDetail() {
        return showDetail;
    }

    public boolean isShowDialog() {
        return showDialog;
    }

    public String getOneSignalNotificationId() {
        return oneSignalNotificationId;
    }

    public String getDeliverType() {
        return deliverType;
    }

    public String getExtra() {
        return extra;
    }

    public String getButtonText() {
        return buttonText;
    }

    /**
     * May return null when no send time was set.
     */
    public Long getSendTime() {
        return sendTime;
    }
}
