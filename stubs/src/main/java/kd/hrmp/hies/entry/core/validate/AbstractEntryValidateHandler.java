// Stands in for the platform class kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler.
package kd.hrmp.hies.entry.core.validate;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;

/**
 * Base of the validators an entry import runs on its bills, before or after the platform's own checks.
 */
public abstract class AbstractEntryValidateHandler {

    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.BEFORE;
    }

    public abstract void validate(List<ImportBillData> billDataList, ImportLog log);
}
