/*
 * Renders message templates stored as "msg_template" records against one business record. Each
 * public entry point loads the template JSON. It then loads the business record whose form id
 * comes from the template's "msgentity" reference and swaps in a safe-login URL for online
 * onboarding bills. It then walks the template entries. parseMsgTemplate turns "{path}"
 * placeholders into numbered MessageFormat slots and collects the paths. The transfer methods
 * resolve each path through getDynamicObject and fill the slots, except parserMessageTplParam,
 * which returns the resolved values keyed by path. Date fields are written as yyyy-MM-dd.
 */
package kd.hr.hom.business.domain.service.impl.common;

import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.util.PluginUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.util.HomUrlUtils;

/**
 * @Description 消息模板解析类
 */
public class MessageTemplateParser {
    /**
     * Shared logger; each parse method logs the raw template text, template number and business id
     * before resolving anything.
     */
    private static final Log LOG = LogFactory.getLog(MessageTemplateParser.class);

    /**
     * Looks up the template by number and renders its content for the given business record; an
     * unknown template yields "", and paramMap supplies values for placeholders that do not name a
     * field of the resolved record.
     */
    public static String getMessageContext(String templateNumber, Long businessId, Map<String, String> paramMap) {
        DynamicObject dynamicObject = HomCommonRepository.queryDynamicObjectByNumber("msg_template", "", templateNumber);
        if (Objects.isNull(dynamicObject) || HRStringUtils.isEmpty(templateNumber)) {
            return "";
        }
        return parserMessageTpl(templateNumber, businessId, paramMap, dynamicObject);
    }

