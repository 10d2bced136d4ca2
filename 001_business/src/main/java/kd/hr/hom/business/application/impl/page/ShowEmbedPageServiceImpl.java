/*
 * Opens a bill form inside a container of the given view, tied to an onboarding bill id. It can
 * also record the child page id in the parent's page cache so the page can be found later.
 */
package kd.hr.hom.business.application.impl.page;

import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.page.IShowEmbedPageService;

/**
 * 嵌入页面展示服务：在当前视图的容器中打开入职单（主键与参数 onbrdid 均为入职单id）的页面
 */
public class ShowEmbedPageServiceImpl implements IShowEmbedPageService {

    @Override
    public void showEmbedPage(String pageNumber, String targetKey, String pageIdName, Long onbrdId,
        OperationStatus status, IFormView view) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(pageNumber);
        // A null or zero id leaves the primary key unset. The id is still passed as the onbrdid
        // custom parameter, even when it is null.
        if (onbrdId != null && onbrdId != 0L) {
            showParameter.setPkId(onbrdId);
        }
        showParameter.setCustomParam("onbrdid", onbrdId);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setStatus(status);
        // The page id is a random UUID with its dashes removed, which gives 32 hex characters. It
        // is set before caching, so the cached value matches the page that opens.
        showParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        if (HRStringUtils.isNotEmpty(pageIdName)) {
            view.getPageCache().put(pageIdName, showParameter.getPageId());
        }
        view.showForm(showParameter);
    }
}
