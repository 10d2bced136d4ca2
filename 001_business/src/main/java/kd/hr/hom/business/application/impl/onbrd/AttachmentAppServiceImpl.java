/*
 * Converts stored attachment records into the entry maps the form's attachment panel works with,
 * binds them to the panel and writes the panel data as JSON to the page cache under "TampAttCache"
 * plus the page id. Both bind overloads build their entries through getAttachmentInfoMap. The
 * remaining methods load a bill's attachments and fill in missing uids, save panel data as
 * temporary attachments for an attachment type, and reduce download urls to their decoded relative
 * path. One more copies edit-mode attachments into temporary files with fresh urls, and getUid
 * supplies uids where a source has none.
 */
package kd.hr.hom.business.application.impl.onbrd;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.onbrd.IAttachmentAppService;
import kd.hr.hom.business.domain.service.base.IUploadConfigDomainService;
import kd.hr.hom.common.util.FileServiceUtils;

/**
 * @description 附件工具类
 */
public class AttachmentAppServiceImpl implements IAttachmentAppService {

    /**
     * Shared logger for url encoding and decoding errors, file path tracing and stream failures.
     */
    private final static Log LOGGER = LogFactory.getLog(AttachmentAppServiceImpl.class);

    /**
     * 将已持久化的文件信息，加载至文件控件，并维护到页面缓存
     * @param infoList 待加载至控件的文件信息
     * @param view     页面
     * @param fattachmentpanel 附件控件标识
     */
    @Override
    public void bindAttachmentInfo(List<DynamicObject> infoList, IFormView view, String fattachmentpanel) {

        // The capacity of 8 is only an initial size; the list grows with infoList.
        List<LinkedHashMap<String, Object>> linkedHashMaps = Lists.newArrayListWithCapacity(8);
        for (DynamicObject dynamicObject : infoList) {
            LinkedHashMap<String, Object> linkedHashMap = getAttachmentInfoMap(dynamicObject);
            linkedHashMaps.add(linkedHashMap);
        }

        AttachmentPanel attachmentpanelap = (AttachmentPanel) view.getControl(fattachmentpanel);
        // The new entries are appended after those the panel already holds, so files loaded
        // earlier stay visible once the combined list is bound.
        List<Map<String, Object>> attachmentData = attachmentpanelap.getAttachmentData();
        attachmentData.addAll(linkedHashMaps);

        attachmentpanelap.bindData(attachmentData);
        //维护页面缓存
        Map<String, Object> maps = new HashMap<>(2);
        // The cached value maps a panel key to its entry list; this overload writes only the one
        // panel.
        maps.put(fattachmentpanel, attachmentData);
        IPageCache cache = view.getService(IPageCache.class);
        // Same cache key as the map-based overload, so whichever of the two runs last decides what
        // is cached for this page.
        cache.put("TampAttCache" + view.getPageId(), JSON.toJSONString(maps));
    }

    /**
     * @Description 封装获取一行数据的附件信息
     */
    private LinkedHashMap<String, Object> getAttachmentInfoMap(DynamicObject dynamicObject){
        // Keys follow the entry layout of the attachment panel; "url" is the only key that can be
        // missing.
        LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>(20);
        linkedHashMap.put("attPkId", dynamicObject.getLong("id"));
        linkedHashMap.put("billPkId", dynamicObject.getString("finterid"));
        linkedHashMap.put("name", dynamicObject.getString("fattachmentname"));
        linkedHashMap.put("uid", dynamicObject.getString("fnumber"));
        // An empty or null stored size becomes the string "0", so size is always a string here.
        linkedHashMap.put("size",
                HRStringUtils.isNotEmpty(dynamicObject.getString("fattachmentsize")) ? dynamicObject.getString("fattachmentsize"):"0");
        linkedHashMap.put("description", dynamicObject.getString("fdescription"));
        linkedHashMap.put("entityNum", dynamicObject.getString("fbilltype"));
        linkedHashMap.put("type", dynamicObject.getString("fextname"));
        linkedHashMap.put("fattachmentpanel", dynamicObject.getString("fattachmentpanel"));
        // The version suffix is removed from FFileId, the result is URL-encoded as UTF-8, and
        // UrlService turns it into a full attachment url. If encoding fails, the entry is still
        // added and marked success, but without a "url" key.
        try {
            // 1.下载url编码
            String url = URLEncoder.encode(AttachmentServiceHelper.removeUrlVersion(
                    String.valueOf(dynamicObject.get("FFileId"))), "UTF-8");
            // 2.生成附件短地址
            String attUrl = UrlService.getAttachmentFullUrl(url);
            linkedHashMap.put("url", attUrl);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("getAttachmentInfoMap attachmentName = {}", dynamicObject.getString("fattachmentname"), e);
        }
        linkedHashMap.put("status", "success");

        // createdate holds epoch milliseconds, or an empty string when the record has no creation
        // time.
        Date fcreatetime = dynamicObject.getDate("fcreatetime");
        linkedHashMap.put("createdate", HRObjectUtils.isEmpty(fcreatetime) ? "" : fcreatetime.getTime());

        // creator always gets a map: it holds only the zh_CN and zh_TW names, and it stays empty
        // when no creating user is set.
        DynamicObject fcreatemen = dynamicObject.getDynamicObject("fcreatemen");
        HashMap<String, String> map = Maps.newHashMap();
        if (!HRObjectUtils.isEmpty(fcreatemen)) {
           OrmLocaleValue name = (OrmLocaleValue) dynamicObject.get("fcreatemen.name");
            map.put("zh_CN", name.get(Lang.zh_CN.toString()));
            map.put("zh_TW", name.get(Lang.zh_TW.toString()));
        }
        linkedHashMap.put("creator", map);

        // Unlike createdate, lastModified stays a Date object.
        linkedHashMap.put("lastModified", dynamicObject.getDate("fmodifytime"));
        return linkedHashMap;
    }

