package kd.hr.hom.business.application.page;

import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.hr.hom.business.domain.service.ServiceFactory;

/**
 * 嵌入页面展示服务
 */
public interface IShowEmbedPageService {

    /**
     * The implementation comes from ServiceFactory. Callers go through here rather than naming an
     * implementing class.
     */
    static IShowEmbedPageService getInstance() {
        return ServiceFactory.getService(IShowEmbedPageService.class);
    }

    /**
     * 在当前视图的容器中展示入职单的嵌入页面
     *
     * @param pageNumber 页面编码
     * @param targetKey 容器标识
     * @param pageIdName 记录子页面pageId的缓存键，可为空
     * @param onbrdId 入职单id
     * @param status 页面状态
     * @param view 当前视图
     */
    void showEmbedPage(String pageNumber, String targetKey, String pageIdName, Long onbrdId, OperationStatus status,
        IFormView view);
}
