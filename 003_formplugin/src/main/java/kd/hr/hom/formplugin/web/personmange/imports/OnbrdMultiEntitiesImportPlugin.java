/*
 * Drives the onboarding multi-sheet import: after the base wrapping it runs an extra wrap step,
 * then in extendProcessRowData validates each sheet in a fixed order and caches, per sheet, which
 * row belongs to which candidate. A candidate whose row fails on one sheet is marked as failing on
 * every later sheet. For new imports, candidates newly created by this import are deleted along
 * with their attached data and onboarding bills once their rows fail validation or save. The
 * earlier sheets' rows for those candidates are then flagged with an "information save failed"
 * message. The relation cache service is the shared state that ties these steps together.
 */
package kd.hr.hom.formplugin.web.personmange.imports;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.imp.MultiEntityRowData;
import kd.hr.hbp.formplugin.web.multimport.HRMultipleEntitiesImportPlugin;
import kd.hr.hom.business.application.impl.rule.HcfBankValidator;
import kd.hr.hom.business.application.impl.rule.HcfContactValidator;
import kd.hr.hom.business.application.impl.rule.HcfEduExpValidator;
import kd.hr.hom.business.application.impl.rule.HcfFamilyValidator;
import kd.hr.hom.business.application.impl.rule.HcfLgabilityValidator;
import kd.hr.hom.business.application.impl.rule.HcfMultiRowCommonValidator;
import kd.hr.hom.business.application.impl.rule.OnbrdImportInitServiceImpl;
import kd.hr.hom.business.application.impl.rule.OnbrdMultiImportValidator;
import kd.hr.hom.business.application.rule.IMultiImportValidatorService;
import kd.hr.hom.business.application.rule.IOnbrdImportCacheService;
import kd.hr.hom.business.domain.service.hcf.IHcfDataDomainService;
import kd.hr.hom.business.domain.service.impl.hcf.HcfDataDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.constant.MultiEntityImportConstants;
import kd.sdk.hr.hom.service.IOnbrdInfoService;

/**
 * 多实体（入转调离）导入组件插件
 */
public class OnbrdMultiEntitiesImportPlugin extends HRMultipleEntitiesImportPlugin {
    private static final Log LOGGER = LogFactory.getLog(OnbrdMultiEntitiesImportPlugin.class);
    /**
     * Maps a sheet's entity name to its custom business validator; a sheet with no entry gets only
     * the SPI validation in validate. The two multi-row sheets share a validator class but each
     * has its own instance.
     */
    private static final Map<String, IMultiImportValidatorService> IMPORT_VALIDATOR_MAP = ImmutableMap.<String, IMultiImportValidatorService>builder()
            .put("hom_personwaitstart", new OnbrdMultiImportValidator())
            .put("hcf_caneduexp", new HcfEduExpValidator())
            .put("hcf_cancontact_ext", new HcfContactValidator())
            .put("hcf_canfamily_ext", new HcfFamilyValidator())
            .put("hcf_canbankcard", new HcfBankValidator())
            .put("hcf_canlgability", new HcfLgabilityValidator())
            .put("hcf_canprework", new HcfMultiRowCommonValidator())
            .put("hcf_rsmpatinv", new HcfMultiRowCommonValidator())
            .build();

