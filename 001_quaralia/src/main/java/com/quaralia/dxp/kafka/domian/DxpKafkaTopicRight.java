/*
 * Records that a principal may use a topic, in dxp_kafka_topic_right keyed by rowguid. It holds
 * the topic guid, the principal, a keytab attachment guid, an authorization string, a group name
 * and a subscribe date. The principal and keytabAttachguid keys match those in ViewDataSource, and
 * every value lives in BaseEntity's store.
 */
package com.quaralia.dxp.kafka.domian;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 
 * @Description 主题授权表
 */
@Entity(table = "dxp_kafka_topic_right", id = "rowguid")
public class DxpKafkaTopicRight extends BaseEntity implements Serializable {

	/**
	 * Equal to DxpKafkaTopic's value; serial versions apply per class, so this causes no clash.
	 */
	private static final long serialVersionUID = -7922908217091483786L;

	public String getRowGuid() {
		return super.get("rowguid");
	}

	public void setRowGuid(String rowGuid) {
		super.set("rowguid", rowGuid);
	}

	public String getTopicGuid() {
		return super.get("topicguid");
	}

	/**
	 * 主题guid
	 * 
	 * @param topicguid
	 */
	public void setTopicGuid(String topicguid) {
		super.set("topicguid", topicguid);
	}

	public String getPrincipal() {
		return super.get("principal");
	}

	/**
	 * principal
	 * @param principal
	 */
	public void setPrincipal(String principal) {
		super.set("principal", principal);
	}

	public String getKeytabAttachguid() {
		// Read through getStr, while getPrincipal above uses the generic get.
		return super.getStr("keytabAttachguid");
	}

	public void setKeytabAttachguid(String keytabAttachguid) {
		super.set("keytabAttachguid", keytabAttachguid);
	}

	/**
	 * 授权
	 * 
	 * @return
	 */
	public String getAuthorization() {
		// The authorization is kept as an unparsed string; its format is fixed wherever it is
		// written.
		return super.get("authorization");
	}

	public void setAuthorization(String authorization) {
		super.set("authorization", authorization);
	}

	/**
	 * 分组名称
	 * 
	 * @return
	 */
	public String getGroupName() {
		return super.get("groupname");
	}

	public void setGroupName(String groupname) {
		super.set("groupname", groupname);
	}

	/**
	 * 授权日期
	 * 
	 * @return
	 */
	public Date getSubscribeDate() {
		// Read through getDate under the "subscribedate" key.
		return super.getDate("subscribedate");
	}

	public void setSubscribeDate(Date subscribedate) {
		super.set("subscribedate", subscribedate);
	}

}
