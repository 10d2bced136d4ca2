package kd.sdk.hr.hom.business.personinfo;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 紧急联系人卡片扩展
 */
public interface ICancontactService {

    /**
     * 展示卡片时用页面参数设置扩展字段
     *
     * @param dataModel 卡片模型
     * @param customParams 页面参数（紧急联系人数据）
     */
    default void setViewModel(IDataModel dataModel, Map<String, Object> customParams) {
    }
}
