/*
 * Mutable, serializable bean holding the card number read from a bank card, kept as a String.
 */
package kd.hr.hom.common.entity.ocr;

import java.io.Serializable;

/**
 * 银行卡识别结果
 */
public class OcrBankCardResult implements Serializable {

    private static final long serialVersionUID = 4180227338813240105L;

    /** 卡号 */
    private String cardNo;

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }
}
