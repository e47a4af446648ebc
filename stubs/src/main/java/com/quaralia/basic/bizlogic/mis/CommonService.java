// Stand-in for the vendor framework's CommonService: the DAO on the platform database.
package com.quaralia.basic.bizlogic.mis;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.database.jdbc.config.DataSourceFactory;

public class CommonService extends CommonDao
{
    public CommonService() {
        super(DataSourceFactory.getFrameDs());
    }
}
