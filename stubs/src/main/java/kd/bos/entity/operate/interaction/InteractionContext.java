// Stands in for the platform class kd.bos.entity.operate.interaction.InteractionContext.
package kd.bos.entity.operate.interaction;

import java.io.Serializable;

/**
 * What an operation asks the user to confirm.
 */
public class InteractionContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String simpleMessage;

    public String getSimpleMessage() {
        return simpleMessage;
    }
}
