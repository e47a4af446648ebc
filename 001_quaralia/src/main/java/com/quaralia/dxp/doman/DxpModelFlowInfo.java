/*
 * Adds model-only columns to a flow record, storing each under a lower-case key through the
 * inherited get and set, and maps the class to its own table with @Entity.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.annotation.Entity;

/**
 * A model flow of the modeling designer. It has the columns of a flow (DxpFlowInfo) in its own
 * table, plus its owner, a description and whether it is public, general or in use.
 */
@Entity(table = "dxp_model_flow_info", id = "rowGuid")
public class DxpModelFlowInfo extends DxpFlowInfo
{
    private static final long serialVersionUID = 1L;

    public String getUserGuid() {
        return super.get("userguid");
    }

    public void setUserGuid(String userguid) {
        super.set("userguid", userguid);
    }

    public String getDscribeinfo() {
        return super.get("dscribeinfo");
    }

    public void setDscribeinfo(String dscribeinfo) {
        super.set("dscribeinfo", dscribeinfo);
    }

    public String getPrestoSql() {
        return super.get("prestosql");
    }

    public void setPrestoSql(String prestosql) {
        super.set("prestosql", prestosql);
    }

    /**
     * The public, general and in-use flags are write-only here and taken as strings, so any value
     * is stored as given.
     */
    public void setIsPublic(String ispublic) {
        super.set("ispublic", ispublic);
    }

    public void setIsgeneral(String isgeneral) {
        super.set("isgeneral", isgeneral);
    }

    public void setIsuse(String isuse) {
        super.set("isuse", isuse);
    }
}
