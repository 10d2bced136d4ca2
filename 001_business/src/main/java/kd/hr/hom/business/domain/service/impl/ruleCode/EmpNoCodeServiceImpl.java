/*
 * Checks proposed employee numbers against employeeno on existing hom_onbrdbillbase records. When
 * matches exist, it hands the list and the found records to getValidCode keyed on employeeno.
 */
package kd.hr.hom.business.domain.service.impl.ruleCode;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.rulecode.IRuleCodeBusinessCheckService;

public class EmpNoCodeServiceImpl implements IRuleCodeBusinessCheckService {

    @Override
    public List<String> checkNumber(List<String> list) {
        DynamicObject[] dys = HomCommonRepository.queryDynamicObjectByNumbers("hom_onbrdbillbase", "employeeno",
                "employeeno", list);
        // If no stored record has any of these numbers, the input list instance is returned as it
        // is.
        if (ArrayUtils.isEmpty(dys)) {
            return list;
        }
        return getValidCode(list, dys, "employeeno");
    }
}
