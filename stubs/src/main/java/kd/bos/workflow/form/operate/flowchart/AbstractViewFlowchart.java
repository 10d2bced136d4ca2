// Stands in for the platform class kd.bos.workflow.form.operate.flowchart.AbstractViewFlowchart.
package kd.bos.workflow.form.operate.flowchart;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 查看流程图。宿主中没有流程设计器，不打开流程图页面，只记日志。
 */
public class AbstractViewFlowchart {

    private static final Log LOGGER = LogFactory.getLog(AbstractViewFlowchart.class);

    public void showFlowchart(IFormView view) {
        LOGGER.info("flowchart requested for form view " + view);
    }
}
