/*
 * Exposes the onboarding bill operations of the public IOnbrdService API by forwarding most calls
 * to the domain-layer service of the same simple name, fetched from ServiceFactory on every call.
 * Two methods add work of their own: validAgainOnboards turns each validation result into JSON
 * text, and the single-id getOnbrdBillById reduces a loaded bill to a small map. startOnboardBill
 * skips the domain service and runs a platform operation directly.
 */
package kd.hr.hom.mservice.onbrd;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hom.api.onboard.IOnbrdService;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.sdk.hr.common.entity.ValidResult;

public class OnbrdServiceImpl implements IOnbrdService {
    private static final Log LOGGER = LogFactory.getLog(OnbrdServiceImpl.class);

    @Override
    public DynamicObject getOnbrdBillByCandidateId(Long candidateId) {
        // The domain interface shares this class's interface name, so it is written fully
        // qualified; its result, including null, is returned unchanged.
        return ServiceFactory.getService(kd.hr.hom.business.domain.service.onbrd.IOnbrdService.class)
                .getOnbrdBillByCandidateId(candidateId);
    }

    @Override
    public DynamicObject getOnbrdBillById(String selectProperties, Long onbrdId) {
        return ServiceFactory.getService(kd.hr.hom.business.domain.service.onbrd.IOnbrdService.class)
                .getOnbrdBillById(selectProperties, onbrdId);
    }

    @Override
    public DynamicObject getOnbrdBillByBillNo(String billNo) {
        return ServiceFactory.getService(kd.hr.hom.business.domain.service.onbrd.IOnbrdService.class)
                .getOnbrdBillByBillNo(billNo);
    }

    @Override
    public Map<String, Object> createOnboardBill(Map<String, Object> requestMap) {
        return ServiceFactory.getService(kd.hr.hom.business.domain.service.onbrd.IOnbrdService.class)
                .createOnboardBill(requestMap);
    }

    @Override
    public Map<String, Object> updateOnboardBillStatus(Long onbrdId, String status, String remark) {
        return ServiceFactory.getService(kd.hr.hom.business.domain.service.onbrd.IOnbrdService.class)
                .updateOnboardBillStatus(onbrdId, status, remark);
    }

    @Override
    public Map<Long, String> validAgainOnboards(List<Long> employeeIds) {
        Map<Long, ValidResult> longValidResultMap = ServiceFactory
                .getService(kd.hr.hom.business.domain.service.onbrd.IOnbrdService.class)
                .validAgainOnboards(employeeIds);
        // Keys are the employee ids the domain service returned; the expected size of 1 only sizes
        // the initial table, and the map grows as entries are added.
        Map<Long, String> resultHashMap = Maps.newHashMapWithExpectedSize(1);
        for (Map.Entry<Long, ValidResult> longValidResultEntry : longValidResultMap.entrySet()) {
            resultHashMap.put(longValidResultEntry.getKey(),
                    SerializationUtils.toJsonString(longValidResultEntry.getValue()));
        }
        return resultHashMap;
    }

    @Override
    public OperationResult startOnboardBill(List<Long> onboardIds) {
        OperateOption option = OperateOption.create();
        OperationServiceImpl operationService = new OperationServiceImpl();
        // Runs operation startupsaveext on entity hom_personwaitstart for all given ids in-process
        // with a default option; a null list fails at toArray before anything runs.
        return operationService.localInvokeOperation("startupsaveext", "hom_personwaitstart", onboardIds.toArray(new Long[0]), option);
    }

    @Override
    public Map<String, Object> getOnbrdBillById(Long id) {
        LOGGER.info("###OnbrdServiceImpl.getOnbrdBillById, id:{}", id);
        DynamicObject onbrdBill = getOnbrdBillById("viewtype,dependency,dependencytype,empgroup", id);
        if (Objects.isNull(onbrdBill)) {
            return null;
        } else {
            // Returns viewtype as text and each of the three references as its id, for example
            // keys viewtype, dependency, dependencytype and empgroup; a missing bill gives null
            // rather than an empty map.
            Map<String, Object> data = new HashMap<>(4);
            data.put("viewtype", onbrdBill.getString("viewtype"));
            data.put("dependency", onbrdBill.getLong("dependency.id"));
            data.put("dependencytype", onbrdBill.getLong("dependencytype.id"));
            data.put("empgroup", onbrdBill.getLong("empgroup.id"));
            return data;
        }

    }
}
