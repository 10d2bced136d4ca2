// Stands in for the platform class kd.bos.entity.plugin.ImportLogger.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The error messages of one import sheet, by row.
 */
public class ImportLogger {

    private final Map<Integer, List<String>> logCache = new TreeMap<>();

    public void log(Integer rowNum, String message) {
        logCache.computeIfAbsent(rowNum, k -> new ArrayList<>()).add(message);
    }

    public Map<Integer, List<String>> getLogCache() {
        return logCache;
    }
}
