// Stands in for the platform class kd.bos.servicehelper.AttachmentServiceHelper.
package kd.bos.servicehelper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 附件面板的附件。附件记入实体 bos_attachment：fbilltype（单据实体）、finterid（单据主键串）、
 * fattachmentpanel（附件面板标识）、fnumber（uid）、fattachmentname、fattachmentsize、fextname、fdescription、
 * FFileId（文件路径）、fcreatetime、fcreatemen（上传人 id）；文件内容在附件文件服务中（FileServiceFactory）。
 */
public class AttachmentServiceHelper {

    public static final String ENTITY = "bos_attachment";

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject attachment : load(formId, pkId, attachKey)) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("uid", attachment.getString("fnumber"));
            map.put("name", attachment.getString("fattachmentname"));
            map.put("size", attachment.getLong("fattachmentsize"));
            map.put("type", attachment.getString("fextname"));
            map.put("description", attachment.getString("fdescription"));
            map.put("url", UrlService.getAttachmentFullUrl(attachment.getString("FFileId")) + "&kdedcba="
                + attachment.getLong("id"));
            Date createTime = attachment.getDate("fcreatetime");
            map.put("lastModified", createTime == null ? null : new Timestamp(createTime.getTime()));
            map.put("createdate", createTime == null ? null : createTime.getTime());
            map.put("status", "success");
            map.put("attPkId", attachment.getLong("id"));
            map.put("billPkId", attachment.getString("finterid"));
            map.put("entityNum", formId);
            map.put("fattachmentpanel", attachKey);
            result.add(map);
        }
        return result;
    }

    /**
     * 多张单据的附件，按单据主键串分组；没有附件的单据不在结果中
     *
     * @param onlyHasAttachment 宿主中总是只返回有附件的单据
     */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds,
                                                                      String attachKey, boolean onlyHasAttachment) {
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        for (Object pkId : pkIds) {
            List<Map<String, Object>> attachments = getAttachments(formId, pkId, attachKey);
            if (!attachments.isEmpty()) {
                result.put(String.valueOf(pkId), attachments);
            }
        }
        return result;
    }

    /**
     * 把附件面板上（临时文件中）的附件保存到单据上
     *
     * @param attachmentDataMap 附件面板标识 -> 附件列表（uid、name、url、size、type、description）
     */
    @SuppressWarnings("unchecked")
    public static void saveTempAttachments(String formId, Object pkId, String appId,
                                           Map<String, Object> attachmentDataMap) {
        for (Map.Entry<String, Object> entry : attachmentDataMap.entrySet()) {
            if (entry.getValue() instanceof List) {
                save(formId, pkId, appId, entry.getKey(), (List<Map<String, Object>>) entry.getValue());
            }
        }
    }

    /**
     * 把附件（临时文件或已存附件的地址）保存到单据的附件面板上
     */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        save(formId, pkId, "bos", attachKey, attachments);
    }

    /**
     * 删除单据的全部附件
     */
    public static void remove(String formId, Object pkId) {
        new HRBaseServiceHelper(ENTITY).deleteByFilter(new QFilter[]{billFilter(formId, pkId)});
    }

    /**
     * 删除单据上 uid 对应的附件
     */
    public static void remove(String formId, Object pkId, Object uid) {
        new HRBaseServiceHelper(ENTITY).deleteByFilter(
            new QFilter[]{billFilter(formId, pkId).and(new QFilter("fnumber", "=", String.valueOf(uid)))});
    }

    /**
     * 去掉地址中的版本参数 v
     */
    public static String removeUrlVersion(String url) {
        if (url == null) {
            return null;
        }
        return url.replaceAll("([?&])v=[^&]*&?", "$1").replaceAll("[?&]$", "");
    }

    private static void save(String formId, Object pkId, String appId, String attachKey,
                             List<Map<String, Object>> attachments) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        List<DynamicObject> rows = new ArrayList<>(attachments.size());
        for (Map<String, Object> attachment : attachments) {
            String uid = String.valueOf(attachment.get("uid"));
            DynamicObject row = helper.loadDynamicObject(billFilter(formId, pkId).and(new QFilter("fnumber", "=", uid)));
            if (row == null) {
                row = helper.generateEmptyDynamicObject();
                row.set("fbilltype", formId);
                row.set("finterid", String.valueOf(pkId));
                row.set("fnumber", uid);
                row.set("fcreatetime", new Date());
                row.set("fcreatemen", RequestContext.get().getCurrUserId());
            }
            row.set("fattachmentpanel", attachKey);
            row.set("fattachmentname", attachment.get("name"));
            Object size = attachment.get("size");
            row.set("fattachmentsize", size == null ? 0L : Long.parseLong(size.toString()));
            row.set("fextname", attachment.get("type"));
            if (attachment.get("description") != null) {
                row.set("fdescription", attachment.get("description"));
            }
            row.set("FFileId", storeFile(appId, formId, pkId, uid, (String) attachment.get("url")));
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            helper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 临时文件转存到附件文件服务；已存附件的地址直接取其文件路径
     *
     * @return 文件路径
     */
    private static String storeFile(String appId, String formId, Object pkId, String uid, String url) {
        byte[] content = CacheFactory.getCommonCacheFactory().getTempFileCache().get(url);
        if (content == null && url != null && url.contains("path=")) {
            return FileServiceExtFactory.getAttachFileServiceExt().getRealPath(url);
        }
        String path = "/" + appId + "/" + formId + "/" + pkId + "/" + uid;
        FileServiceFactory.getAttachmentFileService().upload(path, content == null ? new byte[0] : content);
        return path;
    }

    private static DynamicObject[] load(String formId, Object pkId, String attachKey) {
        return new HRBaseServiceHelper(ENTITY).loadDynamicObjectArray(
            new QFilter[]{billFilter(formId, pkId).and(new QFilter("fattachmentpanel", "=", attachKey))});
    }

    private static QFilter billFilter(String formId, Object pkId) {
        return new QFilter("fbilltype", "=", formId).and(new QFilter("finterid", "=", String.valueOf(pkId)));
    }
}
