package kd.hr.hom.business.application.onbrd;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.hr.hom.business.domain.service.ServiceFactory;

public interface IAttachmentAppService {

    /**
     * The implementation comes from ServiceFactory.
     */
    static IAttachmentAppService getInstance() {
        return ServiceFactory.getService(IAttachmentAppService.class);
    }

    /**
     * 将已持久化的文件信息，加载至文件控件，并维护到页面缓存
     * @param infoList 待加载至控件的文件信息
     * @param view     页面
     * @param fattachmentpanel 附件控件标识
     */
    void bindAttachmentInfo(List<DynamicObject> infoList, IFormView view, String fattachmentpanel);

    /**
     * 将已持久化的文件信息，按控件加载至文件控件，并维护到页面缓存
     * @param infoListMap 待加载至控件的文件信息
     * @param view        页面
     */
    void bindAttachmentInfo(Map<String, List<DynamicObject>> infoListMap, IFormView view);

    /**
     * @param attachmentData
     * @param id
     * @param attachmentTypeId 人员附件类型id
     * @Description 人员附件保存到HCF
     */
    void saveAttachmentToHcf(List<Map<String, Object>> attachmentData, long id, long attachmentTypeId);

    /**
     * @param formId
     * @param pkId
     * @param attachKey
     * @return
     * @Description 获取formId的pkId的attachKey附件
     */
    List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey);

    /**
     * @param attachmentDataPanels
     * @Description 缩短附件控件数据中的url
     */
    void changeAttachmentPanelUrl(List<Map<String, Object>> attachmentDataPanels);

    /**
     * 将生成的长url缩短：取第一个'='之后的部分并解码
     *
     * @param fileUrl
     * @return
     */
    String getShortAttachmentFieldUrl(String fileUrl);

    /**
     * Builds attachment panel data for entityNum and pkId from an edited attachment collection.
     * The result has the same List<Map> form that getAttachments returns and that
     * saveAttachmentToHcf and changeAttachmentPanelUrl take.
     */
    List<Map<String, Object>> buildAttachmentDataFromEdit(String entityNum, String pkId, DynamicObjectCollection sourceAttachCol);
}

