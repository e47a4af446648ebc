// Stand-in for the vendor framework's CodeMainService9: the code lists (code_main).
package com.quaralia.basic.bizlogic.sysconf.code.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.frame.service.metadata.code.entity.CodeMain;

import java.util.List;

/**
 * Lists every code list, sorted by ordernum then codeid.
 */
public class CodeMainService9
{
    public List<CodeMain> listCodeMain() {
        ICommonDao dao = CommonDao.getInstance();
        try {
            return dao.findList("select * from code_main order by ordernum, codeid", CodeMain.class);
        }
        finally {
            dao.close();
        }
    }
}
