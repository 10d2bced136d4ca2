/*
 * Runs the rule engine's re-entry scenes for an onboarding bill and turns their result rows into
 * form state. Before a check, checkParam confirms that the required fields are filled.
 * reentryLureCheck and getReentryCheckResult run the examine scene for one bill and reduce its
 * rows to a prohibit, risk or pass code, and batchGetReentryCheckResult does the same for many
 * bills in one remote call. reentryCheckHandle runs the succeed scene, checks that the rows agree,
 * and then writes and locks the employee-number scheme, the service-age scheme and the auto-fill
 * flag. Three configuration switches decide which of these fields are compared, written and
 * locked, and when the view's entity is hom_onbrdinfo, tips appear on the parent view.
 */
package kd.hr.hom.business.application.onbrd;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.model.ruleengine.RuleEngineResponseUtils;
import kd.hr.hbp.common.model.ruleengine.SceneResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.LogPrivacyUtil;
import kd.hr.hom.business.application.mobile.IMobCommonAppService;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.base.IHomConfigDomainService;
import kd.hr.hom.business.domain.service.common.IHomRuleEngineService;
import kd.hr.hom.common.enums.AgainCheckResultsEnum;
import kd.hr.hom.common.enums.EmployeeNoSchemeEnum;
import kd.hr.hom.common.enums.PositionTypeEnum;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;
import kd.hr.hom.common.enums.ServiceAgeSchemeEnum;
import kd.hr.hom.common.util.SceneResultUtil;

import org.apache.curator.shaded.com.google.common.collect.Lists;

public class OnbrdAgainRuleUtils {

    /**
     * A rule row whose permission value equals this string counts as a hard stop (prohibit). Any
     * other non-null permission value counts as a warning.
     */
    private static final String VALUE_N = "N";
    /**
     * Key in each rule-engine result row that holds the permission flag read by getCode and
     * reentryLureCheck. Rows without this key are ignored.
     */
    private static final String PERMISSION = "permission";
    /**
     * Key in each rule-engine result row that holds the tip text. These texts are collected into
     * the error or warning lists.
     */
    private static final String TIPS = "tips";

    public static Log LOGGER = LogFactory.getLog(OnbrdAgainRuleUtils.class);

    /**
     * 是否关联工号、司龄和自动带入的参数
     */
    public static final String EMPLOYEENO_CONNECTION_SWITCH = "employeeno_connection_switch";
    /**
     * Used both as a configuration key and as a page-cache key (isHasResult reads the page cache
     * under this same name).
     */
    public static final String SENIORITY_CONNECTION_SWITCH = "seniority_connection_switch";
    /**
     * Switch that governs the automaticinfo field. Unlike the other two switches, it is never
     * consulted by isIdentical, which always compares automatic.
     */
    public static final String AUTOMATICINFO_SWITCH = "automaticinfo_switch";
    /**
     * Form id of the modal that showTips(IFormView) opens to list the cached tips.
     */
    private static final String HOM_REENTRYTIPS = "hom_reentrytips";

