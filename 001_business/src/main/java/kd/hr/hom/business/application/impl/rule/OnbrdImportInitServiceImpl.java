/*
 * Prepares imported onboarding rows before they are wrapped into bills. wrapOriginalJson first
 * runs the IOnbrdService extension hook, then groups the rows by entity key, and goes on only for
 * hom_personwaitstart rows under the "new" option. For those rows it checks field formats,
 * collects one candidate number per row and checks the cadre fields, then creates the candidates
 * that do not yet exist and caches their ids and the row relation info. Every error goes to the
 * hom_personwaitstart logger under the row's start index and is only logged, so logging alone
 * drops no row from these steps.
 */
package kd.hr.hom.business.application.impl.rule;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.rule.IOnbrdImportCacheService;
import kd.hr.hom.business.application.rule.IOnbrdImportInitService;
import kd.hr.hom.business.domain.service.hcf.IHcfDataDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.entity.DataDiv;
import kd.hr.hom.common.util.HOMObjectUtils;
import kd.sdk.hr.hom.business.onbrd.IOnbrdService;

public class OnbrdImportInitServiceImpl implements IOnbrdImportInitService {

    private final static Log LOGGER = LogFactory.getLog(OnbrdImportInitServiceImpl.class);

    /**
     * 获取新建候选人列表
     */
    private List<DynamicObject> getCandidateNewList(Map<String, Tuple<Integer, String>> candidateMap,
        ImportLogger importLogger) {
        // 已存在的候选人
        QFilter qFilter = new QFilter("number", "in", candidateMap.keySet());
        // Loads the stored candidates whose number is any key of candidateMap, read back by
        // number, so a non-empty entry below means that number is already taken.
        Map<String, DynamicObject> candidateFromDBMap =
            IHcfDataDomainService.getInstance().queryCandidate("number", new QFilter[] {qFilter});
        List<DynamicObject> candidateNewList = new ArrayList<>(candidateMap.size());
        Tuple<Integer, String> recordTuple;
        for (Map.Entry<String, Tuple<Integer, String>> entry : candidateMap.entrySet()) {
            String number = entry.getKey();
            recordTuple = entry.getValue();
            // The error is logged against the first sheet row that gave this number, and no object
            // is built for it, so the save never repeats a stored number.
            if (!HRObjectUtils.isEmpty(candidateFromDBMap.get(number))) {
                // 已存在的候选人不再次创建
                importLogger.log(recordTuple.item1,
                    ResManager.loadKDString("候选人编号重复;", "OnbrdImportInitServiceImpl_1", "hr-hom-business", new Object[0]));
                continue;
            }
            // A new candidate gets only the name and number from the sheet, and the name is ""
            // when that row had no name object.
            DynamicObject candidateNew =
                new DynamicObject(MetadataServiceHelper.getDataEntityType("hcf_candidate"));
            candidateNew.set("name", recordTuple.item2);
            candidateNew.set("number", number);
            candidateNewList.add(candidateNew);
        }
        if (candidateFromDBMap != null && (!candidateFromDBMap.isEmpty())) {
            LOGGER.info("candidateFromDBMap:{}", JSONObject.toJSONString(candidateFromDBMap.keySet()));
        }
        return candidateNewList;
    }


    @Override
    public void validateDataFormat(List<ImportBillData> onbrdBillRowdatas, ImportLogger importLogger) {

        // Each row's data object has a single key, the entity name, whose value holds the field
        // values, so the first key is taken as that name.
        onbrdBillRowdatas.forEach(rowdata -> {
            JSONObject data = rowdata.getData().getJSONObject("data");
            String entityName = data.keySet().iterator().next();
            int rowNum = rowdata.getStartIndex();
            JSONObject onbrdBillJson = data.getJSONObject(entityName);
            String name = onbrdBillJson.getString("name");
            // 姓名字段值超出限定范围
            if (HRStringUtils.isNotEmpty(name) && name.length() > 200) {
                // The limit is 200 characters, and an empty name passes.
                importLogger.log(rowNum, ResManager.loadKDString("字段“姓名”输入长度超出限定范围[0,200];",
                    "OnbrdImportInitServiceImpl_0", "hr-hom-business", new Object[0]));
            }

            //是否试用期：选择是时，试用期和试用期限单位必填；
            String probationTime = onbrdBillJson.getString("probationtime");
            String isProbation = onbrdBillJson.getString("isprobation");

            String perprobationtime = onbrdBillJson.getString("perprobationtime");
            // isprobation is compared as the text "true", and both probationtime and
            // perprobationtime must then be non-empty; e.g. true with "6" and an empty unit logs
            // this error once.
            if ("true".equals(isProbation) && (HRStringUtils.isEmpty(probationTime) || HRStringUtils.isEmpty(perprobationtime))) {
                importLogger.log(rowNum, ResManager.loadKDString("是否试用期输入\"是\"，试用期和试用期限单位必填", "OnbrdImportValidator_4", "hr-hom-business", new Object[0]));
            }
            // The integer check runs whenever probationtime has a value, even when isprobation is
            // not "true".
            if (HRStringUtils.isNotEmpty(probationTime)) {
                if (!HOMObjectUtils.checkIfInteger(probationTime)) {
                    importLogger.log(rowNum, ResManager.loadKDString("试用期格式错误;", "OnbrdImportInitServiceImpl_2", "hr-hom-business", new Object[0]));
                }
            }
        });
    }


