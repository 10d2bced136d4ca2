/*
 * Immutable result pairing a birth date with a gender, both set only through the constructor. The
 * gender is a boxed Boolean, so null is accepted, and getBirthDay returns the stored mutable Date
 * itself.
 */
package kd.hr.hom.common.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 从中国居民身份证号码读出的信息
 */
public class IDCardInfo implements Serializable {

    private static final long serialVersionUID = 2206314419570381312L;

    /** 出生日期 */
    private Date birthDay;

    /** 性别，true 为男 */
    private Boolean gender;

    public IDCardInfo(Date birthDay, Boolean gender) {
        this.birthDay = birthDay;
        this.gender = gender;
    }

    public Date getBirthDay() {
        return birthDay;
    }

    public Boolean getGender() {
        return gender;
    }
}
