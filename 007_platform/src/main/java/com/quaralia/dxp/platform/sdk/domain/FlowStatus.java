/*
 * Maps flow run states to integer codes, START to 1 and STOP to 0, read through getValue.
 */
package com.quaralia.dxp.platform.sdk.domain;

/** 
 * 流程状态 0是停止 1是启动 
 */
public enum FlowStatus
{
    // 启动
    START(1),
    // 停止
    STOP(0);

    private int value;

    private FlowStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
