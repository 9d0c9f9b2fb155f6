/*
 * Callbacks for chat socket events; in the shown code ChatService calls only onConnected, from
 * connect() when the socket is already connected.
 */
package ir.pellavo.chat;

import ir.pellavo.model.websocket.BaseResponse;
import ir.pellavo.model.websocket.WsChat;

public interface ChatSocketListener {
    void onConnected();
    void onJoined();
    void onDisconnected();
    void onMessageSent(long chatId, WsChat chat);
    void onMessageReceived(WsChat chat, int senderId);
    void onMessageNotSent(long chatId, WsChat chat, BaseResponse.MESSAGE message);
}
