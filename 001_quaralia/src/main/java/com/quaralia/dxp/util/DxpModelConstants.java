package com.quaralia.dxp.util;

/**
 * 关于模型的常量
 * 
 */
public class DxpModelConstants {
    /**
     * 流程生成状态常量-正在生成
     */
    public static final int FLOW_GENERATESTATUS_CREATING = 1;
    /**
     * 流程生成状态常量-生成成功
     */
    public static final int FLOW_GENERATESTATUS_CREATE_SUCCESS = 2;
    /**
     * 流程生成状态常量-生成失败
     */
    public static final int FLOW_GENERATESTATUS_CREATE_FAIL = 3;
   
    /**
     * 调度状态常量-开始
     */
    public static final int SCH_STATUS_START = 1;
    
    /**
     * 调度状态常量-停止
     */
    public static final int SCH_STATUS_STOP = 0;
}