    /**
     * Collects the caption of every required field that is empty and shows one error notification.
     * Returns false if any field is missing, else true. Example: if personfield and org are both
     * null, the builder ends as "姓名,人事管理组织," before its trailing comma is trimmed.
     */
    public static boolean checkParam(IFormView view, DynamicObject data) {

        // 基本信息
        StringBuilder builder = new StringBuilder();
        // The position type decides which one of aposition, stdposition or ajob is required, so
        // only the field matching this value is checked below.
        String apositionType = data.getString("apositiontype");

        if (Objects.isNull(data.get("personfield"))) {
            builder.append(ResManager.loadKDString("姓名", "AgainOnbrdInfoEdit_11", "hr-hom-business",
                    new Object[0]))
                .append(',');
        }

        if (Objects.isNull(data.get("org"))) {
            builder.append(ResManager.loadKDString("人事管理组织", "AgainOnbrdInfoEdit_2",
                    "hr-hom-business", new Object[0])).append(',');
        }

        if (Objects.isNull(data.get("enterprise"))) {
            builder.append(ResManager.loadKDString("用人单位", "AgainOnbrdInfoEdit_3",
                    "hr-hom-business", new Object[0])).append(',');
        }

        if (Objects.isNull(data.get("managementscope"))) {
            builder.append(ResManager.loadKDString("所属管理范围", "AgainOnbrdInfoEdit_4",
                    "hr-hom-business", new Object[0])).append(',');
        }

        if (Objects.isNull(data.get("aadminorg"))) {
            builder.append(ResManager.loadKDString("入职部门", "AgainOnbrdInfoEdit_5", "hr-hom-business",
                    new Object[0])).append(',');
        }

        if (Objects.isNull(data.get("baselocation"))) {
            builder.append(ResManager.loadKDString("常驻工作地", "AgainOnbrdInfoEdit_7",
                    "hr-hom-business", new Object[0])).append(',');
        }

        if (Objects.isNull(data.get("laborreltype"))) {
            builder.append(ResManager.loadKDString("用工关系类型", "AgainOnbrdInfoEdit_8",
                    "hr-hom-business", new Object[0])).append(',');
        }
        // A null or unknown position type matches none of the three branches, so no position field
        // is required in that case.
        if (PositionTypeEnum.POSITIONTYPE_POSITION.getValue().equals(apositionType)
            && Objects.isNull(data.get("aposition"))) {
            builder.append(ResManager.loadKDString("岗位", "AgainOnbrdInfoEdit_21",
                    "hr-hom-business", new Object[0])).append(',');
        }
        if (PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue().equals(apositionType)
            && Objects.isNull(data.get("stdposition"))) {
            builder.append(ResManager.loadKDString("标准岗位", "AgainOnbrdInfoEdit_22",
                "hr-hom-business", new Object[0])).append(',');
        }
        if (PositionTypeEnum.POSITIONTYPE_JOB.getValue().equals(apositionType) && Objects.isNull(data.get("ajob"))) {
            builder.append(ResManager.loadKDString("职位", "AgainOnbrdInfoEdit_23", "hr-hom-business",
                    new Object[0])).append(',');
        }

        if (builder.length() > 0) {
            // Each caption is appended with a trailing comma, so the last character is dropped
            // before the list is placed into the {0} slot of the message.
            builder.deleteCharAt(builder.length() - 1);
            // A tip text looked up by a fixed id with no view context. It is appended after the
            // localized message.
            String tipByHRCS = IMobCommonAppService.getInstance().getTipByHRCS(null, 1652270893646372864L, null);
            String msg = ResManager.loadKDString("请完善{0}等字段后", "AgainOnbrdInfoEdit_10",
                    "hr-hom-business", new Object[] {builder.toString()});
            view.showErrorNotification(msg + tipByHRCS);
            return false;
        }

        return true;
    }

    /**
     * 再入职触达风险点检测 
     *
     * @return 检测结果code，拒绝、风险、通过
     */
    public static String reentryLureCheck(Map<String, Object> inputParams, IFormView view, DynamicObject data) {

        // 获取检测结果
        List<Map<String, Object>> ruleResult =
            getRuleResult(inputParams, RuleEngineSceneNumberEnum.HOMSCE_REBOARD_EXAMINE.getSceneNumber(), data);

        // With no person on the bill, or no rule rows, nothing is shown and the check passes.
        if (CollectionUtils.isEmpty(ruleResult)) {
            return AgainCheckResultsEnum.PASS.getCode();
        }

        // 检测失败后，分发风险点
        List<String> warningList = new ArrayList<>(ruleResult.size());
        List<String> errorList = new ArrayList<>(ruleResult.size());
        // Example: rows [{permission:N, tips:a}, {permission:Y, tips:b}, {tips:c}] give errorList
        // [a] and warningList [b]; the third row is skipped because it has no permission.
        ruleResult.stream().filter(map -> map.get(PERMISSION) != null).forEach(map -> {
            if (VALUE_N.equals(map.get(PERMISSION))) {
                errorList.add((String)map.get(TIPS));
            } else {
                warningList.add((String)map.get(TIPS));
            }
        });

        // 入职信息页面时，提示显示在父页面
        IFormView parentView = view.getEntityId().equals("hom_onbrdinfo")
            ? view.getParentView() : view;

        // The page cache is bound to the parent view, so tipsType and tipslist are stored where
        // the tips form and showTips(IFormView) read them.
        HRPageCache pageCache = new HRPageCache(parentView);
        // Errors take precedence over warnings: one denied row yields PROHIBIT even when warnings
        // are also present.
        if (!CollectionUtils.isEmpty(errorList)) {
            // Closes the error tip panel through its close button and hides the general and
            // warning panels, so only the new result stays on screen.
            hideTipsAndShow(parentView, "errorcloseap");
            parentView.setVisible(Boolean.FALSE, "tipflexpanelap", "warnflexpanelap");

            // The cache is written before showTips runs because showTips reads tipsType back from
            // the cache to choose the modal's caption.
            pageCache.put("tipsType", AgainCheckResultsEnum.PROHIBIT.getCode());
            pageCache.put("tipslist", errorList);

            showTips(parentView);
            // The parent's changes must be pushed through this view's form action; otherwise they
            // would not reach the client when the parent is a different page.
            view.sendFormAction(parentView);
            return AgainCheckResultsEnum.PROHIBIT.getCode();
        }
        if (!CollectionUtils.isEmpty(warningList)) {
            hideTipsAndShow(parentView, "rulewarncloseap");
            parentView.setVisible(Boolean.FALSE, "tipflexpanelap", "warnflexpanelap");
            view.sendFormAction(parentView);

            pageCache.put("tipsType", AgainCheckResultsEnum.RISK_TIP.getCode());
            pageCache.put("tipslist", warningList);

            view.sendFormAction(parentView);

            return AgainCheckResultsEnum.RISK_TIP.getCode();
        }
        // On a pass, tipsType is still overwritten, so a prohibit or risk code cached by an
        // earlier check does not linger.
        pageCache.put("tipsType", AgainCheckResultsEnum.PASS.getCode());
        view.sendFormAction(parentView);
        return AgainCheckResultsEnum.PASS.getCode();
    }

