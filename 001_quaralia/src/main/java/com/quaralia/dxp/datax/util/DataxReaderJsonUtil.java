package com.quaralia.dxp.datax.util;

/**
 * 
 * datax的reader端json生成工具类
 *
 */
public class DataxReaderJsonUtil
{
}
