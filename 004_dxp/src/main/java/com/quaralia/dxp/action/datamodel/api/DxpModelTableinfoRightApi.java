package com.quaralia.dxp.action.datamodel.api;

import java.util.List;

/**
 * Checks and grants rights on tables, looked up by table name.
 */
public interface DxpModelTableinfoRightApi {
	/**
	 * 判断表是否为公开表
	 * @return
	 */
	public boolean checkTableIsAllowToAll(String tableName);

	public void deleteTableRight(String tableName);

	public List<String> getRightRole(String tableName, String rightType);

	public void addRight(String tableName, String selectdUser, String rightType);

	/**
	 * Takes both userGuid and deptGuid.
	 */
	public boolean checkHasRight(String tableName, String userGuid, String deptGuid,
			String selectdUserName);
}
