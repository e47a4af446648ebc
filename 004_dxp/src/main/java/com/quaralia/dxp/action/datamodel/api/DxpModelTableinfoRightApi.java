/*
 * Declares per-table access rights: whether a table is open to all, adding and deleting rights by
 * operation, listing allowed roles, and checking a user's right.
 */
package com.quaralia.dxp.action.datamodel.api;

import java.util.List;

public interface DxpModelTableinfoRightApi {
	/**
	 * 判断表是否为公开表
	 * @return
	 */
	public boolean checkTableIsAllowToAll(String tableid);

	public void deleteTableRight(String tableid);

	public List<String> getRightRole(String tableid, String operate);

	public void addRight(String tableid, String operate, String allowto);

	/**
	 * Takes userGuid, roleGuid and ouGuid.
	 */
	public boolean checkHasRight(String tableid, String userGuid, String roleGuid,
			String ouGuid);
}
