/*
 * Bundles the fields sent with chat operations: a token, sender and receiver ids, a WsChat
 * payload, a user-detail string and the sender's FCM token. Three constructors fill different
 * subsets, and any field left out keeps its default of null or 0. Getters are the only read path.
 */
package ir.pellavo.model.websocket;

public class ChatRequestBody {

    private String token;
    private int userId;
    private int recieverId;
    private WsChat wsChat;
    private String userDetail;
    private String senderFCMToken;

    public int getUserId() {
        return userId;
    }

    public int getRecieverId() {
        return recieverId;
    }

    public String getSenderFCMToken() {
        return senderFCMToken;
    }

    public String getToken() {
        return token;
    }

    public WsChat getWsChat() {
        return wsChat;
    }

    public String getUserDetail() {
        return userDetail;
    }

    /**
     * The argument order differs from the field order, with the token coming last.
     */
    public ChatRequestBody(WsChat wsChat, String userDetail, int userId, String senderFCMToken, int recieverId, String token) {
        this.token = token;
        this.wsChat = wsChat;
        this.userDetail = userDetail;
        this.userId = userId;
        this.recieverId = recieverId;
        this.senderFCMToken = senderFCMToken;
    }

    public ChatRequestBody(int userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public ChatRequestBody(int userId, int recieverId) {
        this.userId = userId;
        this.recieverId = recieverId;
    }
}
