// Stands in for the platform class kd.bos.workflow.engine.dynprocess.freeflow.WFBaseElement.
package kd.bos.workflow.engine.dynprocess.freeflow;

/**
 * 流程图元素
 */
public class WFBaseElement {

    private final String id;

    public WFBaseElement(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