    /**
     * Registers a client callback named after the close button with a 500 ms delay, then clicks
     * that button on the server side. Throws if the view has no such control.
     */
    private static void hideTipsAndShow(IFormView parentView, String closeKey) {
        Button control = parentView.getControl(closeKey);
        parentView.addClientCallBack(closeKey, 500);
        control.click();
    }

    /**
     * 再入职检测结果
     *
     * @return 检测结果code，拒绝、风险、通过
     */
    public static String getReentryCheckResult(Map<String, Object> inputParams, DynamicObject data) {

        // Same scene as reentryLureCheck but without any UI side effects, so it can run where no
        // tips should be shown.
        List<Map<String, Object>> ruleResult =
            getRuleResult(inputParams, RuleEngineSceneNumberEnum.HOMSCE_REBOARD_EXAMINE.getSceneNumber(), data);

        return getCode(ruleResult);
    }

    /**
     * Pure classification shared by the single and batch paths. Null-permission rows are ignored,
     * any "N" gives PROHIBIT, any other permission gives RISK_TIP, and no qualifying rows gives
     * PASS. An empty or null list passes.
     */
    private static String getCode(List<Map<String, Object>> ruleResult) {
        if (CollectionUtils.isEmpty(ruleResult)) {
            return AgainCheckResultsEnum.PASS.getCode();
        }
        // 检测失败后，分发风险点
        List<String> warningList = new ArrayList<>(ruleResult.size());
        List<String> errorList = new ArrayList<>(ruleResult.size());
        ruleResult.stream().filter(map -> map.get(PERMISSION) != null).forEach(map -> {
            if (VALUE_N.equals(map.get(PERMISSION))) {
                errorList.add((String)map.get(TIPS));
            } else {
                warningList.add((String)map.get(TIPS));
            }
        });
        if (!CollectionUtils.isEmpty(errorList)) {
            return AgainCheckResultsEnum.PROHIBIT.getCode();
        }
        if (!CollectionUtils.isEmpty(warningList)) {
            return AgainCheckResultsEnum.RISK_TIP.getCode();
        }
        return AgainCheckResultsEnum.PASS.getCode();
    }

    /**
     * Returns a map from bill id to result code. A bill whose scene call did not return response
     * code "200" is logged and left out, so callers must treat a missing id as "no result", not as
     * a pass.
     */
    public static Map<Long, String> batchGetReentryCheckResult(List<Map<String, Object>> inputParams, String buNumber) {

        List<Map<String, Object>> ruleResults =
            bacthGetRuleResult(inputParams, buNumber, RuleEngineSceneNumberEnum.HOMSCE_REBOARD_EXAMINE.getSceneNumber());

        Map<Long, String> resultMap = new HashMap<>();
        if (CollectionUtils.isEmpty(ruleResults)) {
            return resultMap;
        }
        // Pairs result i with input i by position, so the remote call is expected to return
        // results in request order and in equal number. Each input map must carry its bill under
        // "reboard".
        for (int i = 0; i < ruleResults.size(); i++) {
            SceneResult sceneResult = RuleEngineResponseUtils.transferToSceneResult(ruleResults.get(i));
            List<Map<String, Object>> respResultList = SceneResultUtil.getRespResultList(sceneResult);
            DynamicObject reboard = (DynamicObject)inputParams.get(i).get("reboard");
            if ("200".equals(sceneResult.getResponseCode())) {
                resultMap.put(reboard.getLong("id"), getCode(respResultList));
            } else {
                LOGGER.info("batchGetReentryCheckResult error:billId={}, errorMsg={}", reboard.getLong("id"),
                    sceneResult.getErrorMsg());
            }
        }
        return resultMap;
    }

