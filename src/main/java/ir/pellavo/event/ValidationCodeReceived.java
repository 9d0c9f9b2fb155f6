/*
 * Event carrying a received validation code string, fixed at construction.
 */
package ir.pellavo.event;

public class ValidationCodeReceived {

    private String validationCode;

    public ValidationCodeReceived(String validationCode) {
        this.validationCode = validationCode;
    }

    public String getValidationCode() {
        return validationCode;
    }
}
