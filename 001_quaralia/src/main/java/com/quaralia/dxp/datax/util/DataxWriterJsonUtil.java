package com.quaralia.dxp.datax.util;

/**
 * 
 * datax的writer端json生成工具类
 *
 */
public class DataxWriterJsonUtil
{
}
