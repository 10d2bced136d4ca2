/*
 * Declares entry-date checks against earlier quit dates in three forms. The import form works over
 * wrapped row data and returns nothing. The bill-array form takes a mobile flag and returns
 * Optional messages keyed by bill id. The view form handles property-changed prompts.
 */
package kd.hr.hom.business.application.onbrd;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.common.entity.HomCommonWrapper;

public interface IValidEntryDateService {

    static IValidEntryDateService getInstance() {
        return ServiceFactory.getService(IValidEntryDateService.class);
    }

    void validEntryDateOfQuitDateByMultiEntity(List<HomCommonWrapper> rowDataWrapperList);

    /**
     * 入职日期不得早于人员最后在职个人事档案中的离职日期
     *
     * @param onBrdBills
     */
    Map<Long, Optional<String>> validEntryDateOfQuitDate(DynamicObject[] onBrdBills, boolean mobile);

    /**
     * 针对入职日期变更时的前端校验提示
     * @param view
     */
    Optional<String> validEntryDateByPropertyChanged(IFormView view);
}

