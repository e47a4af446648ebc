/*
 * Represents a component group in dxp_subassemblyforhive_group, with a name, an icon and a sort
 * order. It has the same accessors and key strings as DxpSubassemblyGroup, minus the plugin type,
 * but is declared for its own table.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;

@Entity(table = "dxp_subassemblyforhive_group", id = "rowguid")
public class DxpSubassemblyForHiveGroup extends BaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 唯一标识
     * 
     * @return
     */
    public String getRowGuid() {
        return super.get("rowGuid");
    }

    public void setRowGuid(String rowGuid) {
        super.set("rowGuid", rowGuid);
    }

    /**
     * 分组名称
     * 
     * @return
     */
    public String getGroupName() {
        return super.get("groupName");
    }

    public void setGroupName(String groupName) {
        super.set("groupName", groupName);
    }

    /**
     * 图片
     * 
     * @return
     */
    public String getTypeIcon() {
        return super.get("typeIcon");
    }

    public void setTypeIcon(String typeIcon) {
        super.set("typeIcon", typeIcon);
    }

    /**
     * 排序字段
     * 
     * @return
     */
    public Integer getOrderNum() {
        // The sort order is an Integer read through the generic get, with no default when it is
        // absent.
        return super.get("orderNum");
    }

    public void setOrderNum(Integer orderNum) {
        super.set("orderNum", orderNum);
    }
}
