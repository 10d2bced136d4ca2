/*
 * Declares validation and visibility helpers for the collection page. certValidate produces an int
 * result, which certNumberValidate then takes along with the BeforeClickEvent to decide whether to
 * cancel. The deal* methods work on the model and view of the certificate, education and language
 * groups. The get* methods take a List<String> named result.
 */
package kd.hr.hom.business.domain.service.collect;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.sdk.hr.hom.common.InfoGroupEntity;

/**
 * 信息采集页面的校验与字段可见性服务
 */
public interface ICollectValidateService {

    /**
     * 按证件校验结果提示并取消保存
     *
     * @return 是否校验不通过（已取消）
     */
    boolean certNumberValidate(int certResult, IFormView view, BeforeClickEvent evt, InfoGroupEntity infoGroupEntity);

    /**
     * @return 证件校验结果
     */
    int certValidate(IDataModel model, IFormView view, boolean isAdd, String originCertType, String originCertValue,
        List<Object> certTypeSet, List<Object> certValueSet, Long onboardId);

    /**
     * dealCertField, dealEduInfoGroup, dealEduLevel and dealLanguageInfoGroup all take the same
     * model and view pair.
     */
    void dealCertField(IDataModel model, IFormView view);

    void dealEduInfoGroup(IDataModel model, IFormView view);

    void dealEduLevel(IDataModel model, IFormView view);

    void dealLanguageInfoGroup(IDataModel model, IFormView view);

    /**
     * Of the get* methods, only the certificate and education-level variants also receive the
     * view.
     */
    void getCertVisibleField(List<String> result, IDataModel model, IFormView view);

    void getEduVisibleField(List<String> result, IDataModel model);

    void getLangVisibleField(List<String> result, IDataModel model);

    void getEduLevel(List<String> result, IDataModel model, IFormView view);

    /**
     * @return 英文名是否需要校验
     */
    boolean validateEngName(IDataModel model);
}
