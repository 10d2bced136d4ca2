/*
 * Maps each preset attachment type to a fixed Long id. getId returns a boxed Long, so comparisons
 * need equals rather than ==, which checks object identity. There is no reverse lookup from id to
 * type.
 */
package kd.hr.hom.common.enums;

/**
 * 候选人附件类型（hcf 附件上传配置的预置附件类型）
 */
public enum AttachmentTypeEnum {

    /** 毕业证书 */
    EDUGRADUATION(1057970182745534465L),

    /** 学位证书 */
    EDUDEGREE(1057970182745534466L),

    /** 学历证明 */
    EDURECORD(1057970182745534467L),

    /** 海外学历证书 */
    EDUDIPLOMA(1057970182745534468L),

    /** 留学认证 */
    EDUDIPLOMASEA(1057970182745534469L),

    /** 专利证书 */
    RSMPATINV(1057970182745534470L);

    private final Long id;

    AttachmentTypeEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