    /**
     * 请求接口之前处理：命中规则 & 已经选择且已经打开的开关 & 当前值相同，才执行批量填充
     *
     * @param rule 接口返回的数据
     * @param pageData 页面数据模型里获取的数据
     * @param view 页面视图，用于获取开关配置
     */
    public static boolean checkResultBeforeStart(Map<String, Object> rule, DynamicObject pageData, IFormView view) {
        // Reads the three switches from configuration for this view and delegates to the
        // string-based overload.
        String ecSwitch = ServiceFactory.getService(IHomConfigDomainService.class).getConfig(view,
            EMPLOYEENO_CONNECTION_SWITCH, EMPLOYEENO_CONNECTION_SWITCH);
        String scSwitch = ServiceFactory.getService(IHomConfigDomainService.class).getConfig(view,
            SENIORITY_CONNECTION_SWITCH, SENIORITY_CONNECTION_SWITCH);
        String acSwitch = ServiceFactory.getService(IHomConfigDomainService.class).getConfig(view,
            AUTOMATICINFO_SWITCH, AUTOMATICINFO_SWITCH);
        return checkResultBeforeStart(rule, pageData, ecSwitch, scSwitch, acSwitch);
    }

    /**
     * True only if, for each of the three fields, isFieldEquals holds between the rule value and
     * the page value under that field's switch. Example: ecSwitch "true", rule number "1", page
     * employeenoscheme "2" gives false.
     */
    public static boolean checkResultBeforeStart(Map<String, Object> rule, DynamicObject pageData, String ecSwitch,
        String scSwitch, String acSwitch) {
        Object ruleNumber = rule.get("number");
        Object ruleServiceAge = rule.get("service_age");
        Object ruleAuto = rule.get("automatic");

        Object pageNumber = pageData.getString("employeenoscheme");
        Object pageServiceAge = pageData.getString("serviceagescheme");
        Object pageAuto = pageData.getString("automaticinfo");
        // Logs the full rule row and page data object as they are.
        LOGGER.info("rule=={},pageData=={}", rule, pageData);
        // 判断用户/规则提供的数据，在用户编辑前提条件是否同时满足
        return isFieldEquals(ruleNumber, pageNumber, ecSwitch) && isFieldEquals(ruleServiceAge, pageServiceAge, scSwitch)
            && isFieldEquals(ruleAuto, pageAuto, acSwitch);
    }

    /**
     * A switch that is null or not "true" (ignoring case) makes the field always match. With the
     * switch on, a null on either side also matches, and otherwise the string forms must be equal.
     */
    public static boolean isFieldEquals(Object value1, Object value2, String isOpened) {
        if (Boolean.FALSE.equals(Boolean.valueOf(isOpened))) {
            return true;
        }
        return value1 == null || value2 == null || HRStringUtils.equals(value1.toString(), value2.toString());
    }

    /**
     * sceName selects the scene, and the bill's org.number is passed as the business unit. A bill
     * without personfield returns an empty list without calling the engine, which the callers read
     * as a pass or a reset.
     */
    public static List<Map<String, Object>> getRuleResult(Map<String, Object> inputParams, String sceName,
        DynamicObject data) {

        DynamicObject personfield = data.getDynamicObject("personfield");
        if (Objects.isNull(personfield)) {
            return new ArrayList<>(0);
        }
        LOGGER.info("AgainOnbrdInfoEdit_getRuleResult:{}", personfield.getLong("id"));
        IHomRuleEngineService service = ServiceFactory.getService(IHomRuleEngineService.class);
        List<Map<String, Object>> mapList = service.callRuleEngineResultList(sceName, data.getString("org.number"),
            inputParams);
        LOGGER.info("OnbrdAgainRuleUtils_getRuleResult:{}", mapList);
        return mapList;
    }

