/*
 * Bridges the share API to onboarding pages: one method forwards to the IOnbrdShareService
 * instance, and the other runs an operation on a page view held in the current session.
 */
package kd.hr.hom.mservice.onbrd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.hr.hom.api.onboard.IShareService;
import kd.hr.hom.business.application.onbrd.IOnbrdShareService;

public class ShareServiceImpl implements IShareService {

    private static final String OPERATION_RESULT = "operationResult";
    private static final String ACTS = "acts";

    @Override
    public Map<String, Object> getButtonViewByActivityId(Map<String, Object> params) {
        return IOnbrdShareService.getInstance().getButtonViewByActivityId(params);
    }

    @Override
    public Map<String, Object> invokeOperation(String pageId, String opkey, OperateOption operateOption) {
        Map<String, Object> resultMap = new HashMap<>(2);
        // An unknown pageId yields an immutable empty map instead of the two-key result, so
        // callers must check for missing keys before reading them.
        IFormView formView = SessionManager.getCurrent().getView(pageId);
        if (formView == null) {
            return Collections.emptyMap();
        }
        OperationResult operationResult;
        // A null option selects the overload that takes none, so callers may omit it.
        if (operateOption == null) {
            operationResult = formView.invokeOperation(opkey);
        } else {
            operationResult = formView.invokeOperation(opkey, operateOption);
        }
        // client actions produced by the operation, returned alongside its result
        List<Object> acts = new ArrayList<>(0);
        // Without a client proxy service on the view, acts stays an empty list, so the acts key is
        // present in every result that reaches the put calls.
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        if (clientViewProxy != null) {
            acts = clientViewProxy.getActionResult();
        }
        resultMap.put(OPERATION_RESULT, operationResult);
        resultMap.put(ACTS, acts);
        return resultMap;
    }

}
