/*
 * Counts the rows of dxp_flow_info through a CommonDao obtained per call, and releases that DAO in
 * the finally block whether the query succeeds or throws.
 */
package com.quaralia.dxp.quartz.service;

import com.quaralia.core.dao.CommonDao;

public class DBService
{
    /**
     * 获取流程总数，为0时返回100，查询异常时返回0
     */
    public static int getAllJobCount() {
        CommonDao dao = CommonDao.getInstance();
        int result = 0;

        try {
            String sql = "select count(*) from dxp_flow_info";

            int count = dao.queryInt(sql);

            result = count == 0 ? 100 : count;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (dao != null) {
                dao.close();
            }
        }

        return result;
    }
}
