/*
 * Implements every SocketListener callback with an empty body, so a subclass overrides only the
 * events it needs and silently ignores the rest. Because the defaults do nothing, an event that a
 * subclass does not override is dropped without any error. When a game event seems to go missing,
 * check which methods the subclass actually overrides.
 */
package ir.pellavo.service.gamesocket;

import ir.pellavo.model.rest.RandomQuestions;
import ir.pellavo.model.websocket.GameEventFlag;
import ir.pellavo.model.websocket.UserAlive;

public class SocketListenerAdapter implements SocketListener {


    @Override
    public void onConnected(boolean isServerConnected) {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onNoUserFound() {

    }

    /**
     * The second parameter is the user name in SocketListener even though it is named context
     * here; Java matches overrides by type, so the name has no effect.
     */
    @Override
    public void onFoundUser(int userId, String context, boolean firstUser) {

    }

    @Override
    public void onUserRecconected() {

    }

    @Override
    public void onReceiveRandomWords(RandomQuestions randomQuestions) {

    }

    @Override
    public void onUserAlive(UserAlive userAlive, boolean recconected) {

    }

    @Override
    public void onUserChoose(CharSequence result, int userId, String topic, int lastplayed) {

    }

    @Override
    public void onPlayKori(int userId, int time) {

    }

    @Override
    public void onChatReceived(String msg) {

    }

    @Override
    public void onGameFlagRecieved(GameEventFlag gameEventFlag) {

    }

    @Override
    public void onEndGame(String result, int userId, String bonus) {

    }

    @Override
    public void onRandomWordsCheck(RandomQuestions randomQuestions) {

    }

    @Override
    public void onUserLeft() {

    }

    @Override
    public void onLostEventSent() {

    }

    @Override
    public void onDuplicateUser() {

    }

    @Override
    public void onDuplicatedUserExpired() {

    }

    @Override
    public void onUseHelp(String help) {

    }

    @Override
    public void onPingReceived() {

    }

    @Override
    public void onEndGameReceived() {

    }

    @Override
    public void onOpponentWentOffline() {

    }

    @Override
    public void onConnectionLost() {

    }
}
