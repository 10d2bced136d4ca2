/*
 * Declares import preparation: a format check on onboarding rows that logs to one ImportLogger,
 * and JSON wrapping that takes a logger map and an option code.
 */
package kd.hr.hom.business.application.rule;

import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;

public interface IOnbrdImportInitService {

    void validateDataFormat(List<ImportBillData> onbrdBillRowdatas, ImportLogger importLogger);

    void wrapOriginalJson(List<ImportBillData> rowdatas, Map<String, ImportLogger> importLoggerMap, String optionCode);
}