    public static String parserMessageTpl(String templateNumber, Long businessId, Map<String, String> paramMap, DynamicObject dynamicObject) {
        // Reads the Simplified Chinese text of the template whatever the current locale is; it
        // must parse as a JSON object further down.
        String msgTemplate = dynamicObject.getLocaleString("msgtemplate").getLocaleValue_zh_CN();
        LOG.info(MessageFormat.format("msgTemplate is: {0},templateNumber is {1},applybill is {2}", msgTemplate, templateNumber, businessId));
        // 解析参数
        DynamicObject msgEntity = dynamicObject.getDynamicObject("msgentity");
        String dentityid = msgEntity.getString("id");
        // The template's message entity id names the form of the business record, so businessId
        // must be a primary key of that form.
        DynamicObject businessDynamicObject = HomCommonRepository.queryDynamicObjectByPk(dentityid, "", businessId);
        // 在线入职单：将单据中的URL转换为安全登录URL
        if ("hom_onbrdbilltpl".equals(businessDynamicObject.getDynamicObjectType().getName())) {
            // Only the in-memory record is changed, so a "url" placeholder renders the safe-login
            // link; the link is kept only when it is non-blank and contains "http", otherwise the
            // stored URL stays.
            String url = HomUrlUtils.dealUrl(businessDynamicObject.getString("url"));
            String candidateId = businessDynamicObject.getString("candidate.id");
            String safeLoginUrl = IOnbrdCommonAppService.getInstance().transToSafeLoginUrl(url, "1060_S", candidateId);
            safeLoginUrl = HomUrlUtils.dealUrl(safeLoginUrl);
            if (StringUtils.isNotBlank(safeLoginUrl) && safeLoginUrl.contains("http")) {
                businessDynamicObject.set("url", safeLoginUrl);
            }
        }

        LocaleString title = new LocaleString();
        LocaleString content = new LocaleString();
        JSONObject mObject = JSONObject.parseObject(msgTemplate);
        Iterator<Map.Entry<String, Object>> iterator = mObject.entrySet().iterator();
        String contentStr = "";
        // 填充其他参数
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            Object value = entry.getValue();
            // Nested object entries prefer "emailContent" and "emailTitle" and fall back to
            // "content" and "title"; plain values are taken as content directly.
            if (PluginUtil.isJSONObject(value)) {
                JSONObject con = JSONObject.parseObject(value.toString());
                if (null != con) {
                    contentStr = StringUtils.isNotBlank(con.getString("emailContent")) ? con.getString("emailContent") : con.getString("content");
                    String titleStr = StringUtils.isNotBlank(con.getString("emailTitle")) ? con.getString("emailTitle") : con.getString("title");
                    content.setItem(entry.getKey(), contentStr);
                    title.setItem(entry.getKey(), titleStr);
                }
            } else {
                content.setItem(entry.getKey(), String.valueOf(value));
                // contentStr is overwritten for each entry, so the returned text is built from
                // whichever entry the iteration visits last.
                contentStr = String.valueOf(value);
            }
        }
        return transferStr(contentStr, businessDynamicObject, paramMap);

    }

    /**
     * Renders every piece of the template in the current locale into one flat map. For nested
     * object entries the inner keys, such as "title" or "content", become result keys, so equal
     * inner keys under different outer entries overwrite each other, while plain entries keep
     * their outer key.
     */
    @Deprecated
    public static Map<String, String> parserMessageTplNew(String templateNumber, Long businessId, Map<String, String> paramMap, DynamicObject dynamicObject) {
        String msgTemplate = dynamicObject.getLocaleString("msgtemplate").getLocaleValue();
        LOG.info(MessageFormat.format("msgTemplate is: {0},templateNumber is {1},applybill is {2}", msgTemplate, templateNumber, businessId));
        // 解析参数
        DynamicObject msgEntity = dynamicObject.getDynamicObject("msgentity");
        String dentityid = msgEntity.getString("id");
        DynamicObject businessDynamicObject = HomCommonRepository.queryDynamicObjectByPk(dentityid, "", businessId);
        // 在线入职单：将单据中的URL转换为安全登录URL
        if ("hom_onbrdbilltpl".equals(businessDynamicObject.getDynamicObjectType().getName())) {
            String url = HomUrlUtils.dealUrl(businessDynamicObject.getString("url"));
            String candidateId = businessDynamicObject.getString("candidate.id");
            String safeLoginUrl = IOnbrdCommonAppService.getInstance().transToSafeLoginUrl(url, "1060_S", candidateId);
            safeLoginUrl = HomUrlUtils.dealUrl(safeLoginUrl);
            if (StringUtils.isNotBlank(safeLoginUrl) && safeLoginUrl.contains("http")) {
                businessDynamicObject.set("url", safeLoginUrl);
            }
        }


        JSONObject mObject = JSONObject.parseObject(msgTemplate);
        Iterator<Map.Entry<String, Object>> iterator = mObject.entrySet().iterator();
        Map<String, String> result=new HashMap<>();
        // 填充其他参数
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            Object value = entry.getValue();
            if (PluginUtil.isJSONObject(value)) {
                JSONObject con = JSONObject.parseObject(value.toString());
                if (null != con) {
                    for (Map.Entry<String, Object> stringObjectEntry : con.entrySet()) {
                        // Each inner value is filled on its own with transferStr, all sharing the
                        // same paramMap fallback.
                        result.put(stringObjectEntry.getKey(), transferStr(stringObjectEntry.getValue().toString(), businessDynamicObject, paramMap));
                    }
                }
            } else {
                result.put(entry.getKey().toString(), transferStr(value.toString(), businessDynamicObject, paramMap));
            }
        }
        return result;
    }

    /**
     * 填充模版参数
     * @param templateNumber 模版编码
     * @param businessId 业务id
     * @param paramMap 参数Map
     * @param dynamicObject 模版对象
     * @return 填充参数后的模版内容
     */
    public static Map<String, String> parserMessageEntity(String templateNumber, Long businessId, Map<String, Object> paramMap, DynamicObject dynamicObject) {
        // Same rendering as parserMessageTplNew but with object-valued parameters; an empty map
        // comes back when the message entity id is blank or the business record is empty.
        String msgTemplate = dynamicObject.getLocaleString("msgtemplate").getLocaleValue();
        LOG.info(MessageFormat.format("msgTemplate is: {0},templateNumber is {1},applybill is {2}", msgTemplate, templateNumber, businessId));
        // 解析参数
        DynamicObject msgEntity = dynamicObject.getDynamicObject("msgentity");
        String dentityid = msgEntity.getString("id");
        DynamicObject businessDynamicObject = HomCommonRepository.queryDynamicObjectByPk(dentityid, "", businessId);
        Map<String, String> result=new HashMap<>();
        if (HRStringUtils.isEmpty(dentityid) || HRObjectUtils.isEmpty(businessDynamicObject)) {
            return result;
        }
        // 在线入职单：将单据中的URL转换为安全登录URL
        if ("hom_onbrdbilltpl".equals(businessDynamicObject.getDynamicObjectType().getName())) {
            String url = HomUrlUtils.dealUrl(businessDynamicObject.getString("url"));
            String candidateId = businessDynamicObject.getString("candidate.id");
            String safeLoginUrl = IOnbrdCommonAppService.getInstance().transToSafeLoginUrl(url, "1060_S", candidateId);
            safeLoginUrl = HomUrlUtils.dealUrl(safeLoginUrl);
            if (StringUtils.isNotBlank(safeLoginUrl) && safeLoginUrl.contains("http")) {
                businessDynamicObject.set("url", safeLoginUrl);
                // 将安全登录URL放入参数map
                paramMap.put("mc_url",safeLoginUrl);
            }
        }
        JSONObject mObject = JSONObject.parseObject(msgTemplate);
        Iterator<Map.Entry<String, Object>> iterator = mObject.entrySet().iterator();
        // 填充其他参数
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            Object value = entry.getValue();
            if (PluginUtil.isJSONObject(value)) {
                JSONObject con = JSONObject.parseObject(value.toString());
                if (null != con) {
                    for (Map.Entry<String, Object> stringObjectEntry : con.entrySet()) {
                        result.put(stringObjectEntry.getKey(), transferStrNew(stringObjectEntry.getValue().toString(), businessDynamicObject, paramMap));
                    }
                }
            } else {
                result.put(entry.getKey().toString(), transferStrNew(value.toString(), businessDynamicObject, paramMap));
            }
        }
        return result;
    }

    public static Map<String, Object> parserMessageTplParam(String templateNumber, Long businessId, Map<String, Object> paramMap, DynamicObject dynamicObject) {
        // Returns raw parameter values instead of rendered text. It builds a new map seeded with
        // the safe-login URL under "url" and "mc_url" and adds every caller parameter. It then
        // adds each template placeholder resolved against the business record, under its full path
        // key.
        String msgTemplate = dynamicObject.getLocaleString("msgtemplate").getLocaleValue();
        LOG.info(MessageFormat.format("msgTemplate is: {0},templateNumber is {1},applybill is {2}", msgTemplate, templateNumber, businessId));

         Map<String, Object> result=new HashMap<>();
        // 解析参数
        DynamicObject msgEntity = dynamicObject.getDynamicObject("msgentity");
        String dentityid = msgEntity.getString("id");
        DynamicObject businessDynamicObject = HomCommonRepository.queryDynamicObjectByPk(dentityid, "", businessId);
        // 在线入职单：将单据中的URL转换为安全登录URL
        if ("hom_onbrdbilltpl".equals(businessDynamicObject.getDynamicObjectType().getName())) {
            String url = HomUrlUtils.dealUrl(businessDynamicObject.getString("url"));
            String candidateId = businessDynamicObject.getString("candidate.id");
            String safeLoginUrl = IOnbrdCommonAppService.getInstance().transToSafeLoginUrl(url, "1060_S", candidateId);
            safeLoginUrl = HomUrlUtils.dealUrl(safeLoginUrl);
            if (StringUtils.isNotBlank(safeLoginUrl) && safeLoginUrl.contains("http")) {
                result.put("url",safeLoginUrl);
                result.put("mc_url",safeLoginUrl);
            }
        }
        // Copied after the URL entries, so a caller-supplied "url" or "mc_url" replaces the
        // safe-login link.
        result.putAll(paramMap);
        JSONObject mObject = JSONObject.parseObject(msgTemplate);
        Iterator<Map.Entry<String, Object>> iterator = mObject.entrySet().iterator();
        // 填充其他参数
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            Object value = entry.getValue();
            if (PluginUtil.isJSONObject(value)) {
                JSONObject con = JSONObject.parseObject(value.toString());
                if (null != con) {
                    for (Map.Entry<String, Object> stringObjectEntry : con.entrySet()) {
                        // Only collects values into result; the numbered pattern built by
                        // parseMsgTemplate is not used here.
                        transferStrParam(stringObjectEntry.getValue().toString(), businessDynamicObject, result);
                    }
                }
            } else {
                transferStrParam(value.toString(), businessDynamicObject, result);
            }
        }
        return result;
    }

    /**
     * Fills the numbered pattern in placeholder order. A path whose parent object resolves to null
     * contributes its last segment as literal text. A field of the resolved object contributes its
     * value, with Timestamp values written as yyyy-MM-dd. Any other name is looked up in paramMap
     * with "" as default. Example: "{bill.candidate.name}" follows the candidate reference, then
     * reads its "name" field into slot {0}.
     */
    @Deprecated
    private static String transferStr(String contentStr, DynamicObject businessDynamicObject, Map<String, String> paramMap) {
        List<String> params = new ArrayList<>();
        String pattern = parseMsgTemplate(contentStr, params);
        List<String> result = new ArrayList<>();
        for (String param : params) {
            String[] split = param.split("\\.");
            DynamicObject entityObject = getDynamicObject(split, businessDynamicObject, 1);
            String strId = split[split.length - 1];
            if (Objects.isNull(entityObject)) {
                result.add(strId);
                continue;
            }
            String text = "";
            if (entityObject.getDataEntityType().getProperties().containsKey(strId)) {
                if (entityObject.get(strId) != null && Timestamp.class.equals(entityObject.get(strId).getClass())) {
                    text = HRDateTimeUtils.format(entityObject.getDate(strId), "yyyy-MM-dd");
                } else {
                    text = entityObject.getString(strId);
                }
            } else {
                text = HRStringUtils.cnulls(paramMap.get(strId), "");
            }
            result.add(text);
        }
        return MessageFormat.format(pattern, result.toArray());
    }
    /**
     * Same resolution as transferStr, for a map whose parameter values are objects.
     */
    private static String transferStrNew(String contentStr, DynamicObject businessDynamicObject, Map<String, Object> paramMap) {
        List<String> params = new ArrayList<>();
        String pattern = parseMsgTemplate(contentStr, params);
        List<String> result = new ArrayList<>();
        for (String param : params) {
            String[] split = param.split("\\.");
            DynamicObject entityObject = getDynamicObject(split, businessDynamicObject, 1);
            String strId = split[split.length - 1];
            if (Objects.isNull(entityObject)) {
                result.add(strId);
                continue;
            }
            String text = "";
            if (entityObject.getDataEntityType().getProperties().containsKey(strId)) {
                if (entityObject.get(strId) != null && Timestamp.class.equals(entityObject.get(strId).getClass())) {
                    text = HRDateTimeUtils.format(entityObject.getDate(strId), "yyyy-MM-dd");
                } else {
                    text = entityObject.getString(strId);
                }
            } else {
                text = HRStringUtils.cnulls(paramMap.get(strId), "");
            }
            result.add(text);
        }
        return MessageFormat.format(pattern, result.toArray());
    }

    /**
     * Stores each placeholder's value in paramMap under the full placeholder path instead of
     * building text. A null parent object stores the last segment. A field value is stored only
     * when non-empty, so a caller value already under that path survives an empty or unknown
     * field.
     */
    private static void transferStrParam(String contentStr, DynamicObject businessDynamicObject, Map<String, Object> paramMap) {
        List<String> params = new ArrayList<>();
        parseMsgTemplate(contentStr, params);
        for (String param : params) {
            String[] split = param.split("\\.");
            DynamicObject entityObject = getDynamicObject(split, businessDynamicObject, 1);
            String strId = split[split.length - 1];
            if (Objects.isNull(entityObject)) {
                paramMap.put(param,strId);
                continue;
            }
            String text = "";
            if (entityObject.getDataEntityType().getProperties().containsKey(strId)) {
                if (entityObject.get(strId) != null && Timestamp.class.equals(entityObject.get(strId).getClass())) {
                    text = HRDateTimeUtils.format(entityObject.getDate(strId), "yyyy-MM-dd");
                } else {
                    text = entityObject.getString(strId);
                }
            }
            if (HRStringUtils.isNotEmpty(text)) {
                paramMap.put(param, text);
            }
        }
    }


    /**
     * Overload with no extra parameters, so placeholders that name no record field fall back to
     * the empty default.
     */
    public static String getMessageContext(String templateNumber, Long businessId) {
        return getMessageContext(templateNumber, businessId, new HashMap<>());
    }

    /**
     * 按参数路径逐级获取嵌套的动态对象
     */
    private static DynamicObject getDynamicObject(String[] split, DynamicObject dynamicObject, int index) {
        // The first path segment is skipped because index starts at 1, and the last is the field
        // name, so only the middle segments are followed as references. Example:
        // "bill.candidate.name" splits into three parts; segment 1, "candidate", is fetched from
        // the record and returned, leaving "name" to read. A one- or two-segment path returns the
        // business record itself. A null reference at the last hop comes back as null, and callers
        // then emit the field name.
        if (index < split.length - 1) {
            DynamicObject nestedObject = dynamicObject.getDynamicObject(split[index]);
            return getDynamicObject(split, nestedObject, index + 1);
        } else {
            return dynamicObject;
        }
    }


    /**
     * 解析参数
     */
    private static String parseMsgTemplate(String msgTemplate, List<String> params) {
        // Null or empty text yields "" and adds no parameters.
        if (HRStringUtils.isEmpty(msgTemplate)) {
            return "";
        }
        String result = msgTemplate;
        // Each piece after a "{" starts with a placeholder name ending at its first "}". Example:
        // "Hi {a.name}, see {a.url}" splits into three pieces, adds "a.name" and "a.url" to params
        // and returns "Hi {0}, see {1}".
        String[] split = msgTemplate.split("\\{");
        if (split.length <= 1) {
            return result;
        }

        for (int i = 1; i < split.length; i++) {
            String param = split[i];
            params.add(param.substring(0, param.indexOf('}')));
            // replace rewrites every occurrence of the placeholder at once. A name repeated later
            // in the text is therefore already gone when its own turn comes, and it keeps the
            // index of its first occurrence, while params holds it twice.
            result = result.replace('{' + param.substring(0, param.indexOf('}')) + '}', '{' + String.valueOf(i - 1) + '}');
        }
        return result;
    }

    /**
     * Returns the title and content of a template rendered for a business record, or two empty
     * strings when the template is not found.
     */
    public static Tuple<String,String> getMessageContextTuple(String templateNumber, Long businessId) {
        DynamicObject dynamicObject = HomCommonRepository.queryDynamicObjectByNumber("msg_template", "", templateNumber);
        if (Objects.isNull(dynamicObject) || HRStringUtils.isEmpty(templateNumber)) {
            return Tuple.create("","");
        }

        // 模板定义
        String msgTemplate = dynamicObject.getLocaleString("msgtemplate").getLocaleValue_zh_CN();
        LOG.info(MessageFormat.format("msgTemplate is: {0},templateNumber is {1},applybill is {2}", msgTemplate, templateNumber, businessId));
        // 解析参数
        DynamicObject msgEntity = dynamicObject.getDynamicObject("msgentity");
        String dentityid = msgEntity.getString("id");
        DynamicObject businessDynamicObject = HomCommonRepository.queryDynamicObjectByPk(dentityid, "", businessId);
        // parserMessageTplNew loads the business record again and renders every template piece;
        // its results override the defaults computed below.
        Map<String, String> result = parserMessageTplNew(templateNumber, businessId, new HashMap<>(), dynamicObject);
        // Defaults come from the template's top-level "title" and "content" keys; a missing key
        // renders as "".
        String title = setParams(msgTemplate, businessDynamicObject, "title");
        String content = setParams(msgTemplate, businessDynamicObject, "content");
        for (Map.Entry<String, String> stringStringEntry : result.entrySet()) {
            // Matching is case-insensitive and by substring, so keys such as "emailTitle" or
            // "emailContent" also qualify; when several keys match, the HashMap iteration order
            // decides which one wins.
            if (stringStringEntry.getKey().toLowerCase().contains("title")){
                title = stringStringEntry.getValue();
            } else if (stringStringEntry.getKey().toLowerCase().contains("content")){
                content = stringStringEntry.getValue();
            }

        }

        return Tuple.create(title, content);
    }

    /**
     * Renders the template's top-level string under the given key; unlike transferStr, it reads
     * every last segment straight from the resolved object, with no property check and no
     * parameter fallback.
     */
    private static String setParams(String msgTemplate, DynamicObject businessDynamicObject, String content) {

        List<String> params = new ArrayList<>();
        JSONObject templateObject = JSONObject.parseObject(msgTemplate);
        String pattern = parseMsgTemplate(templateObject.getString(content), params);
        List<String> result = new ArrayList<>();
        for (String param : params) {
            String[] split = param.split("\\.");
            DynamicObject entityObject = getDynamicObject(split, businessDynamicObject, 1);
            String strId = split[split.length - 1];
            if (Objects.isNull(entityObject)) {
                result.add(strId);
                continue;
            }
            String text;
            // Timestamp values are written as yyyy-MM-dd, and all other values go through
            // getString.
            if (entityObject.get(strId) != null && Timestamp.class.equals(entityObject.get(strId).getClass())) {
                text = HRDateTimeUtils.format(entityObject.getDate(strId), "yyyy-MM-dd");
            } else {
                text = entityObject.getString(strId);
            }
            result.add(text);
        }
        return MessageFormat.format(pattern, result.toArray());
    }
}
