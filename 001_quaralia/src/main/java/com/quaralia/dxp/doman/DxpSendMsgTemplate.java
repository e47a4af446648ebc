/*
 * Represents one message template row in dxp_sendmsg_template: a name, a type string, the template
 * text and an enabled flag. Values pass through unchanged. Nothing here fills in placeholders or
 * checks the content against its type.
 */
package com.quaralia.dxp.doman;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;

@Entity(table = "dxp_sendmsg_template", id = "rowguid")
public class DxpSendMsgTemplate extends BaseEntity implements Serializable {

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
     * 模板名称
     * 
     * @return
     */
    public String getTemplateName() {
        return super.get("templateName");
    }

    public void setTemplateName(String templateName) {
        super.set("templateName", templateName);
    }

    /**
     *发送类型
     * 
     * @return
     */
    public String getTemplateType() {
        // This key is all lower-case templatetype, while the name and content keys are camel case.
        return super.get("templatetype");
    }

    public void setTemplateType(String templatetype) {
        super.set("templatetype", templatetype);
    }

    /**
     * 模板内容
     * 
     * @return
     */
    public String getTemplateContent() {
        return super.get("templateContent");
    }

    public void setTemplateContent(String templateContent) {
        super.set("templateContent", templateContent);
    }

    /**
     * 是否启用
     * 
     * @return
     */
    public Boolean getStatus() {
        // Status here is the Boolean enabled flag read through getBoolean, not an Integer code as
        // in DxpSendMsgSetting.
        return super.getBoolean("status");
    }

    public void setStatus(Boolean status) {
        super.set("status", status);
    }
}
