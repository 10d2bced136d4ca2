/*
 * Holds the keys for the confirmation page used to discard an onboarding: its page id, the
 * record-id parameter, the confirm button and operation, and the reason, type and remarks fields.
 */
package kd.hr.hom.common.constant;

/**
 * @desc: 废弃确认相关常量
 */
public interface RepealConfirmConstants {

    /**
     * 废弃确认
     */
    String REPEALCONFIRM = "repealconfirm";

    /**
     * 废弃入职页面
     */
    String HOM_REPEALONBRDCONFIRM = "hom_repealonbrdconfirm";

    /**
     * An alias of HOM_REPEALONBRDCONFIRM, so both names give the same page key. As a constant
     * expression it is still copied into callers at compile time.
     */
    String PAGE_ID = HOM_REPEALONBRDCONFIRM;

    /**
     * 取消入职id
     */
    String ONBRD_ID = "id";

    /**
     * The button key btn_confirm is separate from OP_CONFIRM, the operation key confirm.
     */
    String BTN_CONFIRM = "btn_confirm";

    /**
     * 废弃原因
     */
    String REPEAL_REASON = "repealreason";

    /**
     * 废弃类型
     */
    String REPEAL_TYPE = "repealtype";

    /**
     * 废弃备注
     */
    String REPEAL_REMARKS = "repealremarks";

    /**
     * 确认废弃操作
     */
    String OP_CONFIRM = "confirm";
}
