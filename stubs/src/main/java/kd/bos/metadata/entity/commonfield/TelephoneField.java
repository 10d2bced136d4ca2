// Stands in for the platform class kd.bos.metadata.entity.commonfield.TelephoneField.
package kd.bos.metadata.entity.commonfield;

public class TelephoneField extends TextField {

    private boolean validateRule;

    /** Whether the number is checked against the phone-number rule. */
    public void setValidateRule(boolean validateRule) {
        this.validateRule = validateRule;
    }
}
