/*
 * Declares reads of pre-onboarding bills, each with a chosen field list, by one id, by an id list
 * or by certificate numbers. It also declares a hook for a form plugin's before-operation event
 * given the bill status, and a batch validation whose result is a Guava Table indexed by Integer
 * row and String column. getInstance resolves the implementation through ServiceFactory.
 */
package kd.hr.hom.business.domain.service.preonbrd;

import java.util.List;

import com.google.common.collect.Table;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hom.business.domain.service.ServiceFactory;

/**
 * 预入职单服务
 */
public interface IPreOnBrdService {

    static IPreOnBrdService getInstance() {
        return ServiceFactory.getService(IPreOnBrdService.class);
    }

    DynamicObject queryOne(String fields, long id);

    void beforeValidateUnSubmit(AbstractFormPlugin formPlugin, BeforeDoOperationEventArgs args, String billStatus);

    DynamicObject[] query(String fields, List<Long> preOnBrdBillIds);

    DynamicObject[] queryByCerNos(String fields, List<String> perCerNos);

    Table<Integer, String, DynamicObject> validatePreOnbrd(DynamicObject[] onbrdInfoList);
}
