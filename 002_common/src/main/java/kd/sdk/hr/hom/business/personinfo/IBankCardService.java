package kd.sdk.hr.hom.business.personinfo;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 银行卡信息页面扩展
 */
public interface IBankCardService extends IBasePeronInfoService {

    /**
     * 展示卡片时用页面参数设置扩展字段
     *
     * @param dataModel 卡片模型
     * @param customParams 页面参数（银行卡数据）
     */
    default void setViewModel(IDataModel dataModel, Map<String, Object> customParams) {
    }
}
