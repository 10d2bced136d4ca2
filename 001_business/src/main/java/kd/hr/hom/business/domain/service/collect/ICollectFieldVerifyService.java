/*
 * Declares per-field checks on an info-collection page. Each takes the field and the form view
 * that holds its value: a verification returning a String, an emptiness test and a mandatory-input
 * test.
 */
package kd.hr.hom.business.domain.service.collect;

import java.util.List;

import kd.bos.form.IFormView;
import kd.sdk.hr.hom.common.InfoGroupEntity;

/**
 * 信息采集字段校验服务
 */
public interface ICollectFieldVerifyService {

    String fieldVerify(InfoGroupEntity.InfoGroupField field, IFormView formView,
        List<InfoGroupEntity.InfoGroupField> infoGroupFieldList);

    boolean fieldIsEmpty(InfoGroupEntity.InfoGroupField field, IFormView formView);

    boolean fieldVerifyMustInput(InfoGroupEntity.InfoGroupField field, IFormView formView);
}
