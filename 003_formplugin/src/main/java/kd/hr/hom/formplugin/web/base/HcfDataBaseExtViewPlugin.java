/*
 * Base plugin for the views of extension information groups. It gives subclasses two helpers: one
 * shows the empty page through OnbrdNullPageServiceImpl, and the other asks the attachment service
 * to remove the attachments of one data row.
 */
package kd.hr.hom.formplugin.web.base;

import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hom.business.application.impl.page.OnbrdNullPageServiceImpl;

/**
 * 入职单人员页面上展示候选人自定义（扩展）hcf_*信息组的公共插件
 */
public class HcfDataBaseExtViewPlugin extends HRDynamicFormBasePlugin {

    /**
     * 信息组没有数据时展示空页面
     */
    protected void loadOnbrdNullPage() {
        new OnbrdNullPageServiceImpl().loadOnbrdNullPage(this.getView());
    }

    /**
     * 删除一条信息的全部附件
     *
     * @param dataId 信息id
     * @param entityNumber 信息所属实体标识
     */
    protected void delAllAttachment(Long dataId, String entityNumber) {
        // A null id returns before the attachment service is called, so nothing is removed.
        if (dataId == null) {
            return;
        }
        AttachmentServiceHelper.remove(entityNumber, dataId);
    }
}