    /**
     * Builds one request map per bill, with the app code, scene, business unit, the bill id as
     * serial number and the whole input map as inputParams. It then sends all of them in a single
     * batchCallRuleEngine call to the remote brm rule service.
     */
    public static List<Map<String, Object>> bacthGetRuleResult(List<Map<String, Object>> inputParams, String buNumber,
        String sceneNumber) {

        List<Map<String, Object>> requestMapList = new ArrayList<>(inputParams.size());
        inputParams.forEach(map -> {
            Map<String, Object> requestMap = Maps.newHashMapWithExpectedSize(5);
            requestMap.put("bizApp", "hom");
            requestMap.put("sceneNumber", sceneNumber);
            requestMap.put("buNumber", buNumber);
            // Every input map must contain a DynamicObject under "reboard"; its id becomes the
            // serial number that identifies the request.
            requestMap.put("serialNumber", ((DynamicObject)map.get("reboard")).getString("id"));
            if (!CollectionUtils.isEmpty(inputParams)) {
                requestMap.put("inputParams", map);
            }
            // Phone and email keys are filtered before logging, and a failure while filtering is
            // only logged so it cannot block the rule call.
            try {
                LOGGER.info("OnbrdAgainRuleUtils_inputParams:{}", LogPrivacyUtil.filterPrivacyProp(map,
                    Lists.newArrayList("aphone", "aemail", "bphone", "bemail", "phone", "email")));
            } catch (Exception e) {
                LOGGER.warn(e);
            }

            requestMapList.add(requestMap);
        });
        // Unchecked cast: each element is expected to be a scene-result map that
        // RuleEngineResponseUtils can convert.
        List<Map<String, Object>> sceneResultList =
            (List<Map<String, Object>>)HRMServiceHelper.invokeHRMPService("brm", "IBRMRuleService",
                "batchCallRuleEngine", new Object[] {requestMapList});
        LOGGER.info("OnbrdAgainRuleUtils_getRuleResult:{}", sceneResultList);

        return sceneResultList;
    }

    /**
     * Returns the rule row whose values were applied, or null when nothing was applied. Along the
     * way it toggles field enablement and tip labels on the view, so it must run on a view whose
     * model has these fields (setValue skips missing ones).
     */
    public static Map<String, Object> reentryCheckHandle(Map<String, Object> inputParams, IFormView view,
        DynamicObject data) {

        String ecSwitch = ServiceFactory.getService(IHomConfigDomainService.class).getConfig(view,
            EMPLOYEENO_CONNECTION_SWITCH, EMPLOYEENO_CONNECTION_SWITCH);
        String scSwitch = ServiceFactory.getService(IHomConfigDomainService.class).getConfig(view,
            SENIORITY_CONNECTION_SWITCH, SENIORITY_CONNECTION_SWITCH);
        String acSwitch = ServiceFactory.getService(IHomConfigDomainService.class).getConfig(view,
            AUTOMATICINFO_SWITCH, AUTOMATICINFO_SWITCH);

        // 调用规则，获取再入职关联数据
        List<Map<String, Object>> ruleResult =
            getRuleResult(inputParams, RuleEngineSceneNumberEnum.HOMSCE_REBOARD_SUCCEED.getSceneNumber(), data);
        // Logs the raw rows returned by the succeed scene.
        LOGGER.info("againOnbrd rule=={}", ruleResult);
        // 规则未给出数据 或者规则结果为空 还原为初始值
        if (CollectionUtils.isEmpty(ruleResult)) {
            // 还原为初始值时，同时去掉禁用值
            isEnable(view, ecSwitch, scSwitch, acSwitch);
            // 页面编辑的数据
            mutexHandle(false, view);
            // With no rows, the switch-controlled fields are re-enabled and automaticinfo is
            // reset, using the second label text (false branch of mutexHandle).
            return null;
        }
        // 规则结果不一致时不带入数据
        boolean isSame = isIdentical(ruleResult, ecSwitch, scSwitch);
        if (!isSame) {
            // The reset on disagreement happens only on the hom_onbrdinfo page. Passing true keeps
            // the first label text in mutexHandle.
            if ("hom_onbrdinfo".equals(view.getEntityId())) {
                // 数据不同，还原为初始值时，去掉禁用值
                isEnable(view, ecSwitch, scSwitch, acSwitch);
                // 页面编辑的数据
                mutexHandle(true, view);
            }
            return null;
        }

        IDataModel model = view.getModel();

        // From here the rows are known to agree on the compared keys, so the first row stands for
        // all of them.
        Map<String, Object> rule = ruleResult.get(0);

        // 三个字段相同，给前台提供数据
        if (CollectionUtils.isEmpty(ruleResult)) {
            return null;
        }

        // isHasResult reads the switches from the page cache, not from the configuration values
        // read above. One row with no usable value re-enables the fields and applies only the
        // auto-fill flag, if present.
        if (ruleResult.size() == 1 && !isHasResult(ruleResult, view)) {
            // 启用页面字段，结果是空的
            isEnable(view, ecSwitch, scSwitch, acSwitch);
            // 页面编辑的数据置空
            mutexHandle(false, view);
            // 自动带入相关
            Object autoObj = rule.get("automatic");
            if (autoObj != null) {
                view.setEnable(Boolean.FALSE, "automaticinfo");
                // The auto-fill value comes back as a string; Boolean.parseBoolean turns any value
                // other than "true" (ignoring case) into false.
                setValue(model, "automaticinfo", Boolean.parseBoolean((String)autoObj));
                return rule;
            }
            return null;
        }
        // 规则提供了值
        if (Boolean.parseBoolean(ecSwitch) && rule.get("number") != null) {
            view.setEnable(Boolean.FALSE, "employeenoscheme", "oldemployeeno");
        }
        if (Boolean.parseBoolean(scSwitch) && rule.get("service_age") != null) {
            view.setEnable(Boolean.FALSE, "serviceagescheme");
        }
        // With the auto-fill switch on, the field is locked only when the rule supplied a value
        // and unlocked otherwise, so a stale lock from an earlier rule row is cleared.
        if (Boolean.parseBoolean(acSwitch)) {
            if (rule.get("automatic") != null) {
                view.setEnable(Boolean.FALSE, "automaticinfo");
            } else {
                view.setEnable(Boolean.TRUE, "automaticinfo");
            }
        }

        Object number = rule.get("number");
        Object serviceAge = rule.get("service_age");
        // These exact string checks choose one of three switch combinations. When both switches
        // are "false", or hold any other string, no scheme value is written; only automatic is
        // applied below.
        if ("true".equals(ecSwitch) && "true".equals(scSwitch)) {
            succeedHandleForbidNone(rule, view);
        }
        if ("false".equals(ecSwitch) && "true".equals(scSwitch)) {
            if (!HRObjectUtils.isEmpty(serviceAge)) {
                String tipByHRCS = IMobCommonAppService.getInstance().getTipByHRCS(view, 1645760631460158464L, null);
                // Placeholders in the tip are replaced with the display names of the rule's scheme
                // values before the tip is shown.
                String parseRegexTip = parseRegexTip((String)number, (String)serviceAge, tipByHRCS);
                succeedHandleForbidOne(rule, SENIORITY_CONNECTION_SWITCH, parseRegexTip, view);
            } else {
                // 未命中规则，需要可编辑
                view.setEnable(Boolean.TRUE, "serviceagescheme");
            }
        }
        if ("true".equals(ecSwitch) && "false".equals(scSwitch)) {
            if (!HRObjectUtils.isEmpty(number)) {
                String tipByHRCS = IMobCommonAppService.getInstance().getTipByHRCS(view, 1645763332851982336L, null);
                String parseRegexTip = parseRegexTip((String)number, (String)serviceAge, tipByHRCS);
                succeedHandleForbidOne(rule, EMPLOYEENO_CONNECTION_SWITCH, parseRegexTip, view);
            } else {
                view.setEnable(Boolean.TRUE, "employeenoscheme");
            }
        }
        // 自动带入相关
        Object autoObj = rule.get("automatic");
        if (autoObj != null) {
            setValue(model, "automaticinfo", Boolean.parseBoolean((String)autoObj));
        }
        return rule;
    }

