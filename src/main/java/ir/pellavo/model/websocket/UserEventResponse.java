/*
 * Wraps an incoming websocket message: the constructor decodes the JSON text into a UserEvent with
 * Gson, each is method compares its eventType with one EventType, and each get method decodes the
 * body into the matching type only when its check passes, otherwise returning null. All methods
 * read the same userEvent field, so they assume the constructor produced a non-null event.
 */
package ir.pellavo.model.websocket;

import com.google.gson.Gson;

import ir.pellavo.model.rest.RandomQuestions;

public class UserEventResponse
{

    public UserEvent userEvent;

    public UserEventResponse(String data)
    {
        // If Gson returns null here, as it does for an empty string, every check below throws
        // NullPointerException.
        userEvent=new Gson().fromJson(data,UserEvent.class);
    }

    public boolean isUserChoiceEvent()
    {
        return  userEvent.eventType== UserEvent.EventType.userChoice;
    }

    public boolean isStartGameEvent()
    {
        return  userEvent.eventType== UserEvent.EventType.startGame;
    }

    public boolean isGameEventFlagEvent()
    {
        return  userEvent.eventType== UserEvent.EventType.gameEventFlag;
    }

    public boolean isEndRoundEvent()
    {
        return userEvent.eventType==UserEvent.EventType.endGame;
    }

    public boolean isRandomWordsCheck()
    {
        return userEvent.eventType==UserEvent.EventType.randomWordsCheck;
    }

    public boolean isSendRandomWords()
    {
        return userEvent.eventType== UserEvent.EventType.sendRandomWords;
    }

    public boolean isEndGameEvent()
    {
        return userEvent.eventType==UserEvent.EventType.cancelGame;
    }

    public boolean isUserAliveEvent()
    {
        return userEvent.eventType==UserEvent.EventType.userAlive;
    }

    public boolean isChatMessage()
    {
        return userEvent.eventType == UserEvent.EventType.chatMessage;
    }

    public boolean isَUseHelpEvent()
    {
        return userEvent.eventType == UserEvent.EventType.useHelp;
    }

    public boolean isPlayKoriEvent()
    {
        return userEvent.eventType == UserEvent.EventType.playKori;
    }

    public UserAlive getUserAlive()
    {
        if(isUserAliveEvent())
            return new Gson().fromJson(userEvent.body,UserAlive.class);
        return null;
    }

    public WsChat getChatMessage()
    {
        if(isChatMessage())
            return new Gson().fromJson(userEvent.body,WsChat.class);
        return null;
    }

    public GameEventFlag getGameEventFlag()
    {
        if(isGameEventFlagEvent()){
            GameEventFlag flag=GameEventFlag.valueOf(userEvent.body);
            return flag;
        }
        return null;
    }

    public UserChoice getUserChoice()
    {
        if(isUserChoiceEvent()){
                return new Gson().fromJson(userEvent.body,UserChoice.class);
        }
        return null;
    }

    /**
     * Both sendRandomWords and randomWordsCheck events carry a RandomQuestions body, so either
     * type decodes the same way.
     */
    public RandomQuestions getRandomWords()
    {

        if(isRandomWordsCheck() || isSendRandomWords())
            return new Gson().fromJson(userEvent.body,RandomQuestions.class);

        return null;
    }

    public CancelGame getEndGame()
    {
        if (isEndGameEvent() ){
            return new Gson().fromJson(userEvent.body,CancelGame.class);
        }
        return null;
    }

    /**
     * The body is decoded as a JSON string value, so a body holding a quoted JSON string yields
     * the text without its quotes.
     */
    public String getUseHelpType()
    {
        if (isَUseHelpEvent() )
            return new Gson().fromJson(userEvent.body,String.class);
        return null;
    }

    /**
     * Returns a KoriEvent for playKori events; the infinity type has no check in this class, so
     * such events give null here.
     */
    public KoriEvent getInfinityEvent()
    {
        if (isPlayKoriEvent() )
            return new Gson().fromJson(userEvent.body,KoriEvent.class);
        return null;
    }
}
