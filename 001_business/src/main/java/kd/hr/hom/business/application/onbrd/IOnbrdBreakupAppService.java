package kd.hr.hom.business.application.onbrd;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.sdk.hr.common.entity.ValidResult;

/**
 * Bill ids arrive as List<Object> in the query, validation and batch entry points, but
 * showOnbrdBreakupPage takes Long[]. Convert between them when passing ids from one to the other.
 */
public interface IOnbrdBreakupAppService {

    /**
     * The implementation comes from ServiceFactory. Callers go through here rather than naming an
     * implementing class.
     */
    static IOnbrdBreakupAppService getInstance() {
        return ServiceFactory.getService(IOnbrdBreakupAppService.class);
    }

    /**
     * 放弃入职，仅包含入职单的信息
     */
    DynamicObject[] queryOnbrdBillsForBreakup(List<Object> breakupOnbrdBillIds);

    /**
     * 放弃入职，批量修改入职单
     *
     * @param onbrdBillArray 入组单数组
     * @param breakupType    放弃类型
     * @param breakupReason  放弃原因
     * @param breakupRemarks 放弃说明
     * @param collectArray   采集信息
     * @return 是否成功
     */
    boolean breakupOnBrd(DynamicObject[] onbrdBillArray, DynamicObject breakupType, DynamicObject breakupReason, String breakupRemarks, DynamicObject[] collectArray);

    /**
     * 跳转入职单终止单据页面
     *
     * @param formView 表单视图
     * @param onbrdIdArray 入职单ID数组
     * @param closeCallBack 关闭回调
     */
    void showOnbrdBreakupPage(IFormView formView, Long[] onbrdIdArray, CloseCallBack closeCallBack);

    /**
     * 同步终止日期为人才库的保留期开始时间
     *
     * @param onbrdBillArray 入组信息
     */
    void syncPreserveStartDate(DynamicObject[] onbrdBillArray);

    /**
     * 入职单操作后的处理函数
     *
     * @param breakupOnbrdBillIds 应对象单集合
     * @param breakupType         放弃类型
     * @param breakupReason       放弃原因
     * @param breakupRemarks      放弃说明
     * @param formPlugin          表单插件
     * @return 是否成功
     */
    boolean doSomethingsWithBreakup(List<Object> breakupOnbrdBillIds, DynamicObject breakupType, DynamicObject breakupReason, String breakupRemarks, AbstractFormPlugin formPlugin);

    /**
     * 显示本页操作成功，本页对入职单终止操作的弹窗
     *
     * @param allBills     全部的入职单的List集合
     * @param successBills 处理成功的入职单的List集合
     * @param formPlugin   表单插件
     */
    void showPageBreakupResult(List<DynamicObject> allBills, List<DynamicObject> successBills, AbstractFormPlugin formPlugin);

    /**
     * 展示入职单终止的结果弹窗，在hom_result这个公用界面
     *
     * @param successPerson   成功人数
     * @param failPerson      失败人数
     * @param exportDataList  导出的数据
     * @param headDataList    导出的头数据
     * @param formPlugin      表单插件
     */
    void showPageBatchBreakupResult(int successPerson, int failPerson, List<Map<String, Object>> exportDataList, List<HRExportHeadObject> headDataList, AbstractFormPlugin formPlugin);

    /**
     * 放弃入职数据校验
     *
     * @param breakupOnbrdBillIds 应对象单集合
     * @param dataEntity          数据实体信息
     * @return 已完成流程和没有填写关键字段的单据进行过滤
     */
    Map<Long, ValidResult> validateBreakupData(List<Object> breakupOnbrdBillIds, DynamicObject dataEntity);
}