    /**
     * Finds every ①#{...}# placeholder and replaces the whole match with an enum display name:
     * employeenoscheme maps to the employee-number scheme name and serviceagescheme to the
     * service-age scheme name. Example: "keep ①#{employeenoscheme}#" becomes "keep " followed by
     * the name for number. A null tip is returned unchanged.
     */
    private static String parseRegexTip(String number, String serviceAge, String tipByHRCS) {
        if (tipByHRCS == null) {
            return tipByHRCS;
        }
        // The lazy group stops at the first "}#", so two placeholders on one line stay separate
        // matches.
        String regex = "①#\\{([\\s\\S]*?)}#";
        // 编译正则表达式
        Pattern pattern = Pattern.compile(regex);
        // 创建匹配器
        Matcher matcher = pattern.matcher(tipByHRCS);
        // 遍历匹配结果
        while (matcher.find()) {
            String group = matcher.group(0);
            // 匹配到字段，更新
            if (group.contains("employeenoscheme")) {
                // Replace swaps every occurrence of the matched text, so repeats of the same
                // placeholder are all filled in at once.
                tipByHRCS = tipByHRCS.replace(group, EmployeeNoSchemeEnum.getEnum(number).getName());
            }
            if (group.contains("serviceagescheme")) {
                tipByHRCS = tipByHRCS.replace(group, ServiceAgeSchemeEnum.getEnum(serviceAge).getName());
            }
        }
        return tipByHRCS;
    }

