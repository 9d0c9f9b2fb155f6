/*
 * Event with public code and phone strings, both set by its constructor.
 */
package ir.pellavo.event;

public class VasSubscribe {
    public VasSubscribe(String code, String phone) {
        this.code = code;
        this.phone = phone;
    }

    public String code;
    public String phone;

}
