// Stands in for the platform class kd.bos.servicehelper.workflow.WorkflowServiceHelper.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.exception.WFEngineException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 工作流。宿主中没有流程设计与审批：触发的流程实例记入实体 wf_processinstance
 * （businesskey、entitynumber、operation、status：running/abandoned、createtime），流程没有节点。
 */
public class WorkflowServiceHelper {

    public static final String ENTITY = "wf_processinstance";

    private static final String RUNNING = "running";

    /**
     * 为单据启动一个流程实例（已有运行中的实例时不再启动）
     */
    public static void tryTriggerProcess(String businessKey, String operation, String entityNumber,
                                         HashMap<Object, Object> variables) {
        // The variables argument is never read in this stub, whereas the platform hands such
        // variables to the process it starts.
        if (getProcessInstanceIdByBusinessKey(businessKey) != null) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        DynamicObject instance = helper.generateEmptyDynamicObject();
        instance.set("businesskey", businessKey);
        instance.set("entitynumber", entityNumber);
        instance.set("operation", operation);
        instance.set("status", RUNNING);
        instance.set("createtime", new Date());
        helper.saveOne(instance);
    }

    /**
     * @return 单据运行中的流程实例 id，没有时为 null
     */
    public static Long getProcessInstanceIdByBusinessKey(String businessKey) {
        DynamicObject instance = new HRBaseServiceHelper(ENTITY).loadDynamicObject(
            new QFilter("businesskey", "=", businessKey).and(new QFilter("status", "=", RUNNING)));
        return instance == null ? null : instance.getLong("id");
    }

    /**
     * 废弃流程实例
     */
    public static void abandon(Long processInstanceId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        DynamicObject instance = helper.loadDynamicObject(new QFilter("id", "=", processInstanceId));
        if (instance == null) {
            throw new WFEngineException("process instance not found: " + processInstanceId);
        }
        instance.set("status", "abandoned");
        helper.saveOne(instance);
    }

    public static List<WFFlowElement> getProcessElements(DynamicObject bill, String operation) {
        return new ArrayList<>();
    }

    public static List<Map<String, Object>> getProcessWindowRecords(String businessKey) {
        return new ArrayList<>();
    }

    public static Map<String, List<Map<String, Object>>> getActInstInfo(String businessKey, List<String> nodeIds,
                                                                         boolean containsHistory) {
        return new HashMap<>();
    }
}