    /**
     * 将已持久化的文件信息，按控件加载至文件控件，并维护到页面缓存
     * @param infoListMap 待加载至控件的文件信息
     * @param view        页面
     */
    @Override
    public void bindAttachmentInfo(Map<String, List<DynamicObject>> infoListMap, IFormView view) {

        // Collects each panel key with its combined entry list so that all panels go into one
        // cache write.
        Map<String, Object> maps = new HashMap<>(infoListMap.size());
        // Each panel is handled on its own: its converted entries are appended to the data it
        // already holds, then rebound.
        infoListMap.forEach((attachmentpanelKey, list) -> {
            List<LinkedHashMap<String, Object>> linkedHashMaps = Lists.newArrayListWithCapacity(8);
            list.forEach(attachmentDy -> {
                LinkedHashMap<String, Object> linkedHashMap = getAttachmentInfoMap(attachmentDy);
                linkedHashMaps.add(linkedHashMap);
            });
            AttachmentPanel attachmentpanelap = (AttachmentPanel) view.getControl(attachmentpanelKey);
            List<Map<String, Object>> attachmentData = attachmentpanelap.getAttachmentData();
            attachmentData.addAll(linkedHashMaps);
            attachmentpanelap.bindData(attachmentData);
            maps.put(attachmentpanelKey, attachmentData);
        });
        //维护页面缓存
        IPageCache cache = view.getService(IPageCache.class);
        // A single write after the loop replaces the page's cached JSON with the data of every
        // panel in infoListMap.
        cache.put("TampAttCache" + view.getPageId(), JSON.toJSONString(maps));
    }

    /**
     * @param attachmentData
     * @param id
     * @param attachmentTypeId 人员附件类型id
     * @Description 人员附件保存到HCF
     */
    @Override
    public void saveAttachmentToHcf(List<Map<String, Object>> attachmentData, long id, long attachmentTypeId) {
        // The attachment type record supplies both the panel key and the entity name used for
        // saving.
        DynamicObject attachmentType = IUploadConfigDomainService.getInstance().getAttachmentType(attachmentTypeId);
        Map<String, Object> attachmentDataMap = new HashMap<>(2);
        attachmentDataMap.put(attachmentType.getString("attachmentpanel"), attachmentData);
        // The panel data is saved as temporary attachments of the given entity and id, under the
        // app id "hcf".
        AttachmentServiceHelper.saveTempAttachments(attachmentType.getString("entityname"), id, "hcf", attachmentDataMap);
    }