    /**
     * Runs the base wrapping, then the onboarding init service on the same rows. Any Throwable
     * from either step is logged and stops the wrap. Each row then gets the trace id plus a
     * generic service-error message, logged against the sheet named by the first key of its "data"
     * object.
     */
    @Override
    public void wrapOriginalJson(List<ImportBillData> rowdatas, Map<String, ImportLogger> importLoggerMap, String optionCode) {
        LOGGER.info("start wrapOriginalJson:{}", rowdatas.size());
        try {
            super.wrapOriginalJson(rowdatas, importLoggerMap, optionCode);
            new OnbrdImportInitServiceImpl().wrapOriginalJson(rowdatas, importLoggerMap, optionCode);
        } catch (Throwable throwable) {
            LOGGER.error(throwable);
            String errorMsg = new StringBuilder(RequestContext.getOrCreate().getTraceId())
                    .append(ResManager.loadKDString("服务出现异常,请联系管理员", "OnbrdMultiEntitiesImportPlugin_2", "hr-hom-formplugin", new Object[0])).toString();
            for (ImportBillData rowData : rowdatas) {
                JSONObject data = rowData.getData().getJSONObject("data");
                // The sheet name is read as the first key of the row's "data" JSON, so each row's
                // data object is expected to have its entity as that key.
                String entityName = data.keySet().iterator().next();
                importLoggerMap.get(entityName).log(rowData.getStartIndex(), errorMsg);
            }
        }
        LOGGER.info("end wrapOriginalJson:{}", rowdatas.size());
    }

    /**
     * Takes the base validation failures and keeps only rows imported with option "new". It groups
     * them by sheet and deletes the candidates those rows refer to. The returned list is the base
     * list, unchanged.
     */
    @Override
    public List<MultiEntityRowData> getValidateErrDataList() {
        List<MultiEntityRowData> errDataList = super.getValidateErrDataList();
        if (CollectionUtils.isEmpty(errDataList)) {
            return errDataList;
        }
        LOGGER.info(new StringBuilder("errDataList.size():").append(errDataList.size()).toString());
        List<MultiEntityRowData> validErrDataDeleteList = errDataList.stream()
                .filter(rowData -> HRStringUtils.equals(rowData.getOptionCode(), "new")).collect(Collectors.toList());
        Map<String, List<MultiEntityRowData>> validErrDataDeleteListMap = validErrDataDeleteList.stream()
                .collect(Collectors.groupingBy(MultiEntityRowData::getMainEntity));
        for (Map.Entry<String, List<MultiEntityRowData>> entry : validErrDataDeleteListMap.entrySet()) {
            // Cache lookup from candidate number to the row number recorded for it during
            // wrapping; compared below with the failing row's number.
            Map<String, Integer> passedRowdatasMap = IOnbrdImportCacheService.getInstance().getWrapPassedRelationInfos();
            Set<Long> candidateIdSet = entry.getValue().stream().filter(errData -> errData.getOpEntity().getDynamicObject("candidate") != null)
                    .filter(errData -> {
                        String sheetName = errData.getMainEntity();
                        int rowNum = errData.getRownum();
                        String candidateNum = errData.getOpEntity().getString("candidate.number");
                        Integer passedRowdataIndex = passedRowdatasMap.get(candidateNum);
                        // On the hom_personwaitstart sheet a failing row only leads to deletion
                        // when its candidate has no recorded row, or the recorded row is this one.
                        // Example: candidate recorded at row 5 and a failing duplicate at row 8
                        // gives 5 != 8, so it is skipped and the candidate from row 5 is kept.
                        // Other sheets always pass this filter.
                        return !HRStringUtils.equals("hom_personwaitstart", sheetName) || passedRowdataIndex == null || passedRowdataIndex == rowNum;
                    }).map(errData -> {
                        DynamicObject candidate = errData.getOpEntity().getDynamicObject("candidate");
                        return candidate == null ? 0L : candidate.getLong("id");
                    }).collect(Collectors.toSet());
            LOGGER.info(new StringBuilder("getValidateErrDataList, candidateIdSet.size():").append(candidateIdSet.size()).toString());
            deleteAllByCandidateIds("new", entry.getKey(), candidateIdSet);
        }
        return errDataList;
    }

    /**
     * Makes five candidate sub-entity sheets use the "his_save" operation. hcf_canbankcard and
     * hcf_rsmpatinv are not overridden, so they keep whatever name the base assigned.
     */
    @Override
    public void customOpName(Map<String, String> opNameMap) {
        super.customOpName(opNameMap);
        String opSave = "his_save";
        opNameMap.put("hcf_caneduexp", opSave);
        opNameMap.put("hcf_cancontact_ext", opSave);
        opNameMap.put("hcf_canfamily_ext", opSave);
        opNameMap.put("hcf_canlgability", opSave);
        opNameMap.put("hcf_canprework", opSave);
    }

