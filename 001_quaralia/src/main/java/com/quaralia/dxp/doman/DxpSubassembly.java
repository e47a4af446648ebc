/*
 * Describes one pluggable flow component in dxp_subassembly. It holds a display name, a step type,
 * the path of the class that executes it, small and large icons, a URL, an introduction, its
 * group, a sort order, an enabled flag and limits on its links. Each accessor forwards a fixed key
 * to the inherited get, getBoolean or set, and none of them validates or defaults a value.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;

@Entity(table = "dxp_subassembly", id = "rowguid")
public class DxpSubassembly extends BaseEntity implements Serializable {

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
     * 组件名称
     * 
     * @return
     */
    public String getPluginName() {
        return super.get("pluginName");
    }

    public void setPluginName(String pluginName) {
        super.set("pluginName", pluginName);
    }

    /**
     * 执行类类型
     * 
     * @return
     */
    public String getStepType() {
        return super.get("stepType");
    }

    public void setStepType(String stepType) {
        super.set("stepType", stepType);
    }

    /**
     * 执行类路径
     * 
     * @return
     */
    public String getClassPath() {
        // Stored as plain text under the key classpath. This entity does not load or check the
        // class it names.
        return super.get("classpath");
    }

    public void setClassPath(String classpath) {
        super.set("classpath", classpath);
    }

    /**
     *组件小图标
     * 
     * @return
     */
    public String getIconSmall() {
        return super.get("iconsmall");
    }

    public void setIconSmall(String iconsmall) {
        super.set("iconsmall", iconsmall);
    }

    /**
     *组件大图标
     * 
     * @return
     */
    public String getIcon() {
        return super.get("icon");
    }

    public void setIcon(String icon) {
        super.set("icon", icon);
    }

    /**
     *组件地址
     * 
     * @return
     */
    public String getUrl() {
        return super.get("url");
    }

    public void setUrl(String url) {
        super.set("url", url);
    }

    /**
     *组件说明
     * 
     * @return
     */
    public String getIntroduce() {
        return super.get("introduce");
    }

    public void setIntroduce(String introduce) {
        super.set("introduce", introduce);
    }

    /**
     *所属分组
     * 
     * @return
     */
    public String getGroupguid() {
        // Only the guid of the owning group is kept, as text. No group object is attached to this
        // entity.
        return super.get("groupguid");
    }

    public void setGroupguid(String groupguid) {
        super.set("groupguid", groupguid);
    }

    /**
     *是否弹出错误框
     * 
     * @return
     */
    public Boolean getBanwrong() {
        // Boolean fields go through getBoolean, while numeric fields such as orderNum and the link
        // limits use the generic get.
        return super.getBoolean("banwrong");
    }

    public void setBanwrong(Boolean banwrong) {
        super.set("banwrong", banwrong);
    }

    /**
     * 排序字段
     * 
     * @return
     */
    public Integer getOrderNum() {
        return super.get("orderNum");
    }

    public void setOrderNum(Integer orderNum) {
        super.set("orderNum", orderNum);
    }

    public void setEnable(Boolean enable) {
        super.set("enable", enable);
    }

    public Boolean getEnable() {
        return super.getBoolean("enable");
    }

    /**
     * The parameter named max is stored under the key maxLinks. The input limit below uses a
     * separate, all lower-case key, maxinputlinks.
     */
    public void setMaxLinks(Integer max) {
        super.set("maxLinks", max);
    }

    public Integer getMaxLinks() {
        return super.get("maxLinks");
    }
    
    public void setMaxInputLinks(Integer max) {
        super.set("maxinputlinks", max);
    }

    /**
     * Returns whatever Integer is stored. No relation to maxLinks is enforced here, such as the
     * input limit not exceeding it.
     */
    public Integer getMaxInputLinks() {
        return super.get("maxinputlinks");
    }

}
