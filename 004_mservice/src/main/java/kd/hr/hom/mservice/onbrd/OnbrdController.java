/*
 * Exposes an open API for onboarding bills: create and update take a batch of request models, and
 * query reads bills back into models, while two further endpoints hand a raw map or a status
 * change straight to IOnbrdService. Create and update run one fixed pipeline: size and licence
 * check, model defaulting, one batched lookup of every referenced base-data number into the shared
 * baseDataValueTable, reflective copying of models onto hom_onbrdinfo objects, per-row validation
 * that adds error messages to each HomCommonWrapper, then saving only the rows still free of
 * errors. The candidate records are saved first, together with their base info, contact,
 * certificate and address entities, and the bill is saved last. cacheBaseData must run before
 * buildOnbrdWrapper and initOnbrdDataAfter, because both read base data only from that table.
 */
package kd.hr.hom.mservice.onbrd;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.validation.Valid;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hpfs.IPersonFileIntegrateService;
import kd.hr.hom.business.application.impl.hpfs.helper.DirectLeaderHelper;
import kd.hr.hom.business.application.onbrd.IValidEntryDateService;
import kd.hr.hom.business.application.rule.IOnbrdCommonValidator;
import kd.hr.hom.business.application.utils.RuleCodeUtils;
import kd.hr.hom.business.domain.repository.common.BaseDataRepository;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.common.IBaseDataDomainService;
import kd.hr.hom.business.domain.service.hcf.IHcfDataDomainService;
import kd.hr.hom.business.domain.service.impl.hcf.HcfDataDomainService;
import kd.hr.hom.business.domain.service.impl.onbrd.OnbrdInfoInitService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdInfoInitService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdService;
import kd.hr.hom.common.constant.BaseDataIdConstants;
import kd.hr.hom.common.constant.HcfCanCreConstants;
import kd.hr.hom.common.entity.HomCommonWrapper;
import kd.hr.hom.common.entity.IDCardInfo;
import kd.hr.hom.common.enums.BillStatusEnum;
import kd.hr.hom.common.enums.InitTypeEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.PositionTypeEnum;
import kd.hr.hom.common.enums.ProcessStatusEnum;
import kd.hr.hom.common.util.HOMObjectUtils;
import kd.hr.hom.common.util.IDCardUtils;
import kd.hr.hom.mservice.common.BackgroundField;
import kd.hr.hom.mservice.common.BaseDataField;
import kd.hr.hom.mservice.common.ChildModelField;
import kd.hr.hom.mservice.model.OnbrdBaseInfoModel;
import kd.hr.hom.mservice.model.OnbrdModel;

import org.springframework.validation.annotation.Validated;

/**
 * 创建入职单
 */
@ApiController(value = "hom", desc = "创建入职单")
@ApiMapping(value = "/openapi/onbrd")
public class OnbrdController implements IBillWebApiPlugin {
    /**
     * Fields left out when an existing candidate record is copied into a fresh object, so the copy
     * does not take over the source's id or sourcevid.
     */
    private static final Set<String> IGNORE_FIELD = Sets.newHashSet("id", "sourcevid");
    /**
     * Prefix used by getFieldMethod to build the getter name of a model field whose name starts
     * with "is".
     */
    private static final String BOOLEAN_METHOD_KEY = "is";

    /**
     * Maps onboarding bill fields (keys) to hcf_canbaseinfo fields (values); here each name is
     * unchanged.
     */
    private static final Map<String, String> hcfBaseInfoFieldMap = ImmutableMap.<String, String>builder()
            .put("name", "name")
            .put("gender", "gender")
            .put("nationality", "nationality")
            .build();

    public static final String GET = "get";
    private static final Log LOG = LogFactory.getLog(OnbrdController.class);

    /**
     * Base data loaded by cacheBaseData, with the entity name as row key and the record number as
     * column key; setDataVal and initOnbrdDataAfter read from it. It is instance state, so it only
     * holds what this controller object has cached so far.
     */
    private final Table<String, String, DynamicObject> baseDataValueTable = HashBasedTable.create();
    /**
     * Declared fields skipped by the reflective walks, since serialVersionUID has no getter or
     * setter to call.
     */
    private static final Set<String> IGNORE_FIELD_LIST = ImmutableSet.of("serialVersionUID");
    /**
     * Upper bound on rows per create or update call; preValidOnbrd rejects a list of 101 models
     * with code 10002.
     */
    private static final Integer DEFAULT_MAX_SIZE = 100;
    /**
     * Maps onboarding bill fields to hcf_cancontactinfo fields; the names match one to one.
     */
    private static final Map<String, String> hcfContactinfoFieldMap = ImmutableMap.<String, String>builder()
            .put("phone", "phone")
            .put("peremail", "peremail")
            .build();
    /**
     * Maps onboarding bill fields to hcf_cancre fields; for example the bill's "certificatenumber"
     * is written to the certificate entity's "number".
     */
    private static final Map<String, String> hcfCretificateFieldMap = ImmutableMap.<String, String>builder()
            .put("certificatetype", "credentialstype")
            .put("certificatenumber", "number")
            .build();

    /**
     * Entity name to field map for each single-row candidate entity that syncCandidateInfo writes;
     * saveSingleRowEntity copies each key field of the bill into the value field of that entity.
     */
    protected static final Map<String, Map<String, String>> HCF_ENTITY_FIELD_MAP =
            ImmutableMap.<String, Map<String, String>>builder()
                    .put("hcf_canbaseinfo", hcfBaseInfoFieldMap)
                    .put("hcf_cancontactinfo", hcfContactinfoFieldMap)
                    .put("hcf_cancre", hcfCretificateFieldMap)
                    .build();

    /**
     * openapi 创建入职单
     * @param onbrdModelList onbrdModelList
     * @return CustomApiResult<HashMap < Integer, String>>
     */
    @ApiPostMapping("/create")
    @Validated(OnbrdModel.Insert.class)
    public CustomApiResult<@ApiResponseBody("data") Map<Integer, String>> createOnbrds(
            @ApiParam(value = "onbrdModelList") @Valid List<OnbrdModel> onbrdModelList) {
        // 创建入职单
        try {
            // 数据量校验
            Optional<Tuple<String, String>> preValid = preValidOnbrd(onbrdModelList, false);
            // A failed pre-check ends the call before anything is loaded or saved and returns the
            // code and message from the tuple.
            if (preValid.isPresent()) {
                return CustomApiResult.fail(preValid.get().item1, preValid.get().item2);
            }
            // 初始化数据
            initOnbrdData(onbrdModelList, false);
            // 缓存基础资料
            cacheBaseData(onbrdModelList);
            // Builds one wrapper per model, in list order, with a 1-based row index that becomes
            // the key of the returned error map.
            List<HomCommonWrapper> homCommonWrappers = buildOnbrdWrapper(onbrdModelList, false);
            //校验
            initOnbrdDataAfter(homCommonWrappers);
            // Adds error messages to the wrappers rather than throwing; saveOnbrdList then skips
            // every row that carries one.
            validOnbrdList(homCommonWrappers, false);
            //保存
            saveOnbrdList(homCommonWrappers, false);
            // 返回结果
            Map<Integer, String> result = new HashMap<>();
            // Only rows with errors appear in the result, so a call where every row saved returns
            // success with an empty map; for example an error on the second model gives {2:
            // "message1,message2"}.
            homCommonWrappers.stream().filter(warp -> warp.getErrorMsgNum() > 0)
                    .forEach(warp -> result.put(warp.getRowIndex(), String.join(",", warp.getErrorMsgs())));
            return CustomApiResult.success(result);
        } catch (Exception e) {
            LOG.error("createOnbrds", e);
            // Any exception in the pipeline, including the IllegalStateException from saveHcfData,
            // ends here and gives code 10001 with no row detail.
            return CustomApiResult.fail("10001", ResManager.loadKDString("系统服务异常，请联系管理员", "OnbrdController_2",
                    "hr-hom-mservice", new Object[0]));
        }
    }