    /**
     * Calls the base processing first, then runs business validation per sheet and carries
     * failures across sheets through deleteCandidateNums. The caller's rowDataList is only read;
     * the filtering and per-sheet work use copies grouped by sheet.
     */
    @Override
    public void extendProcessRowData(Map<String, ImportLogger> importLoggerMap, String optionCode, List<MultiEntityRowData> rowDataList) {
        LOGGER.info(new StringBuilder("start extendProcessRowData,").append(rowDataList.size()).toString());
        super.extendProcessRowData(importLoggerMap, optionCode, rowDataList);

        // Groups rows by sheet, then drops rows the base processing already logged as errors, so
        // later validation only sees rows still alive.
        Map<String, List<MultiEntityRowData>> sheetMap = rowDataList.stream()
                .collect(Collectors.groupingBy(MultiEntityRowData::getMainEntity));
        for (Map.Entry<String, List<MultiEntityRowData>> entry : sheetMap.entrySet()) {
            // The logger's cache keys are the row numbers that already have an error on this
            // sheet.
            Set<Integer> errorRows = importLoggerMap.get(entry.getKey()).getLogCache().keySet();
            entry.setValue(entry.getValue().stream().filter(rowData -> !errorRows.contains(rowData.getRownum())).collect(Collectors.toList()));
        }
        // 候选人实体校验失败了，他下面的其它子实体都不用导入了，后续需要删除
        Set<String> deleteCandidateNums = Sets.newHashSetWithExpectedSize(rowDataList.size());
        // Processing order is the person-info sheet, then hom_personwaitstart, then the constant
        // sheet sequence. This order matters because a candidate that fails on an earlier sheet
        // blocks its rows on every later sheet. A sheet with no rows yields a null list and is
        // skipped below.
        List<Tuple<String, List<MultiEntityRowData>>> sheetTupleList = new ArrayList<>(sheetMap.size());
        sheetTupleList.add(Tuple.create("hom_onbrdpersoninfo", sheetMap.get("hom_onbrdpersoninfo")));
        sheetTupleList.add(Tuple.create("hom_personwaitstart", sheetMap.get("hom_personwaitstart")));
        for (String sheetEntityName : MultiEntityImportConstants.ENTITY_SHEET_SEQUENCE) {
            sheetTupleList.add(Tuple.create(sheetEntityName, sheetMap.get(sheetEntityName)));
        }
        IOnbrdImportCacheService importCacheService = IOnbrdImportCacheService.getInstance();
        for (Tuple<String, List<MultiEntityRowData>> sheetTuple : sheetTupleList) {
            String entityName = sheetTuple.item1;
            List<MultiEntityRowData> sheetRowDataList = sheetTuple.item2;
            if (CollectionUtils.isEmpty(sheetRowDataList)) {
                continue;
            }
            LOGGER.info(new StringBuilder("entityName:").append(entityName).append(", deleteCandidateNums:").append(JSONObject.toJSONString(deleteCandidateNums)).toString());
            ImportLogger importLogger = importLoggerMap.get(entityName);
            // 候选人实体校验失败了，他下面的其它子实体都不用导入了,直接加到importLogger日志中后面需要删除
            sheetRowDataList.stream().forEach(rowData -> {
                String candidateNumber = rowData.getOpEntity().getString("candidate.number");
                if (deleteCandidateNums.contains(candidateNumber)) {
                    importLogger.log(rowData.getRownum(), ResManager.loadKDString("找不到对应的候选人", "OnbrdMultiEntitiesImportPlugin_1", "hr-hom-formplugin", new Object[0]));
                }
            });
            // 添加业务校验前的场景
            Set<Integer> errorRowsBeforeValid = Sets.newCopyOnWriteArraySet(importLogger.getLogCache().keySet());
            LOGGER.info(new StringBuilder(entityName).append(" before validate:").append(sheetRowDataList.size()).append(",errorRowsBeforeValid:").append(JSONObject.toJSONString(errorRowsBeforeValid)).toString());
            // 1.业务校验
            validate(entityName, optionCode, sheetRowDataList, importLogger);
            // 2.加缓存
            importCacheService.putRelationInfosToCache(sheetRowDataList, entityName);
            // 3.放入删除集合
            Set<Integer> errorRows = Sets.newCopyOnWriteArraySet(importLogger.getLogCache().keySet());
            // Every candidate with any error row on this sheet, not only the new ones, is added so
            // later sheets skip it.
            deleteCandidateNums.addAll(sheetRowDataList.stream().filter(rowData -> errorRows.contains(rowData.getRownum())).map(rowData -> rowData.getOpEntity().getString("candidate.number")).collect(Collectors.toSet()));
            LOGGER.info(new StringBuilder(entityName).append(" end validate:").append(sheetRowDataList.size()).append(", errorRows:").append(JSONObject.toJSONString(errorRows)).toString());
            // Leaves only the rows that validation itself failed. Example: before {3}, after {3,
            // 7} gives {7}, so row 3, a base or "candidate not found" error, causes no
            // earlier-sheet message.
            errorRows.removeAll(errorRowsBeforeValid); // 校验前后的差集
            // 校验新增的错误行，对应候选人在之前的sheet页提示{实体}信息保存失败，请检查数据
            Set<Long> candidateIdSet = sheetRowDataList.stream()
                    .filter(rowData -> errorRows.contains(rowData.getRownum()))
                    .map(rowData -> rowData.getOpEntity().getLong("candidate.id"))
                    .collect(Collectors.toSet());
            // Flags earlier sheets for candidates newly failed here; showErrorMsgForPreSheet
            // ignores non-"new" imports and the two main sheets.
            showErrorMsgForPreSheet(optionCode, entityName, candidateIdSet);
        }
        LOGGER.info(new StringBuilder("end extendProcessRowData,").append(rowDataList.size()).toString());
    }