    @Override
    public void wrapOriginalJson(List<ImportBillData> rowdatas, Map<String, ImportLogger> importLoggerMap,
        String optionCode) {
        // 执行wrap替换前扩展
        HRPluginProxy<IOnbrdService> hrPluginProxy = HRPlugInProxyFactory.create(null, IOnbrdService.class,
            IOnbrdService.class.getName(), null);
        // The hook gets the same row list and logger map before any grouping or checks read them;
        // its return value is not used here.
        hrPluginProxy.callReplace(pluginObj -> {
            IOnbrdService hrPlugin = (IOnbrdService)pluginObj;
            hrPlugin.beforeWrapOriginalJson(rowdatas, importLoggerMap, optionCode);
            return null;
        });
        // 将导入数据按实体进行分组
        Map<String, List<ImportBillData>> sheetMap =
            rowdatas.stream().collect(Collectors.groupingBy(
                rowdata -> rowdata.getData().getJSONObject("data").keySet().iterator().next()));

        // Only hom_personwaitstart rows go on from here; rows of other sheets are not touched by
        // this method.
        List<ImportBillData> onbrdBillRowdatas = sheetMap.get("hom_personwaitstart");
        if (CollectionUtils.isEmpty(onbrdBillRowdatas)) {
            return;
        }
        // Any other option returns here, so format, candidate and cadre checks also run only for
        // new imports.
        if (!HRStringUtils.equals(optionCode, "new")) {
            // 仅新增才需要创建候选人
            return;
        }
        // 获取对应实体的导入日志管理器logger
        ImportLogger importLogger = importLoggerMap.get("hom_personwaitstart");

        // 对象上字段在导入时做初步的格式合法性校验
        validateDataFormat(onbrdBillRowdatas, importLogger);

        // Maps candidate number to the row start index and name; the first row with a number keeps
        // the entry.
        Map<String, Tuple<Integer, String>> candidateMap = new HashMap<>();
        onbrdBillRowdatas.forEach(rowdata -> {
            JSONObject data = rowdata.getData().getJSONObject("data");
            String entityName = data.keySet().iterator().next();
            int rowNum = rowdata.getStartIndex();
            JSONObject onbrdBillJson = data.getJSONObject(entityName);
            JSONObject candidateJson = onbrdBillJson.getJSONObject("candidate");
            JSONObject nameJson = onbrdBillJson.getJSONObject("name");
            String name = "";
            // The name comes from the zh_CN value of the name object.
            if (Objects.nonNull(nameJson)) {
                name = nameJson.getString("zh_CN");
            }
            // A row without a candidate object is logged and also skips the cadre check.
            if (candidateJson == null || candidateJson.isEmpty()) {
                // 异常逻辑处理，候选人编号不能为空
                importLogger.log(rowNum,
                    ResManager.loadKDString("候选人编号不能为空;", "OnbrdImportInitServiceImpl_28", "hr-hom-business", new Object[0]));
            } else {
                String candidateNum = candidateJson.getString("number");
                Tuple<Integer, String> recordFromExcel = candidateMap.get(candidateNum);
                // E.g. rows 3 and 7 both give C001: row 3 stays in the map, row 7 is logged as a
                // duplicate and is not added.
                if (recordFromExcel != null) {
                    // 候选人编号重复
                    importLogger.log(rowNum,
                        ResManager.loadKDString("候选人编号重复;", "OnbrdImportInitServiceImpl_1", "hr-hom-business", new Object[0]));
                } else {
                    candidateMap.put(candidateNum, Tuple.create(rowNum, name));
                }
                // 校验是否干部及相关信息
                boolean isCadre = Boolean.TRUE.equals(onbrdBillJson.getBoolean("iscadre"));
                JSONObject cadreType = onbrdBillJson.getJSONObject("cadretype");
                String appDispatchNum = onbrdBillJson.getString("appdispatchnum");
                DataDiv<Object> dataDiv =
                    IOnbrdBillDomainService.getInstance().validateImportCadreInfo(isCadre, cadreType, appDispatchNum);
                // Each message from the cadre check is logged on its own against this row.
                if (!HRCollUtil.isEmpty(dataDiv.getErrMsgs())) {
                    for (String errMsg : dataDiv.getErrMsgs()) {
                        importLogger.log(rowNum, errMsg);
                    }
                }
            }
        });
        LOGGER.info(
            new StringBuilder("candidateMap from excel:").append(JSONObject.toJSON(candidateMap)).toString());
        // One query checks all collected numbers after the loop, rather than one per row.
        List<DynamicObject> candidateNewList = getCandidateNewList(candidateMap, importLogger);
        // The save runs only when at least one candidate is new; the ids of the saved candidates
        // are collected into a set for the cache.
        if (!CollectionUtils.isEmpty(candidateNewList)) {
            // 存在新建的候选人
            Map<String, DynamicObject> saveResult = IHcfDataDomainService.getInstance()
                .saveCandidate(candidateNewList.toArray(new DynamicObject[candidateNewList.size()]));
            // 将新创建的候选人的id放入缓存
            Set<Long> candidateIds = saveResult.values().stream().map(candidate -> candidate.getLong("id"))
                .collect(Collectors.toSet());
            IOnbrdImportCacheService.getInstance().putNewCandidateIdsToCache(candidateIds);
        }
        // 将关联信息放入缓存
        IOnbrdImportCacheService.getInstance().putWrapPassedRelationInfoToCache(onbrdBillRowdatas, importLogger);

    }

}
