package com.quaralia.dxp.platform.sdk.domain;

/** 
 * 是否周期流程 0是固定 1是周期 
 */
public enum IsRepeat
{
    // 固定流程
    N,
    // 周期流程
    Y
}