    /**
     * 业务校验：可维护的校验和不能维护的校验
     *
     * @param entityName       sheet页=实体名称
     * @param optionCode       操作编码
     * @param sheetRowDataList 每个sheet页的数据
     * @param importLogger     用来记录错误信息
     */
    private void validate(String entityName, String optionCode, List<MultiEntityRowData> sheetRowDataList, ImportLogger importLogger) {
        // Runs the sheet's custom validator, if any, then the SPI extension. Both sit in one try,
        // so an exception in the custom validator also skips the SPI check. The whole sheet is
        // then marked failed.
        try {
            // 1.自定义业务校验
            IMultiImportValidatorService importValidator = IMPORT_VALIDATOR_MAP.get(entityName);
            if (importValidator != null) {
                importValidator.validate(optionCode, sheetRowDataList, importLogger);
            }
            // 2.SPI忘各个业务子域进行业务校验
            HRPluginProxy<IOnbrdInfoService> hrPluginProxy = HRPlugInProxyFactory.create(null, IOnbrdInfoService.class, "kd.sdk.hr.hom.service.IOnbrdInfoService", null);
            hrPluginProxy.callReplace(hrPlugin -> {
                hrPlugin.validateMultiOnbrd(entityName, optionCode, sheetRowDataList, importLogger);
                return null;
            });
        } catch (Exception exception) {
            LOGGER.error(exception);
            String errorMsg = new StringBuilder(RequestContext.getOrCreate().getTraceId())
                    .append(ResManager.loadKDString("服务出现异常,请联系管理员", "OnbrdMultiEntitiesImportPlugin_2", "hr-hom-formplugin", new Object[0])).toString();
            // On any exception every row of the sheet gets the trace-id message, so the whole
            // sheet counts as failed in extendProcessRowData's after-validation snapshot.
            for (MultiEntityRowData rowData : sheetRowDataList) {
                importLogger.log(rowData.getRownum(), errorMsg);
            }
        }
    }

