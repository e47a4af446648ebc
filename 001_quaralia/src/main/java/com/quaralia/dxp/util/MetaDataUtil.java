/*
 * Decides whether special database handling applies, using the upper-cased JDBC driver name or the
 * DAO's own isDM check.
 */
package com.quaralia.dxp.util;

import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.utils.string.StringUtil;

import java.sql.SQLException;

public class MetaDataUtil
{
    /**
     *是否是华为的gaussdb100数据库或达梦数据库
     * 
     * @param dao
     * @return
     */
    public static boolean isGaussdb100(ICommonDao dao)
    {
        String dbname = "";
        try {
            dbname = StringUtil.toUpperCase(dao.getConnection().getMetaData().getDriverName());
        }
        catch (SQLException e) {
            // After an SQLException the name stays empty, so only dao.isDM() decides the result.
            e.printStackTrace();
        }
        return dbname.contains("ZENITH") || dao.isDM();
    }
}