    /**
     * @param formId
     * @param pkId
     * @param attachKey
     * @return
     * @Description 获取formId的pkId的attachKey附件
     */
    @Override
    public List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> attachmentData = AttachmentServiceHelper.getAttachments(formId, pkId, attachKey);
        // 返回的附件信息中可能没有uid，此时新生成一个uid
        attachmentData.forEach(attach -> {
            // A null uid and an empty uid are treated alike, and both get a generated one.
            String uid = attach.get("uid") == null ? "" : attach.get("uid").toString();
            if (HRStringUtils.isEmpty(uid)) {
                uid = getUid().toString();
            }
            attach.put("uid", uid);
            // entityNum and billPkId are always overwritten with the arguments; billPkId is stored
            // as a string.
            attach.put("entityNum", formId);
            attach.put("billPkId", String.valueOf(pkId));
        });
        return attachmentData;
    }

    /**
     * @param attachmentDataPanels
     * @Description 缩短附件控件数据中的url
     */
    @Override
    public void changeAttachmentPanelUrl(List<Map<String, Object>> attachmentDataPanels) {
        // The maps are changed in place; a missing url is written back as an empty string, which
        // passes through unchanged.
        for (Map<String, Object> attachmentDataPanel : attachmentDataPanels) {
            Object urlObject = attachmentDataPanel.get("url");
            attachmentDataPanel.put("url", getShortAttachmentFieldUrl(urlObject == null ? "" : urlObject.toString()));
        }
    }

    /**
     * 将生成的长url缩短：取第一个'='之后的部分并解码
     *
     * @param fileUrl
     * @return
     */
    @Override
    public String getShortAttachmentFieldUrl(String fileUrl) {
        // Only download urls are shortened. The result is everything after the first '=', decoded:
        // if that part is "%2Fdir%2Ff.pdf", the result is "/dir/f.pdf". With no '=', indexOf gives
        // -1, so the whole url is decoded.
        if (fileUrl.contains("attachment/download.do")) {
            String relativeUrl = fileUrl.substring(fileUrl.indexOf('=') + 1);
            try {
                // If decoding fails, the error is logged and the undecoded substring is returned.
                relativeUrl = URLDecoder.decode(relativeUrl,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                LOGGER.error(e);
            }
            LOGGER.info("relativeUrl:" + relativeUrl);
            return relativeUrl;
        } else {
            return fileUrl;
        }
    }

    /**
     * 获取到根据编辑态的附件数据，并将其附件内容转化为临时文件，然后根据这些临时文件封装成新的附件数据，提供给客户端进行使用
     *
     * @param entityNum
     * @param pkId
     * @param sourceAttachCol 源名单附件collcection
     * @return ${List<Map<String, Object>>} attachDataList 处理后的List<Map<String, Object>> 附件数据
     */
    @Override
    public List<Map<String, Object>> buildAttachmentDataFromEdit(String entityNum, String pkId, DynamicObjectCollection sourceAttachCol) {
        // Holds only the attachments that were copied successfully; any that fail are logged and
        // left out, so the list may be shorter than sourceAttachCol.
        List<Map<String, Object>> attachDataList = new ArrayList<>();

        sourceAttachCol.forEach(attach -> {
            InputStream inputStream = null;
            try {
                // Each row's fbasedataid reference carries the file fields that are read below.
                DynamicObject attachObj = attach.getDynamicObject("fbasedataid");
                Map<String, Object> attachMap = new HashMap<>();
                // 封装简单数据
                attachMap.put("description", attachObj.getString("description"));
                attachMap.put("type", attachObj.getString("type"));

                // 对文件进行处理
                // 1.通过文件url获取文件真实路径
                String fileUrl = attachObj.getString("url");
                FileServiceExt fileServiceExt = FileServiceExtFactory.getAttachFileServiceExt();
                LOGGER.info("fileUrl:{}", fileUrl);
                // The attachment file service extension turns the stored url into a real path,
                // which is then opened as a stream.
                String realPath = fileServiceExt.getRealPath(fileUrl);
                // 2.通过文件路径，执行下载文件地址，获取文件流
                LOGGER.info("realPath:{}", realPath);
                inputStream = FileServiceUtils.getInputStreamByUrl(realPath);
                // Inside the lambda, return skips only this attachment; the finally block still
                // runs with a null stream.
                if( inputStream == null){
                    LOGGER.warn("FileServiceUtils.getInputStreamWithFileUrl, inputStream==null");
                    return;
                }
                // 3.通过文件流保存临时路径文件，获取文件临时地址（需要在7200s内去使用文件）
                String fileName = attachObj.getString("name");
                // The temp file cache keeps the copy for 7200 seconds, so the returned url must be
                // used within that time.
                String saveTempUrl = CacheFactory.getCommonCacheFactory().getTempFileCache()
                        .saveAsFullUrl(fileName, new BufferedInputStream(inputStream), 7200);
                LOGGER.info(saveTempUrl);
                attachMap.put("url", saveTempUrl);
                // 获取uid
                String uid = attachObj.getString("uid");
                if (HRStringUtils.isEmpty(uid)) {
                    uid = getUid().toString();
                }
                attachMap.put("uid", uid);
                attachMap.put("name", fileName);
                attachMap.put("size", attachObj.get("size"));
                // The panel key is fixed to "attachmentpanel", whatever panel the source used.
                attachMap.put("fattachmentpanel", "attachmentpanel");
                attachMap.put("entityNum", entityNum);
                attachMap.put("billPkId", pkId);
                // lastModified is the copy time in epoch milliseconds, not the source file's time.
                attachMap.put("lastModified", new Date().getTime());
                attachMap.put("status", "success");
                attachMap.put("client", null);
                attachDataList.add(attachMap);
            } catch (Exception e) {
                LOGGER.error(e);
            } finally {
                // The stream is closed after the temp save on every path where it was opened, and
                // close errors are only logged.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        LOGGER.error(e);
                    }
                }
            }
        });

        return attachDataList;
    }

    /**
     * 模拟生成UID
     *
     * @return ${uid}
     */
    private StringBuffer getUid() {
        // Builds "rc-upload-", then the current epoch milliseconds, a dash and a random digit from
        // 0 to 9; milliseconds of 123 and a digit of 4 give "rc-upload-123-4". Callers convert the
        // returned buffer with toString.
        StringBuffer uid = new StringBuffer("rc-upload-");
        uid.append(new Date().getTime());
        uid.append('-');
        int index = new SecureRandom().nextInt(10);
        uid.append(index);
        return uid;
    }
}