    /**
     * Same deletion flow as getValidateErrDataList, but for rows whose save operation failed, and
     * without the hom_personwaitstart duplicate-row filter.
     */
    @Override
    public List<MultiEntityRowData> getOpErrDataList() {
        List<MultiEntityRowData> opErrDataList = super.getOpErrDataList();
        if (CollectionUtils.isEmpty(opErrDataList)) {
            return opErrDataList;
        }
        LOGGER.info(new StringBuilder("opErrDataList.size():").append(opErrDataList.size()).toString());
        List<MultiEntityRowData> opErrDataDeleteList = opErrDataList.stream()
                .filter(rowData -> HRStringUtils.equals(rowData.getOptionCode(), "new")).collect(Collectors.toList());
        Map<String, List<MultiEntityRowData>> opErrDataDeleteListMap = opErrDataDeleteList.stream()
                .collect(Collectors.groupingBy(MultiEntityRowData::getMainEntity));
        for (Map.Entry<String, List<MultiEntityRowData>> entry : opErrDataDeleteListMap.entrySet()) {
            Set<Long> candidateIdSet = entry.getValue().stream().filter(errData -> errData.getOpEntity().getDynamicObject("candidate") != null)
                    .map(errData -> {
                        DynamicObject candidate = errData.getOpEntity().getDynamicObject("candidate");
                        return candidate == null ? 0L : candidate.getLong("id");
                    }).collect(Collectors.toSet());
            LOGGER.info(new StringBuilder("getOpErrDataList, candidateIdSet.size():").append(candidateIdSet.size()).toString());
            deleteAllByCandidateIds("new", entry.getKey(), candidateIdSet);
        }
        return opErrDataList;
    }

