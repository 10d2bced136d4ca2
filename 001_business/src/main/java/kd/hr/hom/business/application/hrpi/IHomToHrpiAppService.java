/*
 * Declares the person checks and lookups the hom module asks of the hrpi side. These include
 * re-matching people by certificate type and number, checking that personal records exist and
 * whether the person has left, building tips per person, and querying attachments, linked resumes,
 * appointment records and employee info. Several validations come as a deprecated and current
 * pair, where the current overload adds a boolean errorHandle argument. Implementations are
 * resolved at run time through getInstance, which delegates to ServiceFactory.
 */
package kd.hr.hom.business.application.hrpi;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hom.business.domain.service.ServiceFactory;

public interface IHomToHrpiAppService {

    /**
     * Holds no reference of its own; each call goes to ServiceFactory.getService with this
     * interface's class object.
     */
    public static IHomToHrpiAppService getInstance() {

        return ServiceFactory.getService(IHomToHrpiAppService.class);
    }

    /**
     * 公共校验：亲属回避
     * 通过证件类型和证件号码再次匹配个人信息
     * @param list
     */
    List<Map<String, Object>> checkPerson(List<Map<String, Object>> list);

    /**
     * 公共校验：按操作校验人员信息
     * 通过证件类型和证件号码再次匹配个人信息
     * @param list
     */
    List<Map<String, Object>> checkPersonByOpt(List<Map<String, Object>> list,String opt);

    /**
     * 校验人员个人信息和是否离职
     * 通过证件号码，证件类型去人员身份信息表中查找，
     * 返回不存在的人员名称
     * 返回示例：{张三=个人信息不存在}
     * @param list
     */
    @Deprecated
    Map<String, String> validPersonIsExist(List<Map<String, Object>> list,String opt);

    /**
     * 校验人员个人信息和是否离职
     * 通过证件号码，证件类型去人员身份信息表中查找，
     * 返回不存在的名称和原因
     * 返回示例：{张三=个人信息不存在}
     * @param list
     */
    Map<String, String> validPersonIsExist(List<Map<String, Object>> list,String opt, boolean errorHandle);

    /**
     * 校验一个人员并返回提示语
     */
    Optional<String> validOnePersonWithTip(DynamicObject person, String key);

    /**
     * 校验人员个人信息和是否离职
     * 通过证件号码，证件类型去人员身份信息表中查找，
     * 返回不存在的个人编号和名称
     * 返回示例：{1234=个人与离职人员信息存在证件重复，请联系管理员处理}
     * @param list
     */
    @Deprecated
    Map<String, String> validPersonIsExist(List<Map<String, Object>> list,List<String> numberlist);

    /**
     * 校验人员个人信息和是否离职
     * 通过证件号码，证件类型去人员身份信息表中查找，
     * 返回不存在的个人编号和名称
     * 返回示例：{1234=个人与离职人员信息存在证件重复，请联系管理员处理}
     * @param list
     */
    Map<String, String> validPersonIsExist(List<Map<String, Object>> list,List<String> numberlist, boolean errorHandle);

    /**
     * 校验多个人员并按人员返回提示语
     */
    Map<Long, String> validAllPersonWithTip(List<DynamicObject> persons, List<String> numberlist);


    /**
     * 查询人事附件
     */
    List<Map<String, Object>> listBatchPropPersonAttachs(List<Long> empIds, String proNumber, String type);

    /**
     * 通过证件号码，证件id类型查询人员信息
     * @param params
     */
    Map<String, Object> getPersonInfoByCert(Map<String, Object> params);

    /**
     * 通过姓名，联系方式模糊查询人员信息
     * @param params
     */
    Map<String, Object> getPersonInfoFuzzy(Map<String, Object> params);

    /**
     * 根据证件查询离职人员（自然人）信息
     * @param creNumberList
     * @param creTypeId
     */
    Map<String, Map<String, Object>> isFormerEmployeeByCreNumberAndCreType(List<String> creNumberList, Long creTypeId);

    /**
     * 通过姓名，联系方式模糊去重人员信息
     * @param phoneNumber 手机号码
     * @param nameParam 姓名
     */
    List<Map<String, Object>> getPersonInfoFuzzyDedupByPhoneAndName(String phoneNumber,
        String nameParam);

    DynamicObject[] listFieldsFilterInfo(String entityName, QFilter shadowBoZlFilter, String param);

    /**
     * Takes a loose parameter map, as getPersonInfoByCert does, and returns nested maps keyed by
     * String at both levels.
     */
    Map<String, Map<String, Object>> queryEmployeeInfo(Map<String, Object> params);

    /**
     * 查询人员关联的简历列表
     * @param perosnId  人员id
     * @return 查询返回人员的关联简历
     */
    public Map<String, List<DynamicObject>> getHCFInfoForReOnboard(Long perosnId);


    DynamicObject[] queryAppointRemovErels(Long pPerosnId, String type);

    /**
     * 校验个人信息，适用有人员编号的模板
     */
    Map<Long, String> checkAndTipByPersonFields(List<DynamicObject> allData, List<String> numberlist);

    void sendMessageToLeaderAndTeacher(List<DynamicObject> data);

    /**
     * Same inputs as checkAndTipByPersonFields, but the returned tips are keyed by String instead
     * of Long.
     */
    Map<String, String> checkAndTipByPersonFieldsForPre(List<DynamicObject> allData, List<String> numberList);
}
