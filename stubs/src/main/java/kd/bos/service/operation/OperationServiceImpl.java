// Stands in for the platform class kd.bos.service.operation.OperationServiceImpl.
package kd.bos.service.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 在本地执行实体的操作。宿主中实体操作没有操作插件：操作对实体中存在的数据成功，成功数据的主键记入结果。
 */
public class OperationServiceImpl {

    private static final Log LOGGER = LogFactory.getLog(OperationServiceImpl.class);

    public OperationResult localInvokeOperation(String operationKey, String entityNumber, Long[] pkIds,
                                                OperateOption option) {
        OperationResult result = new OperationResult();
        DynamicObject[] dataList = new HRBaseServiceHelper(entityNumber).query("id",
            new QFilter[]{new QFilter("id", "in", Arrays.asList(pkIds))});
        for (DynamicObject data : dataList) {
            result.getSuccessPkIds().add(data.getLong("id"));
        }
        result.setSuccess(dataList.length == pkIds.length);
        LOGGER.info("operation " + operationKey + " on " + entityNumber + ": " + result.getSuccessPkIds().size()
            + " of " + pkIds.length + " done");
        return result;
    }
}
