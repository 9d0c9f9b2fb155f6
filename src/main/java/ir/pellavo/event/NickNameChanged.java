/*
 * Event carrying the new nickname string for subscribers.
 */
package ir.pellavo.event;

public class NickNameChanged {

    private String nickName;

    public NickNameChanged(String nickName) {
        this.nickName = nickName;
    }

    public String getNickName() {
        return nickName;
    }
}