    /**
     * True when neither switch is on in the page cache, or when a switch that is on has its value
     * present in the first row. Example: ec on, sc off, number null gives false.
     */
    private static boolean isHasResult(List<Map<String, Object>> ruleResult, IFormView view) {
        Map<String, Object> rule = ruleResult.get(0);
        // 开关都未打开 规则提供了值
        IPageCache pageCache = view.getPageCache();
        boolean ecSwitch = Boolean.parseBoolean(pageCache.get(EMPLOYEENO_CONNECTION_SWITCH));
        boolean scSwitch = Boolean.parseBoolean(pageCache.get(SENIORITY_CONNECTION_SWITCH));
        return !ecSwitch && !scSwitch || (ecSwitch && rule.get("number") != null)
            || (scSwitch && rule.get("service_age") != null);
    }

    /**
     * Re-enables only the fields whose switch is exactly "true". This check is case-sensitive,
     * unlike the Boolean.parseBoolean checks used elsewhere.
     */
    private static void isEnable(IFormView view, String ecSwitch, String scSwitch, String acSwitch) {
        if ("true".equals(ecSwitch)) {
            view.setEnable(Boolean.TRUE, "employeenoscheme");
        }
        if ("true".equals(scSwitch)) {
            view.setEnable(Boolean.TRUE, "serviceagescheme");
        }
        if ("true".equals(acSwitch)) {
            view.setEnable(Boolean.TRUE, "automaticinfo");
        }
    }

    /**
     * 判断ruleResult中各条规则结果的工号、司龄和自动带入是否一致
     */
    public static boolean isIdentical(List<Map<String, Object>> list, String ecSwitch, String scSwitch) {
        if (CollectionUtils.isEmpty(list)) {
            return true;
        }

        // key是key，List的value是value
        Map<String, List<String>> result = new HashMap<>();
        // 经过循环 相同的key放在了同一个列表里
        list.stream().forEach(map -> {
            map.keySet().forEach(key -> {
                List<String> values;
                if (CollectionUtils.isEmpty(values = result.get(key))) {
                    values = new ArrayList<>();
                    result.put(key, values);
                }
                values.add((String)map.get(key));
            });
        });
        // 关联工号，值不存在也OK
        boolean isNumberSame = true;
        boolean isAgeSame = true;
        if ("true".equals(ecSwitch) && !CollectionUtils.isEmpty(result.get("number"))) {
            isNumberSame = isTheSame(list, result, "number");
        }
        // 关联司龄
        if ("true".equals(scSwitch) && !CollectionUtils.isEmpty(result.get("service_age"))) {
            isAgeSame = isTheSame(list, result, "service_age");
        }
        // 关联自动带入
        boolean isAutoSame = isTheSame(list, result, "automatic");
        return isNumberSame && isAgeSame && isAutoSame;
    }