    /**
     * 删除录入候选人和入转调离及其关联的数据
     *
     * @param optionCode optionCode
     * @param sheetName  sheetName
     * @param candidateIds   candidateIds
     */
    private void deleteAllByCandidateIds(String optionCode, String sheetName, Set<Long> candidateIds) {
        // Deletes only candidates present in both the given set and the cache's list of candidates
        // newly created in this import; existing candidates being edited are never deleted. If
        // either set or their overlap is empty, nothing happens and no earlier-sheet message is
        // shown.
        LOGGER.info(new StringBuilder("optionCode:").append(optionCode).toString());
        if (CollectionUtils.isEmpty(candidateIds)) {
            return;
        }
        LOGGER.info(new StringBuilder("candidateIds.size()：").append(candidateIds.size()).append(",").append(JSONObject.toJSON(candidateIds)).toString());
        // 只允许新增并且是本次导入新增的才去删除，编辑不允许删除
        List<Long> candidateIdSetCurrent = IOnbrdImportCacheService.getInstance().getCurrentNewCandidateIds();
        if (CollectionUtils.isEmpty(candidateIdSetCurrent)) {
            return;
        }
        Set<Long> candidateIdDeletes = candidateIds.stream()
                .filter(candidateIdSetCurrent::contains).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(candidateIdDeletes)) {
            return;
        }
        LOGGER.info(new StringBuilder("candidateIdDeletes.size()：").append(candidateIdDeletes.size())
                .append(",").append(JSONObject.toJSON(candidateIdDeletes)).toString());
        // Deletion order: attached data for each attach entity, then the candidate records, then
        // the onboarding bills for those candidates.
        IHcfDataDomainService service = new HcfDataDomainService();
        List<Long> candidateIdList = new ArrayList<>(candidateIdDeletes);
        // 删除入转调的候选人附属数据
        for (String entityName : MultiEntityImportConstants.CANDIDATE_ATTACH_ENTITY) {
            service.deleteHcfAttachedData(entityName, candidateIdList);
        }
        // 删除入转调的候选人
        service.deleteByIds(candidateIdDeletes, "hcf_candidate");
        // 删除入转调信息
        int deleteNumOnbrd = IOnbrdBillDomainService.getInstance().deleteByCandidateIds(candidateIdDeletes);
        // 在之前的sheet页给这些候选人加上信息保存失败，请检查数据的提示
        showErrorMsgForPreSheet(optionCode, sheetName, candidateIds);
        LOGGER.info("End deleteAllByCandidateIds {}, deleteNumOnbrd:{}", candidateIdDeletes.size(), deleteNumOnbrd);
    }

    /**
     * Only acts for option "new" and for sheets other than hom_personwaitstart and
     * hom_onbrdpersoninfo. It builds the message from the sheet's entity display name plus a fixed
     * suffix. It flags matching rows on hom_personwaitstart and on each sequence sheet before this
     * one. If sheetName is not in the sequence, every sequence sheet is flagged. Person-info rows
     * are never flagged here.
     */
    private void showErrorMsgForPreSheet(String optionCode, String sheetName, Collection<Long> candidateIds) {
        LOGGER.info(new StringBuilder("optionCode:").append(optionCode).append(",sheetName:").append(sheetName).toString());
        if (!HRStringUtils.equals(optionCode, "new")
                || HRStringUtils.equals(sheetName, "hom_personwaitstart")
                || HRStringUtils.equals(sheetName, "hom_onbrdpersoninfo")) {
            return;
        }
        LOGGER.info(new StringBuilder("Start showErrorMsgForPreSheet ").append(candidateIds.size()).toString());
        if (CollectionUtils.isEmpty(candidateIds)) {
            return;
        }
        LOGGER.info(new StringBuilder("candidateIds.size()：").append(candidateIds.size()).append(",").append(JSONObject.toJSON(candidateIds)).toString());
        String subfix = ResManager.loadKDString("信息保存失败，请检查数据", "OnbrdMultiEntitiesImportPlugin_0", "hr-hom-formplugin", new Object[0]);
        String errorMsg = new StringBuilder(HcfMultiRowCommonValidator.getEntityName(sheetName)).append(subfix).toString();

        // 1.初始化
        Map<Integer, Long> onbrdRelationInfoMap = IOnbrdImportCacheService.getInstance().getRelationInfosFromCache("hom_personwaitstart");
        setErrorImportMsgBatch("hom_personwaitstart", errorMsg, onbrdRelationInfoMap, candidateIds);
        // 2.之前全部
        for (String sheetEntityName : MultiEntityImportConstants.ENTITY_SHEET_SEQUENCE) {
            if (HRStringUtils.equals(sheetEntityName, sheetName)) {
                break;
            }
            Map<Integer, Long> relationInfoMap = IOnbrdImportCacheService.getInstance().getRelationInfosFromCache(sheetEntityName);
            setErrorImportMsgBatch(sheetEntityName, errorMsg, relationInfoMap, candidateIds);
        }
        LOGGER.info("End showErrorMsgForPreSheet");
    }

    /**
     * Walks every cached row of the sheet and flags each one whose candidate id is in the set. A
     * candidate with several rows on the sheet gets all of them flagged.
     */
    private void setErrorImportMsgBatch(String sheetName, String errorMsg, Map<Integer, Long> relationInfoMap, Collection<Long> candidateIds) {
        LOGGER.info(new StringBuilder("sheetName:").append(sheetName).append(", relationInfoMap:").append(JSONObject.toJSONString(relationInfoMap)).toString());
        for (Map.Entry<Integer, Long> entry : relationInfoMap.entrySet()) {
            if (candidateIds.contains(entry.getValue())) {
                setErrorImportMsg(sheetName, entry.getKey(), errorMsg);
            }
        }
    }
}
