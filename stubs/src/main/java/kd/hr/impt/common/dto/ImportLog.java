// Stands in for the platform class kd.hr.impt.common.dto.ImportLog.
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The row errors written while an import is validated, in the order written.
 */
public class ImportLog {

    private final List<String> rowLogs = new ArrayList<>();

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        rowLogs.add(sheetName + "[" + startIndex + "-" + endIndex + "]: " + message);
    }

    public List<String> getRowLogs() {
        return rowLogs;
    }
}