    /**
     * 更新入职单
     * @param onbrdModelList onbrdModelList
     * @return CustomApiResult<HashMap < Integer, String>>
     */
    @ApiPostMapping("/update")
    @Validated(OnbrdModel.Update.class)
    public CustomApiResult<@ApiResponseBody("data") Map<Integer, String>> updateOnbrds(
            @ApiParam(value = "onbrdModelList") @Valid List<OnbrdModel> onbrdModelList) {
        try {
            // 数据量校验
            Optional<Tuple<String, String>> preValid = preValidOnbrd(onbrdModelList, true);
            if (preValid.isPresent()) {
                return CustomApiResult.fail(preValid.get().item1, preValid.get().item2);
            }

            // Same pipeline as createOnbrds, but with isUpdate true: ids are kept, the licence
            // check is skipped and existing bills are loaded and checked before saving.
            initOnbrdData(onbrdModelList, true);
            // 缓存基础资料
            cacheBaseData(onbrdModelList);
            // Existing bills are looked up by the ids sent in the models; a model whose id is not
            // found gets a fresh object and later fails validateNumberDuplate.
            List<HomCommonWrapper> homCommonWrappers = buildOnbrdWrapper(onbrdModelList, true);
            initOnbrdDataAfter(homCommonWrappers);
            validOnbrdList(homCommonWrappers, true);

            // 保存
            saveOnbrdList(homCommonWrappers, true);

            // 返回结果
            Map<Integer, String> result = new HashMap<>();
            homCommonWrappers.stream().filter(warp -> warp.getErrorMsgNum() > 0)
                    .forEach(warp -> result.put(warp.getRowIndex(), String.join(",", warp.getErrorMsgs())));
            return CustomApiResult.success(result);
        } catch (Exception e) {
            LOG.error("updateOnbrds error", e);
            return CustomApiResult.fail("10001", ResManager.loadKDString("系统服务异常，请联系管理员", "OnbrdController_2",
                    "hr-hom-mservice", new Object[0]));
        }
    }

