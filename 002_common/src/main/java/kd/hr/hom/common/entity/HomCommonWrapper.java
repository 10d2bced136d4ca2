/*
 * Wraps one business row so validation steps can pass it along and record problems against it. The
 * row, its source data, its row index, the invoking object and an extra parameter are fixed at
 * construction. Errors and warnings build up in two separate FIFO queues while the wrapper moves
 * through the checks.
 */
package kd.hr.hom.common.entity;

import java.util.LinkedList;
import java.util.Queue;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一行业务数据（入职单）连同其来源数据、行号，以及校验中累积的错误与警告信息
 */
public class HomCommonWrapper {

    /** 业务数据 */
    private final DynamicObject bizData;

    /** 来源数据（导入行、接口模型等） */
    private final Object originalData;

    /** 行号，从 0 开始 */
    private final int rowIndex;

    /** 发起处理的对象 */
    private final Object invoker;

    /** 附加参数 */
    private final Object extParam;

    /**
     * Messages keep the order in which they were added, and the getters hand out these live
     * queues, so adding to a returned queue also changes this wrapper.
     */
    private final Queue<String> errorMsgs = new LinkedList<>();

    private final Queue<String> warningMsgs = new LinkedList<>();

    /**
     * The row stands in as its own source data, the row index is 0, and invoker and extParam are
     * null.
     */
    public HomCommonWrapper(DynamicObject bizData) {
        this(bizData, bizData, 0);
    }

    public HomCommonWrapper(DynamicObject bizData, Object originalData, int rowIndex) {
        this(bizData, originalData, rowIndex, null, null);
    }

    public HomCommonWrapper(DynamicObject bizData, Object originalData, int rowIndex, Object invoker, Object extParam) {
        this.bizData = bizData;
        this.originalData = originalData;
        this.rowIndex = rowIndex;
        this.invoker = invoker;
        this.extParam = extParam;
    }

    public DynamicObject getBizData() {
        return bizData;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void addErrMsg(String errMsg) {
        errorMsgs.add(errMsg);
    }

    public Queue<String> getErrorMsgs() {
        return errorMsgs;
    }

    /**
     * Counts the errors added so far; 0 means no check has recorded an error, so callers can use
     * this to decide whether the row passes.
     */
    public int getErrorMsgNum() {
        return errorMsgs.size();
    }

    public void addWarningMsg(String warningMsg) {
        warningMsgs.add(warningMsg);
    }

    public Queue<String> getWarningMsgs() {
        return warningMsgs;
    }
}
