// Stand-in for the vendor framework's CodeMain entity (row of code_main).
package com.quaralia.frame.service.metadata.code.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

@Entity(table = "code_main", id = "codeid")
public class CodeMain extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public Integer getCodeID() {
        return super.getInt("codeid");
    }

    public void setCodeID(Integer codeID) {
        super.set("codeid", codeID);
    }

    public String getCodeName() {
        return super.getStr("codename");
    }

    public void setCodeName(String codeName) {
        super.set("codename", codeName);
    }
}
