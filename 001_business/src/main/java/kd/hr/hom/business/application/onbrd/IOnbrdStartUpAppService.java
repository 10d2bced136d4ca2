/*
 * Declares the onboarding start-up flow: a confirmation page for a set of bill ids, a result page
 * built from an OperationResult and a per-bill error map, and close-callback handling for the
 * successful ids. Unlike its siblings it has no getInstance method.
 */
package kd.hr.hom.business.application.onbrd;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public interface IOnbrdStartUpAppService {

    /**
     * 展示启动入职流程确认页面
     *
     * @param onbrdIds      入职单据ID集合
     * @param view          当前视图
     * @param closeCallBack 关闭回调
     */
    void showStartupConfirmPage(Collection<Long> onbrdIds, IFormView view, CloseCallBack closeCallBack);

    FormShowParameter showResultPage(OperationResult operationResult, Map<Long, Optional<String>> validateErrMap);

    OperationResult closedCallBack(IFormView view, List<Long> successIds);
}

