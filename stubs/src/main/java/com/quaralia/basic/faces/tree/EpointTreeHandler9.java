// Stand-in for the vendor framework's EpointTreeHandler9: the organisation tree (frame_ou), with the users (frame_user) as leaves when asked.
package com.quaralia.basic.faces.tree;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;

import java.util.ArrayList;
import java.util.List;

public class EpointTreeHandler9 implements FetchHandler9
{
    private static final long serialVersionUID = 1L;

    /** The tree of OUs only. */
    public static final int OU = 3;

    /** The tree of OUs with their users. */
    public static final int OU_USER = 1;

    private final int type;

    public EpointTreeHandler9(int type) {
        this.type = type;
    }

    @Override
    public List<?> fetchTotalData(String condition, boolean hasUser) {
        ICommonDao dao = CommonDao.getInstance();
        try {
            List<Record> list = dao.findList("select ouguid as id, ouname as title, 'ou' as kind from frame_ou"
                    + " where ouname like ? order by ordernumber", Record.class, "%" + condition + "%");
            if (hasUser || type == OU_USER) {
                list.addAll(dao.findList("select userguid as id, displayname as title, 'user' as kind from frame_user"
                        + " where displayname like ? order by ordernumber", Record.class, "%" + condition + "%"));
            }
            return list;
        }
        finally {
            dao.close();
        }
    }

    @Override
    public List<?> fetchData(int level, int ID, TreeData obj) {
        String parent = obj == null || obj.getObjectGuid() == null ? "" : obj.getObjectGuid();
        ICommonDao dao = CommonDao.getInstance();
        try {
            List<Record> list = dao.findList("select ouguid as id, ouname as title, 'ou' as kind from frame_ou"
                    + " where coalesce(parentouguid, '') = ? order by ordernumber", Record.class, parent);
            if (type == OU_USER && !parent.isEmpty()) {
                list.addAll(dao.findList("select userguid as id, displayname as title, 'user' as kind from frame_user"
                        + " where ouguid = ? order by ordernumber", Record.class, parent));
            }
            return list;
        }
        finally {
            dao.close();
        }
    }

    @Override
    public int fetchChildCount(int ID, TreeData obj) {
        return fetchData(0, ID, obj).size();
    }

    @Override
    public List<TreeData> changeDBListToTreeDataList(List objlist) {
        List<TreeData> list = new ArrayList<>();
        for (Object o : objlist) {
            Record r = (Record) o;
            TreeData d = new TreeData();
            d.setObjectGuid(r.getStr("id"));
            d.setTitle(r.getStr("title"));
            list.add(d);
        }
        return list;
    }
}
