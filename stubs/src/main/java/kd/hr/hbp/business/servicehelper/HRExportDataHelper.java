// Stands in for the platform class kd.hr.hbp.business.servicehelper.HRExportDataHelper.
package kd.hr.hbp.business.servicehelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;

/**
 * 数据导出。宿主中导出为 UTF-8 的 CSV 文件（首行为列标题），存入临时文件缓存。
 */
public class HRExportDataHelper {

    /**
     * @return 导出文件的临时下载地址
     */
    public static String getExportExcelUrl(String fileName, List<Map<String, Object>> dataList,
                                           List<HRExportHeadObject> heads) throws IOException {
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i < heads.size(); i++) {
            csv.append(i == 0 ? "" : ",").append(cell(heads.get(i).getName()));
        }
        csv.append('\n');
        for (Map<String, Object> row : dataList) {
            for (int i = 0; i < heads.size(); i++) {
                csv.append(i == 0 ? "" : ",").append(cell(row.get(heads.get(i).getKey())));
            }
            csv.append('\n');
        }
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName + ".csv",
            new ByteArrayInputStream(csv.toString().getBytes(StandardCharsets.UTF_8)), 7200);
    }

    private static String cell(Object value) {
        String text = value == null ? "" : value.toString();
        return "\"" + text.replace("\"", "\"\"") + "\"";
    }
}
