/*
 * Callback contract for game socket events. Whatever drives the socket calls these methods to
 * report connection changes, opponent matching, question data, moves, chat, help use, pings and
 * game end. Implementations that need only a few events can extend SocketListenerAdapter instead
 * of writing every method.
 */
package ir.pellavo.service.gamesocket;

import ir.pellavo.model.rest.RandomQuestions;
import ir.pellavo.model.websocket.GameEventFlag;
import ir.pellavo.model.websocket.UserAlive;

public interface SocketListener {
    void onConnected(boolean isServerConnected);

    void onDisconnected();

    void onNoUserFound();

    void onFoundUser(int userId, String userName, boolean firstUser);

    void onUserRecconected();

    void onReceiveRandomWords(RandomQuestions randomQuestions);

    void onUserAlive(UserAlive userAlive, boolean recconected);

    void onUserChoose(CharSequence result, int userId, String topic, int lastPlayed);

    void onPlayKori(int userId, int time);

    void onChatReceived(String msg);

    void onGameFlagRecieved(GameEventFlag gameEventFlag);

    void onEndGame(String result, int userId, String bonus);

    void onRandomWordsCheck(RandomQuestions randomQuestions);

    void onUserLeft();

    void onLostEventSent();

    void onDuplicateUser();

    void onDuplicatedUserExpired();

    void onUseHelp(String help);

    void onPingReceived();

    void onEndGameReceived();

    void onOpponentWentOffline();

    void onConnectionLost();

}
