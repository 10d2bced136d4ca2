package kd.hr.hom.business.domain.service.invite;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.common.enums.RuleEngineSceneNumberEnum;

/**
 * The interface Onbrd invite domain service.
 */
public interface IOnbrdInviteDomainService {

    /**
     * The implementation is obtained from ServiceFactory; callers use this rather than
     * constructing one.
     */
    static IOnbrdInviteDomainService getInstance(){
        return ServiceFactory.getService(IOnbrdInviteDomainService.class);
    }


    /**
     * The count, the id list and the notice sending take the same five filter arguments. One
     * selection can therefore be counted, listed and notified; a change to the filtering in one of
     * them belongs in all three.
     */
    Integer workTableInviteCountNum(String sourceType, String elementType, String moreBill,
                                    List<Long> personIds, List<Long> dimUserStatusIds);

    List<Long> workTableInviteOnbIds(String sourceType, String elementType, String moreBill,
                                     List<Long> personIds, List<Long> dimUserStatusIds);

    /**
     * isRemind is a boxed Boolean, so callers can pass null as well as true or false.
     */
    void workTableInviteSendNotice(String sourceType, String elementType, String moreBill,
                                   List<Long> persons, List<Long> dimUserStatusIds, Boolean isRemind);

    /**
     * Gets email info map.
     *
     * @param inviteSendBill the invite send bill
     * @param moduleTpl      the module tpl
     * @return the email info map
     */
    Map<String,Object> getEmailInfoMap(DynamicObject inviteSendBill, DynamicObject moduleTpl);

    /**
     * Gets invite send bill objs.
     *
     * @param sourceIds the source ids
     * @return the invite send bill objs
     */
    DynamicObject[] getInviteSendBillObjs(Object[] sourceIds);

    /**
     * Send short info map.
     *
     * @param inviteSendBill  the invite send bill
     * @param sceneNumberEnum the scene number enum
     * @return the map
     */
    Map<String, Object> sendShortInfo(DynamicObject inviteSendBill, RuleEngineSceneNumberEnum sceneNumberEnum);

    /**
     * The deprecated validSmsIsSuccess and validEmailIsSuccess below remain beside their New
     * forms. The New forms take a needTosend flag instead of a StringBuilder body, and callers
     * still on the old ones need moving before those can be dropped.
     */
    boolean sendMail(DynamicObject inviteSendBill);

    /**
     * Update remind info.
     *
     * @param inviteSendBill the invite send bill
     * @param view view
     */
    void updateRemindInfo(DynamicObject inviteSendBill, IFormView view);

    /**
     * Valid sms boolean.
     *
     * @param operation the operation
     * @return boolean boolean
     */
    boolean validSms(StringBuilder operation);

    /**
     * Valid email boolean.
     *
     * @param operation the operation
     * @return boolean boolean
     */
    boolean validEmail(StringBuilder operation);

    /**
     * Gets not fit data.
     *
     * @param datas       the datas
     * @param personFitId the person fit id
     * @return the not fit data
     */
    List<DynamicObject> notFitData(List<DynamicObject> datas, Map<Long, String> personFitId);

    /**
     * Is end onbrd boolean.
     *
     * @param invsends the invsends
     * @return the boolean
     */
    boolean isEndOnbrd(DynamicObject invsends);

    /**
     * Valid sms is success boolean.
     *
     * @param inviteSendBill the invite send bill
     * @param body           the body
     * @return the boolean
     */
    @Deprecated
    boolean validSmsIsSuccess(DynamicObject inviteSendBill, StringBuilder body);

    /**
     * Valid email is success boolean.
     *
     * @param inviteSendBill the invite send bill
     * @param body           the body
     * @return the boolean
     */
    @Deprecated
    boolean validEmailIsSuccess(DynamicObject inviteSendBill, StringBuilder body);

    /**
     * Valida smsis success boolean.
     *
     * @param inviteSendBill the invite send bill
     * @param needTosend     the need tosend
     * @return the boolean
     */
    boolean validSmsIsSuccessNew(DynamicObject inviteSendBill, boolean needTosend);

    /**
     * Valida emailis success boolean.
     *
     * @param inviteSendBill the invite send bill
     * @param needTosend   the need tosend
     * @return the boolean
     */
    boolean validEmailIsSuccessNew(DynamicObject inviteSendBill, boolean needTosend);

    /**
     * Valid message config boolean.
     *
     * @param mapResult the map result
     * @param tpl       the tpl
     * @param isSms     the is sms
     * @param isMail    the is mail
     * @return the boolean
     */
    boolean validMessageConfig(Map<Long, String> mapResult, DynamicObject tpl, boolean isSms, boolean isMail);

    /**
     * 发送短信和邮件, 返回错误提示内容
     *
     * @param inviteSendBill 待发送的邀请单
     * @return 错误提示内容
     */
    Optional<String> sendShortAndEmail(DynamicObject inviteSendBill);

    /**
     * 判断待发送信息是否需要发送短信邮件
     *
     * @param inviteSendBill 待发送的邀请单
     * @param tpl            模板
     * @return 是否发送
     */
    boolean sendInvite(DynamicObject inviteSendBill, DynamicObject tpl);

    /**
     * 根据入职单Id，获取入职邀请信息
     *
     * @param id               单据id
     * @param billEntityNumber 单据实体编码
     * @return 入职邀请信息
     */
    DynamicObject getInviteSendBillById(long id, String billEntityNumber);
}
