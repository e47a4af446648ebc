// Stand-in for the vendor framework's MetaDataLogCode: the log codes of the metadata sub-system.
package com.quaralia.frame.service.metadata;

public class MetaDataLogCode
{
    private static final MetaDataLogCode INSTANCE = new MetaDataLogCode();

    public static MetaDataLogCode getInstance() {
        return INSTANCE;
    }

    /** The sub-system that system-parameter log rows are filed under. */
    public String getSubSystemType() {
        return "元数据管理";
    }
}
