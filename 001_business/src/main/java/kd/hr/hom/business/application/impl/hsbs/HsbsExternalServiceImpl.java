/*
 * Calls the remote hsbs service through HRMServiceHelper.invokeBizService and regroups its
 * employee file data by employee id. The reply's data map holds an entityName map, from a key to a
 * file entity name, and a file list with one map per employee. For each employee, the records
 * found under every entityName key are tagged with that name in fileName and joined into one list.
 * A failed call, an empty reply or success equal to false each yield an empty map.
 */
package kd.hr.hom.business.application.impl.hsbs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hom.business.application.hsbs.IHsbsExternalService;

public class HsbsExternalServiceImpl implements IHsbsExternalService {

    private static final Log LOGGER = LogFactory.getLog(HsbsExternalServiceImpl.class);

    /**
    * 查询人员所有档案信息BO数据。
    * key：人员id，
    * value：人员所有档案信息BO数据，每条数据的fileName为档案实体名称。
    * @param paramsMap 查询参数
    * @return 按人员id分组的档案信息
    */
    @Override
    public Map<Long, List<Map<String, Object>>> queryAllFileBoByEmp(Map<String, Object> paramsMap) {
        LOGGER.info("###HsbsExternalServiceImpl.queryAllFileBoByEmp param:{}", paramsMap);
        Map<String, Object> invokeResult;
        try {
            invokeResult = (Map<String, Object>) HRMServiceHelper.invokeBizService("swc", "hsbs", "IHSBSService",
                "queryAllFileBoByEmp", new Object[]{paramsMap});
        } catch (Exception e) {
            LOGGER.warn("HsbsExternalServiceImpl exception:", e);
            return Collections.emptyMap();
        }
        LOGGER.info("###HsbsExternalServiceImpl.queryAllFileBoByEmp result:{}", invokeResult);
        // Only an explicit Boolean.FALSE counts as failure; a reply with no success entry goes on
        // to be parsed.
        if (HRMapUtils.isEmpty(invokeResult) || Boolean.FALSE.equals(invokeResult.get("success"))) {
            return Collections.emptyMap();
        }
        Map<String, Object> data = (Map<String, Object>) invokeResult.get("data");
        Map<String, String> entityNameMap = (Map<String, String>) data.get("entityName");
        List<Map<String, Object>> fileList = (List<Map<String, Object>>) data.get("file");
        Map<Long, List<Map<String, Object>>> empFileListMap = new HashMap<>(2);
        if (HRCollUtil.isNotEmpty(fileList)) {
            for (Map<String, Object> map : fileList) {
                List<Map<String, Object>> fileInfoList = new ArrayList<>(2);
                // Example: with entityName {"a": "Contract"} and an employee map holding two
                // records under "a", both records get fileName "Contract" and end up in that
                // employee's list.
                for (Map.Entry<String, String> entity : entityNameMap.entrySet()) {
                    List<Map<String, Object>> subFileInfoList = (List<Map<String, Object>>) map.get(entity.getKey());
                    if (HRCollUtil.isNotEmpty(subFileInfoList)) {
                        for (Map<String, Object> fileInfo : subFileInfoList) {
                            // The records from the reply are changed in place, not copied.
                            fileInfo.put("fileName", entity.getValue());
                        }
                        fileInfoList.addAll(subFileInfoList);
                    }
                }
                // A later employee map with the same employee_id replaces the earlier list.
                empFileListMap.put((Long) map.get("employee_id"), fileInfoList);
            }
        }
        return empFileListMap;
    }
}
