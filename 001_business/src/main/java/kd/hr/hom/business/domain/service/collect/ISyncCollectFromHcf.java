/*
 * Declares loading of candidate data from the talent center into a collection form view. Data is
 * loaded per info-group number, or per page key and field list.
 */
package kd.hr.hom.business.domain.service.collect;

import java.util.List;

import kd.bos.form.IFormView;
import kd.hr.hom.common.entity.InfoGroupConfigEntity;
import kd.sdk.hr.hom.common.InfoGroupEntity;

/**
 * 从人才中心（hcf）读取候选人数据到采集页面
 */
public interface ISyncCollectFromHcf {

    void getCollectFromHcfByInfoGroup(IFormView iFormView, InfoGroupConfigEntity infoGroupConfigData,
        String infogroupnumber);

    /**
     * Single-page data is keyed by candidate id.
     */
    void getHcfSingleData(IFormView iFormView, String pageKey, Long candidateId,
        List<InfoGroupEntity.InfoGroupField> fieldList);

    /**
     * Unlike getHcfSingleData, this is keyed by the onboarding id.
     */
    void getHcfHomData(IFormView iFormView, String pageKey, Long onboardId,
        List<InfoGroupEntity.InfoGroupField> fieldList);
}