    /**
     * 入职单信息查询
     * @param ids 入职单id
     * @return
     */
    @ApiPostMapping("/query")
    public CustomApiResult<@ApiResponseBody("data") List<OnbrdModel>> queryOnbrds(
            @ApiParam(value = "ids", required = true) @Valid Long[] ids) {

        try {
            // Loads the bills for the requested primary keys; the empty string is passed as the
            // field selection argument.
            DynamicObject[] onBrdBillDynArr = HomCommonRepository.queryDynamicObjectByPks("hom_onbrdbilltpl", "", ids);
            // Maps each loaded bill to its id so DirectLeaderHelper can build the leader query
            // parameters for all bills in one go.
            Map<DynamicObject, Long> dynVsIdMap = Arrays.stream(onBrdBillDynArr).collect(
                    Collectors.toMap(dyn -> dyn, dyn -> dyn.getLong("id")));
            List<Map<String, Object>> infInParamList = DirectLeaderHelper.buildParamMap(onBrdBillDynArr, dynVsIdMap);
            // Fetches the direct leaders for every bill in one batch, keyed by bill id, instead of
            // one call per bill.
            Map<Long, List<Map<String, Object>>> idVsLeaderListMap = IPersonFileIntegrateService.getInstance()
                    .getLeaderByRuleFromHRPI(infInParamList);

            //转换成模型
            List<OnbrdModel> collect = Arrays.stream(onBrdBillDynArr).map(dynamicObject -> {
                OnbrdModel onbrdModel = new OnbrdModel();
                this.convertDynToModel(onbrdModel, dynamicObject);

                // The responsible persons of the bill's organisation are fetched with one call per
                // bill.
                List<Map<String, Object>> orgList = IPersonFileIntegrateService.getInstance()
                        .getMainChargeInfoByOrg(new DynamicObject[] { dynamicObject });

                String aPositionType = dynamicObject.getString("apositiontype");

                //负责人
                Object[] objs = orgList.stream().map(map -> map.get("name")).toArray();
                // The names are joined by Arrays.toString, so two names A and B give "[A, B]" and
                // no names give "[]".
                onbrdModel.getOrgInfoModel().setResponsible(Arrays.toString(objs));

                //直接上级
                long id = dynamicObject.getLong("id");

                // A bill without a leader entry yields an empty list, and the leader field of the
                // model is then left as convertDynToModel set it.
                List<Map<String, Object>> leaderList = idVsLeaderListMap.getOrDefault(id,
                        Lists.newArrayListWithExpectedSize(0));

                objs = leaderList.stream().map(map -> map.get("superior.name")).toArray();
                if (!CollectionUtils.isEmpty(leaderList)) {
                    onbrdModel.getJobInfoModel().setLeader(Arrays.toString(objs));
                }
                //任职岗位
                String apositionvalue = "";
                // The displayed position value is taken from whichever of the three position
                // references matches the bill's position type; any type other than standard
                // position or position falls back to the job name.
                if (HRStringUtils.equals(aPositionType, PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue())) {//标准岗位
                    apositionvalue = dynamicObject.getString("stdposition.name");
                } else if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_POSITION.getValue(), aPositionType)) {//岗位
                    apositionvalue = dynamicObject.getString("aposition.name");
                } else {//职位
                    apositionvalue = dynamicObject.getString("ajob.name");
                }
                onbrdModel.getJobInfoModel().setApositionvalue(apositionvalue);

                // The tutor number is filled only when a teacher is set, since convertDynToModel
                // writes the teacher's name and not its number.
                if (!HRObjectUtils.isEmpty(dynamicObject.get("teacher"))) {
                    onbrdModel.getTutorInfoModel().setTeachernumber(dynamicObject.getString("teacher.number"));
                }
                return onbrdModel;
            }).collect(Collectors.toList());
            return CustomApiResult.success(collect);
        } catch (Exception e) {
            LOG.error("updateOnbrds error", e);
            return CustomApiResult.fail("10001", ResManager.loadKDString("系统服务异常，请联系管理员", "OnbrdController_2",
                    "hr-hom-mservice", new Object[0]));
        }

    }

    /**
     *  创建入职单
     * @return Map<String, Object> 结果
     */
    @ApiPostMapping("/createOnboardBill")
    public CustomApiResult<@ApiResponseBody Map<String, Object>> createOnboardBill (
            @ApiRequestBody Map<String, Object> requestMap) {
        try {
            // The map-based create endpoint does no checks of its own; all work and any failure
            // lie in IOnbrdService.
            IOnbrdService onbrdService = ServiceFactory.getService(IOnbrdService.class);
            return CustomApiResult.success(onbrdService.createOnboardBill(requestMap));
        } catch (Exception e) {
            LOG.error("createOnboardBill error", e);
            return CustomApiResult.fail("10001", ResManager.loadKDString("系统服务异常，请联系管理员", "OnbrdController_2",
                    "hr-hom-mservice", new Object[0]));
        }
    }

    /**
     * 更新入职单状态
     * @return
     */
    @ApiPostMapping("/updateOnboardBillStatus")
    public CustomApiResult<@ApiResponseBody Map<String, Object>>  updateOnboardBillStatus(
            @ApiParam(value = "onbrdId") Long onbrdId,
            @Valid @ApiParam(value = "status") String status,
            @ApiParam(value = "remark") String remark) {
        try {
            // Status changes are delegated as given; an exception maps to code 10001 like the
            // other endpoints.
            IOnbrdService onbrdService = ServiceFactory.getService(IOnbrdService.class);
            return CustomApiResult.success(onbrdService.updateOnboardBillStatus(onbrdId, status, remark));
        } catch (Exception e) {
            LOG.error("updateOnboardBill error", e);
            return CustomApiResult.fail("10001", ResManager.loadKDString("系统服务异常，请联系管理员", "OnbrdController_2",
                    "hr-hom-mservice", new Object[0]));
        }
    }

    /**
     * 缓存基础资料
     * @param onbrdModelList 模型数据
     */
    private void cacheBaseData(List<OnbrdModel> onbrdModelList) {
        LOG.info("start cache basedata");
        Map<String, Set<Object>> map = Maps.newHashMap();
        // Seeds the numbers that initOnbrdDataAfter needs, so they are loaded even when no model
        // references them.
        preSetBaseData(map);
        // Walks every model reflectively and adds each base-data number it holds to the set for
        // its entity, so each entity is queried once for the whole batch.
        onbrdModelList.forEach(onbrdModel -> covertNumberToDyn(onbrdModel, map));
        for (Map.Entry<String, Set<Object>> entry : map.entrySet()) {
            // Entities with no numbers to look up are skipped so no query runs with an empty
            // in-list.
            if (CollectionUtils.isEmpty(entry.getValue())) {
                continue;
            }
            List<QFilter> qFilters = Lists.newArrayListWithCapacity(3);
            qFilters.add(new QFilter("number", "in", entry.getValue()));
            DataEntityPropertyCollection properties = MetadataServiceHelper.getDataEntityType(entry.getKey())
                    .getProperties();
            // Versioned entities are limited to current-version rows with data status 1, so only
            // one row per number is expected in the table.
            if (properties.containsKey("iscurrentversion")) {
                qFilters.add(new QFilter("datastatus", "=", "1"));
                qFilters.add(new QFilter("iscurrentversion", "=", "1"));
            }
            // Entities with an enable flag only contribute enabled records; a number for a
            // disabled record is then missing from the table and setDataVal reports it as not
            // found.
            if (properties.containsKey("enable")) {
                qFilters.add(new QFilter("enable", "=", "1"));
            }
            DynamicObject[] dynamicObjects = HomCommonRepository.queryDynamicObjects(entry.getKey(), "",
                    qFilters.toArray(new QFilter[0]));
            for (DynamicObject dynamicObject : dynamicObjects) {
                // If two records share a number for the same entity, the one returned later
                // replaces the earlier one in the table.
                baseDataValueTable.put(entry.getKey(), dynamicObject.getString("number"),
                        dynamicObject);
            }
        }
        LOG.info("end cache basedata");
    }

    /**
     * 收集模型中基础资料字段的编码
     * @param object 模型
     * @param map 存放字段对应的编码
     */
    private void covertNumberToDyn(Object object, Map<String, Set<Object>> map) {
        // Only fields declared on the model class itself are seen, not inherited ones.
        Field[] fields = object.getClass().getDeclaredFields();
        for (Field field : fields) {
            String name = field.getName();
            if (IGNORE_FIELD_LIST.contains(name)) {
                continue;
            }
            // The getter is found by name, for example field "name" with "get" gives "getName".
            String methodName = getFieldMethod(name, GET);
            try {
                Object obj = object.getClass().getMethod(methodName).invoke(object);
                // A field whose type is annotated ChildModelField is a nested model and is walked
                // recursively into the same map.
                ChildModelField childModelField = field.getType().getAnnotation(ChildModelField.class);
                if (childModelField == null) {
                    BaseDataField annotation = field.getAnnotation(BaseDataField.class);
                    if (annotation != null && obj != null) {
                        // The annotation value names the base-data entity, and the field value is
                        // its number; null values are not collected.
                        Set<Object> numbers = map.getOrDefault(annotation.value(), new HashSet<>());
                        numbers.add(obj);
                        map.put(annotation.value(), numbers);
                    }
                } else {
                    covertNumberToDyn(obj, map);
                }
            } catch (Exception e) {
                // A failure on one field, such as a missing getter, is logged and the walk goes on
                // with the next field.
                LOG.warn(e);
            }
        }
    }

    /**
     * 解析Model对象
     * @param onbrdModel 模型
     * @param dynamicObject dynamicObject
     */
    private void convertModelToDyn(OnbrdModel onbrdModel, DynamicObject dynamicObject, List<String> errorMsgList) {
        // Copies every plain and base-data field of the model, including nested models, onto the
        // bill and adds a message for each base-data number that was not found.
        setModelValue(onbrdModel, dynamicObject, errorMsgList);
    }


    /**
     * Reverse of setModelValue, used by queryOnbrds: each declared field of the model is filled
     * from the bill field of the same name, recursing into child models through their getters.
     */
    private void convertDynToModel(Object onbrdModel, DynamicObject dynamicObject) {
        try {
            Field[] declaredFields = onbrdModel.getClass().getDeclaredFields();
            for (Field declaredField : declaredFields) {
                String name = declaredField.getName();
                // apositionvalue has no matching bill field; queryOnbrds sets it from the position
                // reference afterwards.
                if (IGNORE_FIELD_LIST.contains(name) || "apositionvalue".equals(name)) {
                    continue;
                }
                // Child model objects must already exist on the model, since they are fetched by
                // their getter and filled in place.
                ChildModelField annotation = declaredField.getType().getAnnotation(ChildModelField.class);
                if (annotation == null) {
                    Method setMethod = onbrdModel.getClass()
                            .getMethod(this.getFieldMethod(name, "set"), declaredField.getType());
                    // Reference fields are shown by their name, not by their number or id.
                    if (dynamicObject.get(name) instanceof DynamicObject) {
                        setMethod.invoke(onbrdModel, dynamicObject.getString(name + ".name"));
                    } else if (dynamicObject.get(name) instanceof OrmLocaleValue) {
                        // Multilingual fields yield the value for the current locale, or an empty
                        // string when none is set.
                        ILocaleString localeString = dynamicObject.getLocaleString(name);
                        if (HRObjectUtils.isEmpty(localeString)) {
                            setMethod.invoke(onbrdModel, "");
                        } else {
                            setMethod.invoke(onbrdModel, localeString.getLocaleValue());
                        }
                    } else if (dynamicObject.get(name) instanceof MulBasedataDynamicObjectCollection) {
                        // Multi-select base data is passed as the string that getString returns
                        // for the whole collection.
                        setMethod.invoke(onbrdModel, dynamicObject.getString(name));
                    } else {
                        setMethod.invoke(onbrdModel, dynamicObject.get(name));
                    }
                } else {
                    Method getMethod = onbrdModel.getClass().getMethod(this.getFieldMethod(name, "get"));
                    Object childModel = getMethod.invoke(onbrdModel);
                    convertDynToModel(childModel, dynamicObject);
                }
            }

        } catch (Exception e) {
            // The try wraps the whole loop, so one failing field stops the rest of this model or
            // child model from being filled; the error is only logged.
            LOG.error(e);
        }
    }

    /**
     * 给单据设置值
     * @param object 模型
     * @param dynamicObject 单据
     */
    private void setModelValue(Object object, DynamicObject dynamicObject, List<String> errorMsgList) {
        // Walks the declared fields of the model or child model and writes each to the bill field
        // of the same name.
        Field[] declaredFields = object.getClass().getDeclaredFields();
        for (Field field : declaredFields) {
            String name = field.getName();
            if (IGNORE_FIELD_LIST.contains(name)) {
                continue;
            }
            String methodName = getFieldMethod(name, GET);
            try {
                Object obj = object.getClass().getMethod(methodName).invoke(object);
                // Fields annotated BackgroundField are never written to the bill from the request.
                BackgroundField backgroundField = field.getAnnotation(BackgroundField.class);
                if (backgroundField == null) {
                    ChildModelField annotation = field.getType().getAnnotation(ChildModelField.class);
                    // Plain fields are set directly; child models recurse so their fields land on
                    // the same flat bill.
                    if (annotation == null) {
                        setDataVal(field, obj, dynamicObject, errorMsgList);
                    } else {
                        setModelValue(obj, dynamicObject, errorMsgList);
                    }
                }
            } catch (Exception e) {
                LOG.warn(e);
            }
        }
    }

    /**
     * 单据设置字段值
     * @param field
     * @param obj
     * @param dynamicObject
     */
    private void setDataVal(Field field, Object obj, DynamicObject dynamicObject, List<String> errorMsgList) {
        // For a base-data field the request holds a number, which is swapped for the record cached
        // under that entity and number.
        BaseDataField annotation = field.getAnnotation(BaseDataField.class);
        if (annotation != null) {
            DynamicObject baseDataVal = baseDataValueTable.get(annotation.value(), obj.toString());
            // An error is added only when a non-empty number was sent but not found; the field is
            // still set, to null in that case.
            if (HRObjectUtils.isEmpty(baseDataVal) && HOMObjectUtils.isNotEmpty(obj)) {
                String fieldName = field.getName();
                // aposition, stdposition and ajob are all filled from the single apositionvalue of
                // the request, so the error names that field instead.
                if ("aposition".equals(fieldName) || "stdposition".equals(fieldName) || "ajob".equals(fieldName)) {
                    fieldName = "apositionvalue";
                }
                errorMsgList.add(ResManager.loadKDString("{0}中不存在编码为{1}的基础资料", "OnbrdController_4",
                        "hr-hom-mservice", new Object[]{fieldName, obj.toString()}));
            }
            // The field name on the model must equal the bill property name, since it is used as
            // the key on both sides.
            dynamicObject.set(field.getName(), baseDataVal);
        } else {
            dynamicObject.set(field.getName(), obj);
        }
    }

    /**
     * 获取get方法
     * @param fieldName
     * @return
     */
    private String getFieldMethod(String fieldName, String key) {
        // For a field starting with "is" and the "get" key, the "is" prefix is used in place of
        // "get" before the capitalised field name.
        if (fieldName.startsWith(BOOLEAN_METHOD_KEY) && key.equals(GET)) {
            return BOOLEAN_METHOD_KEY + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
        }
        // Capitalises the first letter and prefixes the key, for example "phone" with "set" gives
        // "setPhone".
        return key + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
    }

    /**
     * 数据量校验
     * @param onbrdModelList 模型数据
     * @param isUpdate 是否更新
     * @return 错误
     */
    private Optional<Tuple<String, String>> preValidOnbrd(List<OnbrdModel> onbrdModelList, boolean isUpdate) {
        // The size check runs for both create and update, before any data is touched.
        if (onbrdModelList.size() > DEFAULT_MAX_SIZE) {
            return Optional.of(Tuple.create("10002",
                    ResManager.loadKDString("一次最多只能同步100条数据，已超出！", "OnbrdController_0",
                            "hr-hom-mservice", new Object[0])));
        }
        // The licence count is checked only when creating, since an update adds no onboarding
        // person.
        if (!isUpdate) {
            LOG.info("start verify cert count");
            Map<String, String> verifyResult =
                    HRCertCommonHelper.verifyCertCount("1WXB5G9/BL46", "hom_onbrdpersonlist", 1);
            String verifyCertInfoType = verifyResult.get("infoType");
            // Only the FORBIDDEN prompt type blocks the call; any other result lets it go on.
            if (HRStringUtils.equals(HRCertPromptInfoTypeEnum.FORBIDDEN.getName(), verifyCertInfoType)) {
                String errorMsg = ResManager.loadKDString("许可数量已超，请联系管理员添加",
                        "CreateOnbrdBillService_1", "hr-hom-business", new Object[0]);
                return Optional.of(Tuple.create("10003", errorMsg));
            }
            LOG.info("end verify cert count");
        }
        return Optional.empty();
    }

    /**
     * 构建入职单包装数据
     * @param  onbrdModelList
     * @param  isUpdate
     * @return List<HomCommonWrapper>
     */
    private List<HomCommonWrapper> buildOnbrdWrapper(List<OnbrdModel> onbrdModelList, boolean isUpdate) {
        LOG.info("start build warp entity");
        // Incremented before use, so the first model gets row index 1.
        AtomicInteger rowIndex = new AtomicInteger(0);
        //数据库查询已存在的入职单
        List<Long> onbrdList = new ArrayList<>();
        // For create the id list stays empty, so no existing bill is found and each model gets a
        // new object.
        if (isUpdate) {
            onbrdModelList.forEach(onbrdModel -> onbrdList.add(onbrdModel.getId()));
        }
        DynamicObject[] dynamicObjects = HomCommonRepository.queryDynamicObjectByPks("hom_onbrdinfo", "",
                onbrdList.toArray());
        // Existing bills keyed by id; a model with an unknown id simply gets no match.
        Map<Long, DynamicObject> billMap = Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        List<DynamicObject> list = Lists.newArrayListWithExpectedSize(3);
        // 校验
        List<HomCommonWrapper> rowDataWrapperList = onbrdModelList.stream().map(onbrdModel -> {
            DynamicObject onbrdBill = billMap.get(onbrdModel.getId());
            //check  候选人编码
            List<String> errorMsgList = Lists.newArrayListWithCapacity(3);
            // Candidate number is still empty only if initOnbrdData could not generate one from
            // the code rule.
            if (HRStringUtils.isEmpty(onbrdModel.getBaseInfoModel().getCandidatenumber())) {
                errorMsgList.add(
                        ResManager.loadKDString("编码规则已禁用，请填写候选人编号", "OnbrdController_8", "hr-hom-mservice", new Object[0]));
            }
            // A missing bill gives a new empty hom_onbrdinfo object for the model to be copied
            // onto.
            if (HRObjectUtils.isEmpty(onbrdBill)) {
                onbrdBill = new DynamicObject(MetadataServiceHelper.getDataEntityType("hom_onbrdinfo"));
            } else {
                OnbrdBaseInfoModel baseInfoModel = onbrdModel.getBaseInfoModel();
                if (!HRObjectUtils.isEmpty(baseInfoModel)) {
                    String candidatenumber = baseInfoModel.getCandidatenumber();
                    String certificatetype = baseInfoModel.getCertificatetype();
                    String certificatenumber = baseInfoModel.getCertificatenumber();
                    // On update, candidate number, certificate type number and certificate number
                    // must equal the stored values; any difference adds an error but the row is
                    // still built.
                    if (!candidatenumber.equals(onbrdBill.getString("candidatenumber"))
                            || !certificatetype.equals(onbrdBill.getString("certificatetype.number"))
                            || !certificatenumber.equals(onbrdBill.getString("certificatenumber"))) {
                        errorMsgList.add(ResManager.loadKDString("候选人编码、证件类型以及证件号码不允许更新",
                                "OnbrdController_7", "hr-hom-mservice", new Object[0]));
                    }
                }
            }
            //解析Model对象
            this.convertModelToDyn(onbrdModel, onbrdBill, errorMsgList);
            // Only new bills get id, bill number and initial status and audit fields; updates keep
            // the stored ones.
            if (!isUpdate) {
                onbrdBill.set("id", onbrdModel.getId());
                //入职信息表单编号
                OnbrdInfoInitService initServer = new OnbrdInfoInitService();
                // The bill number comes from the code rule of hom_onbrdbillbase, evaluated against
                // the bill just filled from the model.
                String billNo = initServer.getNumberByCodeRule("hom_onbrdbillbase", "", onbrdBill);
                onbrdBill.set("billno", billNo);

                //入职单流程状态
                onbrdBill.set("processstatus", ProcessStatusEnum.WAIT_PROCESS.getValue());
                //数据创建者
                onbrdBill.set("creator", 1L);
                //数据修改者
                onbrdBill.set("modifier", 1L);
                //审核状态
                onbrdBill.set("auditstatus", "A");
                //单据状态
                onbrdBill.set("billstatus", BillStatusEnum.SAVE.getCode());
            }
            // Every bill, new or updated, gets leader type "0".
            onbrdBill.set("leadertype", "0");
            list.add(onbrdBill);
            //按职级方案、职等方案重设职级与职等
            reSetJobLevelGradeValue(onbrdBill);
            // Rows with errors still get a wrapper so their index and messages reach the response;
            // errors are added after construction.
            HomCommonWrapper homCommonWrapper = new HomCommonWrapper(onbrdBill, onbrdModel,
                    rowIndex.addAndGet(1));
            if (HRCollUtil.isNotEmpty(errorMsgList)) {
                errorMsgList.forEach(homCommonWrapper::addErrMsg);
            }
            return homCommonWrapper;
        }).collect(Collectors.toList());
        LOG.info("end build warp entity");
        LOG.info("start set entity org");
        // The HR business-unit org is resolved for all bills in one call, keyed by admin org
        // number, after every row is built.
        Map<String, Long> hrBuOrgMapNew = IOnbrdInfoInitService.getInstance().getHRBuOrgMapNew(list);
        // A bill whose admin org number has no entry in the map gets a null org.
        list.forEach(
                dynamicObject -> dynamicObject.set("org", hrBuOrgMapNew.get(dynamicObject.getString("aadminorg.number"))));
        LOG.info("end set entity org");
        return rowDataWrapperList;
    }

    /**
     * 入职单数据校验
     * @param rowDataWrapperList 单据数据
     * @param isUpdate 是否为更新
     */
    private void validOnbrdList(List<HomCommonWrapper> rowDataWrapperList, boolean isUpdate) {

        // Ids of all wrappers are read from the built bills; for create these are the id values
        // set in buildOnbrdWrapper.
        Object[] billIds = rowDataWrapperList.stream().map(warp -> warp.getBizData().getLong("id")).toArray();
        // The merge function keeps the first bill for a repeated id, so duplicate ids cannot make
        // toMap throw.
        Map<Long, DynamicObject> billMap = Arrays.stream(
                        HomCommonRepository.queryDynamicObjectByPks("hom_onbrdinfo", "", billIds))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (oldValue, newValue) -> oldValue));
        // 1.校验已存在的单据是否可以更新
        LOG.info("start validate number duplate");
        // Checks run on every row, including ones that already carry errors from
        // buildOnbrdWrapper.
        validateNumberDuplate(isUpdate, billMap, rowDataWrapperList);
        LOG.info("end validate number duplate");

        LOG.info("start validate candidate number duplate");
        // 校验候选人编号在数据库中是否已存在
        validateCandidateNumberDuplate(isUpdate, rowDataWrapperList);
        LOG.info("end validate candidate number duplate");
        //其它规则校验
        List<HomCommonWrapper> collect = rowDataWrapperList.stream().filter(warp -> warp.getErrorMsgNum() == 0)
                .collect(Collectors.toList());
        // The validator steps below only see rows with no error so far, so a row fails fast on its
        // first group of problems.
        IOnbrdCommonValidator onbrdCommonValidator = IOnbrdCommonValidator.getInstance();
        //1.必录性校验
        onbrdCommonValidator.validateImportMustInput(collect);
        //2.数据格式校验
        onbrdCommonValidator.validateDataFormat(collect);
        // Checks the change event and the employee group of each remaining row.
        onbrdCommonValidator.checkChgevent(collect);
        onbrdCommonValidator.checkEmpgroup(collect);
        //5.预入职处理校验
        onbrdCommonValidator.validPreOnbrd(collect);
        //6.校验虚拟组织
        onbrdCommonValidator.validateVirtuallyOrg(collect);
        // Checks the department person data of each remaining row.
        onbrdCommonValidator.validateDepartPerson(collect);
        //初始化数据
        if (isUpdate) {
            // Update and create differ only in the init type passed to the shared initialiser.
            IOnbrdInfoInitService.getInstance().initBillInfo(collect, InitTypeEnum.ONBRD_UPDATE_IMPORT.getValue());
        } else {
            IOnbrdInfoInitService.getInstance()
                    .initBillInfo(collect, InitTypeEnum.ONBRD_NEW_INTEGERATE_THIRDSYS.getValue());
        }

        // 校验入职日期与离职日期
        IValidEntryDateService.getInstance().validEntryDateOfQuitDateByMultiEntity(collect);
    }

    /**
     * 需要重设职务职等值
     * @param onbrdBill 入职单
     */
    private void reSetJobLevelGradeValue(DynamicObject onbrdBill) {
        // Job level and grade are re-resolved within the scheme set on the bill, since the cached
        // lookup was by number alone.
        String ajoblevel = onbrdBill.getString("ajoblevel.number");
        Long joblevelscm = onbrdBill.getLong("joblevelscm.id");
        String ajobgrade = onbrdBill.getString("ajobgrade.number");
        Long jobgradescm = onbrdBill.getLong("jobgradescm.id");
        // Only runs when both a level number and a scheme id are set; getLong on an unset scheme
        // gives 0, which skips it.
        if (HRStringUtils.isNotEmpty(ajoblevel) && joblevelscm != 0) {
            QFilter filter = new QFilter("joblevelscm.id", "=", joblevelscm).and(new QFilter("number", "=", ajoblevel));
            DynamicObject[] baseDataInfos = BaseDataRepository.getBaseDataInfoByNumber("hbjm_joblevelhr", "",
                    new QFilter[] { filter });
            // The first match replaces the cached record; with no match the value from setDataVal
            // stays.
            if (HRArrayUtils.isNotEmpty(baseDataInfos)) {
                onbrdBill.set("ajoblevel", baseDataInfos[0]);
            }
        }
        if (HRStringUtils.isNotEmpty(ajobgrade) && jobgradescm != 0) {
            QFilter filter = new QFilter("jobgradescm.id", "=", jobgradescm).and(new QFilter("number", "=", ajobgrade));
            DynamicObject[] baseDataInfos = BaseDataRepository.getBaseDataInfoByNumber("hbjm_jobgradehr", "",
                    new QFilter[] { filter });
            if (HRArrayUtils.isNotEmpty(baseDataInfos)) {
                onbrdBill.set("ajobgrade", baseDataInfos[0]);
            }
        }
    }

    /**
     * 验证候选人编号重复
     * @param isUpdate 是否更新
     * @param billMap 入职单集合
     * @param rowDataWrapperList 行数据
     */
    private void validateNumberDuplate(boolean isUpdate, Map<Long, DynamicObject> billMap,
            List<HomCommonWrapper> rowDataWrapperList) {
        // The update checks need existing bills, so they run only when isUpdate is true.
        if (isUpdate) {
            //更新校验
            rowDataWrapperList.forEach(warp -> {
                DynamicObject bizData = warp.getBizData();
                // billMap holds what exists in the database; an id not found there means the row
                // refers to no bill.
                if (!billMap.containsKey(bizData.getLong("id"))) {
                    warp.addErrMsg(ResManager.loadKDString("原始入职单据不存在", "OnbrdController_1", "hr-hom-mservice",
                            new Object[0]));
                }
                //启动、已入职、已终止不能更新
                String enrollstatus = bizData.getString("enrollstatus");
                // Bills whose enroll status matches any of the three listed statuses are locked
                // against update.
                if (OnbrdStatusEnum.HAS_ONBRD.getValue().equals(enrollstatus) || OnbrdStatusEnum.BREAK_UP.getValue()
                        .equals(enrollstatus) || OnbrdStatusEnum.WAIT_ONBRD.getValue().equals(enrollstatus)) {
                    warp.addErrMsg(ResManager.loadKDString("入职单已启动、已入职、已终止不能更新", "OnbrdController_5", "hr-hom-mservice",
                            new Object[0]));
                }
                //入职单证件类型或者证件号码改变
                DynamicObject certificatetype = bizData.getDynamicObject("certificatetype");
                String certificatenumber = bizData.getString("certificatenumber");
                // The exclusive-or flags a row where exactly one of certificate type and
                // certificate number is set; both empty or both set pass this check.
                if (HRObjectUtils.isEmpty(certificatetype) ^ HRStringUtils.isEmpty(certificatenumber)) {
                    warp.addErrMsg(ResManager.loadKDString("入职单证件类型或者证件号码必填", "OnbrdController_6", "hr-hom-mservice",
                            new Object[0]));
                }
            });
        }

        //校验候选人编号重复
        Map<String, Integer> candidateMap = new HashMap<>();
        // Runs for create and update alike: each row needs a certificate type, and a candidate
        // number repeated within the batch is an error.
        rowDataWrapperList.forEach(rowdata -> {
            DynamicObject certificatetype = rowdata.getBizData().getDynamicObject("certificatetype");
            if (HRObjectUtils.isEmpty(certificatetype)) {
                rowdata.addErrMsg(ResManager.loadKDString("证件类型为空", "OnbrdController_3", "hr-hom-mservice",
                        new Object[0]));
            }
            String candidateNum = rowdata.getBizData().getString("candidatenumber");
            // The first row with a given number is kept and each later row with the same number
            // gets the error; for rows 1 and 3 sharing a number, only row 3 is marked.
            Integer firstRowIndex = candidateMap.get(candidateNum);
            if (firstRowIndex != null) {
                rowdata.addErrMsg(ResManager.loadKDString("候选人编号重复;", "OnbrdImportInitServiceImpl_1",
                        "hr-hom-business", new Object[0]));
            } else {
                candidateMap.put(candidateNum, rowdata.getRowIndex());
            }
        });

    }

    /**
     * 校验候选人编号重复
     * @param isUpdate 是否更新
     * @param rowDataWrapperList 行数据
     */
    private void validateCandidateNumberDuplate(boolean isUpdate, List<HomCommonWrapper> rowDataWrapperList) {
        // On update the candidate already exists, so only create checks the database.
        if (isUpdate) {
            return;
        }
        //校验候选人编号在数据库中是否已存在
        List<String> candidateMap = rowDataWrapperList.stream().map(datawarp -> datawarp.getBizData().getString("candidatenumber")).collect(Collectors.toList());
        // Looks up candidates whose number appears anywhere in this batch, in one query.
        QFilter qFilter = new QFilter("number","in",candidateMap);
        Map<String, DynamicObject> candidateFromDBMap = IHcfDataDomainService.getInstance().queryCandidate("number", new QFilter[]{qFilter});
        // No match means no row conflicts, so the loop is skipped.
        if(candidateFromDBMap.isEmpty()){
            return;
        }
        // Every row whose candidate number is already in the database is marked, whether or not it
        // had errors before.
        rowDataWrapperList.forEach(datawarp -> {
            String candidatenumber = datawarp.getBizData().getString("candidatenumber");
            DynamicObject dynamicObject = candidateFromDBMap.get(candidatenumber);
            if (!HRObjectUtils.isEmpty(dynamicObject)) {
                datawarp.addErrMsg(ResManager.loadKDString("候选人编号重复;", "OnbrdImportInitServiceImpl_1",
                        "hr-hom-business", new Object[0]));
            }
        });
    }

    /**
     * 初始化模型数据
     * @param onbrdModelList
     */
    private void initOnbrdData(List<OnbrdModel> onbrdModelList, boolean isUpdate) {
        onbrdModelList.forEach(onbrdModel -> {
            // New bills are forced to id 0 whatever the request sent, so the id for a new bill
            // never comes from the client.
            if (!isUpdate) {
                onbrdModel.setId(0L);
            }
            //预入职人员编码为空时,自动生成
            if (HRStringUtils.isEmpty(onbrdModel.getBaseInfoModel().getCandidatenumber())) {
                // When no candidate number was sent, one is generated from the hom_candidatenumber
                // code rule; if the rule yields nothing the number stays empty and
                // buildOnbrdWrapper reports it.
                List<String> codeList = new ArrayList<>(1);
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hom_candidatenumber");
                DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
                RuleCodeUtils.codeRuleHandler(dynamicObject, codeList, 1, 1);
                if (!HRCollUtil.isEmpty(codeList)) {
                    onbrdModel.getBaseInfoModel().setCandidatenumber(codeList.get(0));
                }
            }
            //处理手机号码中间少了-的情况
            if (!onbrdModel.getBaseInfoModel().getPhone().contains("-")) {
                // A phone value without a hyphen is given the "+86-" prefix, so "123" becomes
                // "+86-123"; values that already contain a hyphen are left as sent.
                onbrdModel.getBaseInfoModel().setPhone("+86-" + onbrdModel.getBaseInfoModel().getPhone());
            }
            // Copies the single position value into stdposition, aposition or ajob for types "0",
            // "1" or "2", so setDataVal later resolves it against the right base data; other types
            // copy nothing.
            switch (onbrdModel.getJobInfoModel().getApositiontype()) {
                case "0":
                    onbrdModel.getJobInfoModel().setStdposition(onbrdModel.getJobInfoModel().getApositionvalue());
                    break;
                case "1":
                    onbrdModel.getJobInfoModel().setAposition(onbrdModel.getJobInfoModel().getApositionvalue());
                    break;
                case "2":
                    onbrdModel.getJobInfoModel().setAjob(onbrdModel.getJobInfoModel().getApositionvalue());
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * 根据变动操作设置劳动关系类型、岗位类型等
     * @param onbrdModelList 模型信息
     */
    private void initOnbrdDataAfter(List<HomCommonWrapper> onbrdModelList) {
        // Must run after buildOnbrdWrapper, since it reads the change action resolved onto each
        // bill.
        onbrdModelList.forEach(onbrdModel -> {
            DynamicObject bizData = onbrdModel.getBizData();
            DynamicObject dynamicObject = bizData.getDynamicObject("affaction");
            if (!HRObjectUtils.isEmpty(dynamicObject)) {
                String affactionNumber = dynamicObject.getString("number");
                // The two handled change-action numbers fill labour relation type, position type,
                // position status and, for the second, labour relation status from the preloaded
                // table; any other number leaves those fields as they were.
                switch (affactionNumber) {
                    case "101010_S":
                        bizData.set("laborreltype", baseDataValueTable.get("hbss_laborreltype", "1010_S"));
                        bizData.set("postype", baseDataValueTable.get("hbss_postype", "1010_S"));
                        bizData.set("posstatus", baseDataValueTable.get("hbss_poststate", "1020_S"));
                        break;
                    case "101030_S":
                        bizData.set("laborreltype", baseDataValueTable.get("hbss_laborreltype", "1020_S"));
                        bizData.set("postype", baseDataValueTable.get("hbss_postype", "1010_S"));
                        bizData.set("laborrelstatus", baseDataValueTable.get("hbss_laborrelstatus", "1030_S"));
                        bizData.set("posstatus", baseDataValueTable.get("hbss_poststate", "1020_S"));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 预置基础资料用到的值
     * @param map map
     */
    private void preSetBaseData(Map<String, Set<Object>> map) {
        // These entity and number pairs are exactly the ones initOnbrdDataAfter reads, so
        // cacheBaseData loads them with the request's own numbers.
        addBaseDataNumber(map, "hbss_laborreltype", "1010_S", "1020_S");
        addBaseDataNumber(map, "hbss_postype", "1010_S");
        addBaseDataNumber(map, "hbss_laborrelstatus", "1030_S");
        addBaseDataNumber(map, "hbss_poststate", "1020_S");
    }

    /**
     * add
     * @param map
     * @param baseNumber
     */
    private void addBaseDataNumber(Map<String, Set<Object>> map, String key, String... baseNumber) {
        // Merges into any set already present for the entity, so repeated calls for one key add
        // numbers rather than replace them.
        Set<Object> numbers = map.getOrDefault(key, new HashSet<>());
        numbers.addAll(Arrays.asList(baseNumber));
        map.put(key, numbers);
    }

    /**
     * 保存数据
     * @param homCommonWrappers 解析保存入职单
     * @param isUpdate 是否更新
     */
    private void saveOnbrdList(List<HomCommonWrapper> homCommonWrappers, boolean isUpdate) {
        // Only rows without errors are saved; rows with errors are left out without affecting the
        // others.
        List<HomCommonWrapper> onbrdBillWrapperList = homCommonWrappers.stream()
                .filter(rowData -> rowData.getErrorMsgNum() == 0).collect(Collectors.toList());
        List<DynamicObject> collect = onbrdBillWrapperList.stream().filter(warp -> warp.getErrorMsgNum() == 0)
                .map(HomCommonWrapper::getBizData).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collect)) {
            return;
        }
        // Creates or updates the candidate records first, since each bill must reference its
        // candidate before it is stored.
        saveHcfData(onbrdBillWrapperList, isUpdate);
        // Recomputed after candidate syncing so that only rows still free of errors at this point
        // are written.
        collect = onbrdBillWrapperList.stream().filter(warp -> warp.getErrorMsgNum() == 0)
                .map(HomCommonWrapper::getBizData).collect(Collectors.toList());
        // Writes the passing bills to hom_onbrdinfo in one call.
        HomCommonRepository.updateDynamicObjects("hom_onbrdinfo", collect.toArray(new DynamicObject[0]));
    }

    /**
     * 保存单据数据
     * @param onbrdBillWrapperList 操作数据
     * @param isUpdate 是否更新
     */
    private void saveHcfData(List<HomCommonWrapper> onbrdBillWrapperList, boolean isUpdate) {
        try {
            // Builds the candidate list only from rows still free of errors.
            List<DynamicObject> collect = onbrdBillWrapperList.stream().filter(warp -> warp.getErrorMsgNum() == 0)
                    .map(HomCommonWrapper::getBizData).collect(Collectors.toList());
            LOG.info("start build base candidate");
            Map<String, DynamicObject> saveResult = new HashMap<>();
            // Create makes one new hcf_candidate per bill holding only its name and candidate
            // number.
            if (!isUpdate) {
                List<DynamicObject> candidateNewList = new ArrayList<>();
                collect.forEach(dynamicObject1 -> {
                    DynamicObject candidateNew = new DynamicObject(
                            MetadataServiceHelper.getDataEntityType("hcf_candidate"));
                    candidateNew.set("name", dynamicObject1.getString("name"));
                    candidateNew.set("number", dynamicObject1.getString("candidatenumber"));
                    candidateNewList.add(candidateNew);
                });
                if (!CollectionUtils.isEmpty(candidateNewList)) {
                    // The result map is read below by candidate number, to attach the saved
                    // candidate to its bill.
                    saveResult = IHcfDataDomainService.getInstance()
                            .saveCandidate(candidateNewList.toArray(new DynamicObject[0]));
                }
            } else {
                // Update collects the boid of each bill's current candidate and loads those
                // candidates in one query.
                Set<Long> candidateNumSet = collect.stream()
                        .map(candidate -> candidate.getDynamicObject("candidate").getLong("boid"))
                        .collect(Collectors.toSet());
                QFilter qFilter = new QFilter("boid", "in", candidateNumSet);
                Map<String, DynamicObject> map = IHcfDataDomainService.getInstance()
                        .queryCandidate("boid,number", new QFilter[]{qFilter});
                // The loaded candidates are re-keyed by boid.
                Map<Long, DynamicObject> candidateMap = map.values()
                        .stream()
                        .collect(Collectors.toMap(dynamicObject1 -> dynamicObject1.getLong("boid"), dynamicObject1 -> dynamicObject1));
                List<DynamicObject> candidateUpdatelist = new ArrayList<>();
                collect.forEach(dynamicObject1 -> {
                    DynamicObject candidateNew = new DynamicObject(
                            MetadataServiceHelper.getDataEntityType("hcf_candidate"));
                    // Each update starts from a fresh object that copies the stored candidate
                    // except id and sourcevid, then overwrites name and number from the bill.
                    HRDynamicObjectUtils.copy(candidateMap.get(dynamicObject1.getLong("candidate.id")), candidateNew,
                            IGNORE_FIELD);
                    candidateNew.set("name", dynamicObject1.getString("name"));
                    candidateNew.set("number", dynamicObject1.getString("candidatenumber"));
                    candidateUpdatelist.add(candidateNew);
                });
                if (!CollectionUtils.isEmpty(candidateUpdatelist)) {
                    saveResult = IHcfDataDomainService.getInstance()
                            .saveCandidate(candidateUpdatelist.toArray(new DynamicObject[0]));
                }
            }
            LOG.info("end build base candidate");
            LOG.info("sync onbrd candidate info");
            for (DynamicObject onbrdBill : collect) {
                // 根据候选人id 赋值入职单中候选人
                long candidateId = onbrdBill.getLong("candidate.id");
                // Only bills that do not yet reference a candidate get one from the save result;
                // bills that already have one keep it.
                if (candidateId == 0) {
                    DynamicObject dynamicObject = saveResult.get(onbrdBill.getString("candidatenumber"));
                    onbrdBill.set("candidate", dynamicObject);
                }
            }
            // Field initialisation differs between update and create only by init type.
            if (isUpdate) {
                IOnbrdInfoInitService.getInstance().initFieldValue(onbrdBillWrapperList,
                        InitTypeEnum.ONBRD_UPDATE_IMPORT.getValue());
            } else {
                IOnbrdInfoInitService.getInstance().initFieldValue(onbrdBillWrapperList,
                        InitTypeEnum.ONBRD_NEW_INTEGERATE_THIRDSYS.getValue());
            }
            //2 通过证件类型和证件编号转化为候选人基础信息字段值【国籍、出生日期、性别】
            setValueByCertNumber(onbrdBillWrapperList);
            LOG.info("sync onbrd candidate info success");
            //3. 设置候选人信息【姓名，编号，性别 国籍 联系方式 证件】等
            syncCandidateInfo(onbrdBillWrapperList, isUpdate);
        } catch (Exception e) {
            // Wraps any failure so it reaches the endpoint's catch and the whole call returns
            // 10001.
            LOG.error("sync candidate error", e);
            throw new IllegalStateException(e);
        }

    }

    private void syncCandidateInfo(List<HomCommonWrapper> onbrdBillWrapperList, boolean isUpdate) {
        LOG.info("start sync candidate info");
        // Saves the base info, contact and certificate entities in turn, each with its own bill to
        // entity field map.
        for (Map.Entry<String, Map<String, String>> entry : HCF_ENTITY_FIELD_MAP.entrySet()) {
            saveSingleRowEntity(isUpdate, onbrdBillWrapperList, entry.getKey(), entry.getValue());
        }
        // Addresses are handled separately because a candidate can have several address rows, one
        // per type.
        saveCanAddressInfo(onbrdBillWrapperList);
        LOG.info("end sync candidate info");
    }

    /**
     *  保存地址信息
     */
    private void saveCanAddressInfo(List<HomCommonWrapper> validatePassList) {
        // Existing address rows are loaded for every candidate in the batch in one query.
        Set<Long> candidateIds = validatePassList.stream()
                .map(rowData -> rowData.getBizData().getLong("candidate.id"))
                .collect(Collectors.toSet());
        IHcfDataDomainService hcfDataDomainService = new HcfDataDomainService();

        StringBuilder properties = new StringBuilder("id").append(",")
                .append("addresstype").append(",")
                .append("countrycode").append(',')
                .append("candidate").append(",")
                .append("addressinfo");
        Map<Long, DynamicObjectCollection> multiRowEntityMap = hcfDataDomainService.queryMultiRowEntity(candidateIds,
                "hcf_canaddress", properties.toString());
        // The three address types are loaded once per call, not per row.
        Map<String, DynamicObject> addressTypeMap = getAddressTypeMap();
        List<DynamicObject> addressSaveList = new ArrayList<>(3);
        for (HomCommonWrapper rowData : validatePassList) {
            DynamicObject onbrdBill = rowData.getBizData();
            Long candidateId = onbrdBill.getLong("candidate.id");
            DynamicObjectCollection multiRowEntity = multiRowEntityMap.get(candidateId);
            // Per candidate, existing addresses are keyed by address type number; if two share a
            // type, the later one is kept.
            Map<String, DynamicObject> addressMap = Maps.newHashMapWithExpectedSize(3);
            if (!CollectionUtils.isEmpty(multiRowEntity)) {
                addressMap = multiRowEntity.stream()
                        .collect(Collectors.toMap(rowEntity -> rowEntity.getString("addresstype.number"), rowEntity -> rowEntity, (oldValue, newValue)->newValue));
            }
            // For each of the three type numbers an existing row is reused, or a new one is built
            // with the candidate id and address type set.
            DynamicObject commuAddressDy = addressMap.get("1010_S");
            if (HRObjectUtils.isEmpty(commuAddressDy)) {
                commuAddressDy = new DynamicObject(
                        MetadataServiceHelper.getDataEntityType("hcf_canaddress"));
                commuAddressDy.set("candidate", candidateId);
                commuAddressDy.set("addresstype", addressTypeMap.get("1010_S"));
            }
            DynamicObject liveAddressDy = addressMap.get("1030_S");
            if (HRObjectUtils.isEmpty(liveAddressDy)) {
                liveAddressDy = new DynamicObject(
                        MetadataServiceHelper.getDataEntityType("hcf_canaddress"));
                liveAddressDy.set("candidate", candidateId);
                liveAddressDy.set("addresstype",
                        addressTypeMap.get("1030_S"));
            }
            DynamicObject regresidenceAddressDy = addressMap.get("1020_S");
            if (HRObjectUtils.isEmpty(regresidenceAddressDy)) {
                regresidenceAddressDy = new DynamicObject(
                        MetadataServiceHelper.getDataEntityType("hcf_canaddress"));
                regresidenceAddressDy.set("candidate", candidateId);
                regresidenceAddressDy.set("addresstype",
                        addressTypeMap.get("1020_S"));
            }

        }
        hcfDataDomainService.saveHcfAttachedData("hcf_canaddress",
                addressSaveList.toArray(new DynamicObject[addressSaveList.size()]));
    }

    /**
     * 通过证件类型和证件编码,转化为候选人基础信息字段值【国籍、出生日期、性别】
     * @param onbrdBillWrapperList 数据
     */
    private void setValueByCertNumber(List<HomCommonWrapper> onbrdBillWrapperList) {
        // Loads the nationality and the two sex records once, by fixed ids, before the loop.
        DynamicObject nationalityChina = IBaseDataDomainService.getInstance().getBaseDataInfoById("hbss_nationality",
                BaseDataIdConstants.HBSS_NATIONALITY_1010, "number");
        DynamicObject sexMan = IBaseDataDomainService.getInstance().getBaseDataInfoById("hbss_sex",
                BaseDataIdConstants.HBSS_SEX_1010, "number");
        DynamicObject sexWoman = IBaseDataDomainService.getInstance().getBaseDataInfoById("hbss_sex",
                BaseDataIdConstants.HBSS_SEX_1020, "number");
        for (HomCommonWrapper onbrdBillWrapper : onbrdBillWrapperList) {
            DynamicObject onbrdBill = onbrdBillWrapper.getBizData();
            // 通过证件类型和证件编码,转化为候选人基础信息字段值
            DynamicObject certificateType = onbrdBill.getDynamicObject("certificatetype");
            IDCardInfo idCardInfo = null;
            // Only an ID-card certificate type is parsed; other types leave the bill unchanged
            // here.
            if (!HRObjectUtils.isEmpty(certificateType)) {
                // 判断证件类型是否是身份证
                long cerTypeId = certificateType.getLong("id");
                if (HcfCanCreConstants.CREDENTIALSTYPE_ID_IDCARD.equals(cerTypeId)) {
                    //获取身份证信息
                    idCardInfo = IDCardUtils.parse(onbrdBill.getString("certificatenumber"));
                }
            }
            // Nationality, gender and birthday are filled only where the bill field is still
            // empty, so values sent in the request win; getGender true maps to the sex record
            // loaded as sexMan.
            if (idCardInfo != null) {
                // 同步国籍/地区
                HOMObjectUtils.setFieldValueIfEmpty(onbrdBill, "nationality", nationalityChina);
                //5.同步性别
                HOMObjectUtils.setFieldValueIfEmpty(onbrdBill, "gender",
                        idCardInfo.getGender() ? sexMan : sexWoman);
                //5.同步出生日期
                HOMObjectUtils.setFieldValueIfEmpty(onbrdBill, "birthday", idCardInfo.getBirthDay());
            }
        }
    }

    /**
     * Writes one row of the given candidate entity per candidate, filled from the bill through the
     * field map, and saves all rows together.
     */
    private void saveSingleRowEntity(boolean isUpdate, List<HomCommonWrapper> validatePassList, String entityName,
            Map<String, String> hcfFieldMap) {
        Set<Long> candidateIds = validatePassList.stream()
                .map(rowData -> rowData.getBizData().getLong("candidate.id"))
                .collect(Collectors.toSet());
        // Starts empty for create, so every row gets a new object linked only by candidate id.
        Map<Long, DynamicObject> singleRowEntityMap = Maps.newHashMapWithExpectedSize(candidateIds.size());
        IHcfDataDomainService hcfDataDomainService = new HcfDataDomainService();
        // The selected properties are id, then candidate and the entity fields from the map, used
        // to load existing rows on update.
        StringBuilder properties = new StringBuilder("id");
        if (!CollectionUtils.isEmpty(hcfFieldMap)) {
            properties.append(',').append("candidate");
            hcfFieldMap.values().forEach(fieldName -> properties.append(',').append(fieldName));
        }
        // Only update loads existing rows, keyed by candidate id.
        if (isUpdate) {
            //查询已有的单行实体数据
            singleRowEntityMap = hcfDataDomainService.querySingleRowEntity(candidateIds, entityName, properties.toString());
        }
        for (HomCommonWrapper rowData : validatePassList) {
            DynamicObject onbrdBill = rowData.getBizData();
            Long candidateId = onbrdBill.getLong("candidate.id");
            // Each row writes a fresh object; an existing row only supplies the values to copy,
            // apart from id and sourcevid.
            DynamicObject origDyn = singleRowEntityMap.get(candidateId);
            DynamicObject singleRowEntity = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
            if (HRObjectUtils.isEmpty(origDyn)) {
                singleRowEntity.set("candidate", candidateId);
            } else {
                HRDynamicObjectUtils.copy(origDyn, singleRowEntity, IGNORE_FIELD);
            }
            // Copies each mapped bill field, for example certificatetype to credentialstype on
            // hcf_cancre.
            for (Map.Entry<String, String> entry : hcfFieldMap.entrySet()) {
                singleRowEntity.set(entry.getValue(), onbrdBill.get(entry.getKey()));
            }
            // The certificate written here is always marked as the candidate's main one.
            if (HRStringUtils.equals("hcf_cancre", entityName)) {
                singleRowEntity.set("ismajor", Boolean.TRUE);
            }
            // For an ID-card certificate, the base info birthday is set from the parsed card
            // number, whatever the bill holds.
            if (HRStringUtils.equals("hcf_canbaseinfo", entityName)) {
                DynamicObject certificateType = onbrdBill.getDynamicObject("certificatetype");
                if (!HRObjectUtils.isEmpty(certificateType) && HcfCanCreConstants.CREDENTIALSTYPE_ID_IDCARD.equals(
                        certificateType.getLong("id"))) {
                    //获取身份证信息
                    IDCardInfo idCardInfo = IDCardUtils.parse(onbrdBill.getString("certificatenumber"));
                    //同步出生日期
                    singleRowEntity.set("birthday", idCardInfo.getBirthDay());
                }
            }
            // Keyed by candidate id, so two bills with the same candidate end up as one row
            // holding the later bill's values.
            singleRowEntityMap.put(candidateId, singleRowEntity);
        }
        // Saves every built row of this entity in one call.
        hcfDataDomainService.saveHcfAttachedData(entityName,
                singleRowEntityMap.values().toArray(new DynamicObject[singleRowEntityMap.size()]));
    }

    /**
     * Looks up the three address type records by number; a number with no record maps to whatever
     * getAddressType returns for it.
     */
    private Map<String, DynamicObject> getAddressTypeMap() {
        Map<String, DynamicObject> addressTypeMap = new HashMap<>();
        IHcfDataDomainService instance = IHcfDataDomainService.getInstance();
        addressTypeMap.put("1010_S",
                instance.getAddressType("1010_S"));
        addressTypeMap.put("1030_S", instance.getAddressType("1030_S"));
        addressTypeMap.put("1020_S",
                instance.getAddressType("1020_S"));
        return addressTypeMap;
    }

}