    /**
     * One row is trivially consistent, and a key absent from all rows is consistent too. If only
     * some rows have the key, the list is shorter than the rows and the result is false. Example:
     * rows with number "1", "1", "2" give false.
     */
    public static boolean isTheSame(List<Map<String, Object>> list, Map<String, List<String>> result, String key) {
        if (list.size() == 1) {
            return true;
        }
        List<String> stringList = result.get(key);
        if (stringList == null) {
            return true;
        }
        // 数量不相等 直接就是False
        if (stringList.size() != list.size()) {
            return false;
        }
        // 数量相等 比对每一个值
        for (int i = 0; i < stringList.size(); i++) {
            String firstValue = stringList.get(0);
            if (i <= stringList.size() - 2) {
                String compareValue = stringList.get(i + 1);
                if (!HRStringUtils.equals(firstValue, compareValue)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 还原初始值
     */
    public static void mutexHandle(boolean isSame, IFormView view) {
        IDataModel model = view.getModel();
        setValue(model, "automaticinfo", Boolean.FALSE);

        boolean isOnbrdInfoPage = view.getEntityId().equals("hom_onbrdinfo");
        IFormView parentView = isOnbrdInfoPage ? view.getParentView() : view;
        Label label = parentView.getControl("cerrorlabelap");
        String tipByHRCS = IMobCommonAppService.getInstance().getTipByHRCS(null, 1652271177508478976L, null);
        label.setText(tipByHRCS);
        if (!isSame) {
            label.setText(IMobCommonAppService.getInstance().getTipByHRCS(null, 1652271512926969856L, null));
        }

        // Only on the hom_onbrdinfo page is the error tip panel closed through its button and the
        // parent's changes sent through this view.
        if (isOnbrdInfoPage) {
            hideTipsAndShow(parentView, "cerrorcloseap");
            view.sendFormAction(parentView);
        }
    }

    /**
     * Writes only when the model's entity type declares the field, so the same logic works on
     * forms that lack some of these fields instead of failing.
     */
    private static void setValue(IDataModel model, String key, Object value) {
        Map<String, IDataEntityProperty> allFields = model.getDataEntityType().getAllFields();
        if (allFields.containsKey(key)) {
            model.setValue(key, value);
        }
    }

    /**
     * 工号和司龄开关都打开时，带入规则给出的值并提示
     */
    public static void succeedHandleForbidNone(Map<String, Object> rule, IFormView view) {
        IDataModel model = view.getModel();
        Object number = rule.get("number");
        Object serviceAge = rule.get("service_age");
        // 关联获得数据
        if (!HRObjectUtils.isEmpty(number) && !HRObjectUtils.isEmpty(serviceAge)) {
            setValue(model, "employeenoscheme", number);
            setValue(model, "serviceagescheme", serviceAge);
            String tipByHRCS = IMobCommonAppService.getInstance().getTipByHRCS(view, 1645753415042685952L, null);
            String parseRegexTip = parseRegexTip((String)number, (String)serviceAge, tipByHRCS);
            showTips(rule, parseRegexTip, view);
        }
        // 关联工号有数据，司龄没数据
        if (!HRObjectUtils.isEmpty(number) && HRObjectUtils.isEmpty(serviceAge)) {
            setValue(model, "employeenoscheme", number);
            view.setEnable(Boolean.TRUE, "serviceagescheme");
            String tipByHRCS = IMobCommonAppService.getInstance().getTipByHRCS(view, 1645756439672740864L, null);
            String parseRegexTip = parseRegexTip((String)number, (String)serviceAge, tipByHRCS);
            showTips(rule, parseRegexTip, view);
        }

        // 关联工号没数据，司龄有数据
        if (HRObjectUtils.isEmpty(number) && !HRObjectUtils.isEmpty(serviceAge)) {
            setValue(model, "serviceagescheme", serviceAge);
            view.setEnable(Boolean.TRUE, "employeenoscheme");
            String tipByHRCS = IMobCommonAppService.getInstance().getTipByHRCS(view, 1645758262550813696L, null);
            String parseRegexTip = parseRegexTip((String)number, (String)serviceAge, tipByHRCS);
            showTips(rule, parseRegexTip, view);
        }
    }

    // 只打开工号或司龄其中一个开关时，带入noForbidKey对应的规则值
    public static void succeedHandleForbidOne(Map<String, Object> rule, String noForbidKey, String tips,
        IFormView view) {
        IDataModel model = view.getModel();
        Object number = rule.get("number");
        Object serviceAge = rule.get("service_age");
        if (HRStringUtils.equals(noForbidKey, SENIORITY_CONNECTION_SWITCH) && !HRObjectUtils.isEmpty(serviceAge)) {
            setValue(model, "serviceagescheme", serviceAge);
        } else if (HRStringUtils.equals(noForbidKey, EMPLOYEENO_CONNECTION_SWITCH) && !HRObjectUtils.isEmpty(number)) {
            setValue(model, "employeenoscheme", number);
        }
        showTips(rule, tips, view);
    }

    /**
     * Puts the tip text on the warning label of the parent (or of this view), closes the warning
     * panel through its close button, and pushes the parent's changes through this view.
     */
    public static void showTips(Map<String, Object> rule, String tips, IFormView view) {
        IFormView parentView =
            view.getEntityId().equals("hom_onbrdinfo") ? view.getParentView() : view;
        Label label = parentView.getControl("cwarniinglabelap");
        label.setText(tips);
        hideTipsAndShow(parentView, "cwarncloseap");
        view.sendFormAction(parentView);
    }

    /**
     * Opens the hom_reentrytips form as a view-only modal. The caption defaults to the risk title
     * and switches to the prohibit title when the cached tipsType is PROHIBIT, so the cache must
     * be filled before this call.
     */
    public static void showTips(IFormView view) {
        HRPageCache cache = new HRPageCache(view);
        String tipsType = cache.get("tipsType", String.class);
        FormShowParameter formShowParameter = new FormShowParameter();
        String pageName =
            ResManager.loadKDString("再入职风险提示", "TipCloseEdit_0", "hr-hom-business", new Object[0]);
        if (AgainCheckResultsEnum.PROHIBIT.getCode().equals(tipsType)) {
            pageName = ResManager.loadKDString("禁止再入职原因", "TipCloseEdit_1", "hr-hom-business", new Object[0]);
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setFormId(HOM_REENTRYTIPS);
        formShowParameter.setCaption(pageName);
        view.showForm(formShowParameter);
    }

}
