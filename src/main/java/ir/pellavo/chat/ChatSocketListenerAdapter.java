/*
 * Implements every ChatSocketListener callback as an empty method, so a subclass overrides only
 * the events it needs; an instance can be passed to ChatService.setChatSocketListener.
 */
package ir.pellavo.chat;

import ir.pellavo.model.websocket.BaseResponse;
import ir.pellavo.model.websocket.WsChat;

public class ChatSocketListenerAdapter implements ChatSocketListener {
    @Override
    public void onConnected() {

    }

    @Override
    public void onJoined() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onMessageSent(long chatId, WsChat chat) {

    }

    @Override
    public void onMessageReceived(WsChat chat, int senderId) {

    }


    @Override
    public void onMessageNotSent(long chatId, WsChat chat, BaseResponse.MESSAGE message) {

    }
}
