// Stands in for the platform class kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement.
package kd.bos.workflow.engine.dynprocess.freeflow;

/**
 * 流程节点，type 为节点类型（如 AuditTask）
 */
public class WFFlowElement extends WFBaseElement {

    private final String type;

    public WFFlowElement(String id, String type) {
        super(id);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
