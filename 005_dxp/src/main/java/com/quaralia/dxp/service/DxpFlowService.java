/*
 * Wraps an ICommonDao chosen by the constructor and counts dxp_flow_info rows by node.
 */
package com.quaralia.dxp.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.database.jdbc.connection.DataSourceConfig;

public class DxpFlowService
{

    private ICommonDao dao;

    public DxpFlowService() {

        dao = CommonDao.getInstance();
    }

    public DxpFlowService(String dataSourceName)
    {

        dao = CommonDao.getInstance(dataSourceName);
    }

    public DxpFlowService(DataSourceConfig dataSource)
    {

        dao = CommonDao.getInstance(dataSource);
    }

    public DxpFlowService(ICommonDao dao)
    {

        this.dao = dao;
    }

    public ICommonDao getDao()
    {
        return dao;
    }

    public void close()
    {
        dao.close();
    }

    public int getFlowCountByNode(String nodeguid) {
        String sql = "select count(*) from dxp_flow_info where nodeguid=?";
        // A node with no flows gives 0.
        return dao.queryInt(sql,nodeguid);
    }

}
