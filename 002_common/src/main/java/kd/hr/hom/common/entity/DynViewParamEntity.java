/*
 * Carries the options for building a dynamic information-collection view as an immutable value.
 * Callers set any of the three options on the nested Builder, in any order, and then call build,
 * which copies the builder's current values into a new instance.
 */
package kd.hr.hom.common.entity;

/**
 * 构建信息采集动态视图时的参数
 */
public class DynViewParamEntity {

    /** 是否数据视图（单条信息分组的录入页） */
    private final boolean dataView;

    /** 是否审核视图（显示字段审核标记） */
    private final boolean approve;

    /** 页面状态 */
    private final String status;

    /**
     * Only Builder.build reaches this private constructor, so instances can be made only through a
     * builder.
     */
    private DynViewParamEntity(Builder builder) {
        this.dataView = builder.dataView;
        this.approve = builder.approve;
        this.status = builder.status;
    }

    public boolean isApprove() {
        return approve;
    }

    /**
     * Any option that is never set keeps its Java default: false for both flags and null for the
     * status.
     */
    public static class Builder {

        private boolean dataView;

        private boolean approve;

        private String status;

        public Builder setDataView(boolean dataView) {
            this.dataView = dataView;
            return this;
        }

        public Builder setApprove(boolean approve) {
            this.approve = approve;
            return this;
        }

        public Builder setStatus(String status) {
            this.status = status;
            return this;
        }

        /**
         * Each call returns a new, independent instance, so changing the builder afterwards does
         * not affect instances already built.
         */
        public DynViewParamEntity build() {
            return new DynViewParamEntity(this);
        }
    }
}
