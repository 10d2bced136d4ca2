/*
 * Holds the blacklist check settings: an on/off switch plus two ValidFieldDTO groups that say
 * which of name, certificate, phone and email are compared at the blocking and warning levels.
 * Both groups start null and enableBlacklistValid starts false until set.
 */
package kd.hr.hom.common.entity;

import java.io.Serializable;

/**
 * 黑名单校验配置：是否启用，以及拦截、警告两级各校验哪些字段
 */
public class BlacklistConfigDTO implements Serializable {

    /**
     * A fixed serialVersionUID for the outer class; the nested class keeps its own.
     */
    private static final long serialVersionUID = -4626390712811583307L;

    /** 是否启用黑名单校验 */
    private boolean enableBlacklistValid;

    /** 拦截级校验字段 */
    private ValidFieldDTO errorValidFieldDto;

    /** 警告级校验字段 */
    private ValidFieldDTO warnValidFieldDto;

    public boolean getEnableBlacklistValid() {
        return enableBlacklistValid;
    }

    public void setEnableBlacklistValid(boolean enableBlacklistValid) {
        this.enableBlacklistValid = enableBlacklistValid;
    }

    public ValidFieldDTO getErrorValidFieldDto() {
        return errorValidFieldDto;
    }

    public void setErrorValidFieldDto(ValidFieldDTO errorValidFieldDto) {
        this.errorValidFieldDto = errorValidFieldDto;
    }

    public ValidFieldDTO getWarnValidFieldDto() {
        return warnValidFieldDto;
    }

    public void setWarnValidFieldDto(ValidFieldDTO warnValidFieldDto) {
        this.warnValidFieldDto = warnValidFieldDto;
    }

    /**
     * 一级校验中各字段是否参与比对
     */
    public static class ValidFieldDTO implements Serializable {

        private static final long serialVersionUID = 2761031570524188163L;

        /**
         * These flags are Boolean rather than boolean, so each can be null when unset as well as
         * true or false; unboxing a null flag throws NullPointerException.
         */
        private Boolean name;

        private Boolean certificate;

        private Boolean phone;

        private Boolean email;

        public Boolean getName() {
            return name;
        }

        public void setName(Boolean name) {
            this.name = name;
        }

        public Boolean getCertificate() {
            return certificate;
        }

        public void setCertificate(Boolean certificate) {
            this.certificate = certificate;
        }

        public Boolean getPhone() {
            return phone;
        }

        public void setPhone(Boolean phone) {
            this.phone = phone;
        }

        public Boolean getEmail() {
            return email;
        }

        public void setEmail(Boolean email) {
            this.email = email;
        }

        @Override
        public String toString() {
            // Prints each flag as it stands, so an unset one shows as null, e.g.
            // ValidFieldDTO{name=true, certificate=null, phone=false, email=null}.
            return "ValidFieldDTO{name=" + name + ", certificate=" + certificate + ", phone=" + phone
                + ", email=" + email + "}";
        }
    }
}
