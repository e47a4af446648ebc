// Stand-in for the vendor framework's RightSetModel9: a web action that edits rights given to roles, users and OUs.
package com.quaralia.basic.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.tree.EpointTreeHandler9;
import com.quaralia.basic.faces.tree.LazyTreeModal9;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.grammar.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * init builds the OU tree and the user tree with the given guids (";"-separated) checked; a
 * selection the page posts (fields ouTreeModal / userTreeModal with selectNode) replaces them.
 * Roles come from frame_role.
 */
public abstract class RightSetModel9 extends BaseController
{
    private static final long serialVersionUID = 1L;

    /** Whether the right is open to everyone. */
    protected boolean openAll;

    protected LazyTreeModal9 ouTreeModal;

    protected LazyTreeModal9 userTreeModal;

    private List<String> roleGuids = new ArrayList<>();

    /** roleFilter and ouFilter are taken for the callers' form; the trees always list every OU and user. */
    protected void init(List<String> roleGuids, String userGuids, String ouGuids, String roleFilter, String ouFilter,
            boolean onlyBaseOu) {
        init(roleGuids, userGuids, ouGuids, roleFilter, ouFilter, "", onlyBaseOu);
    }

    protected void init(List<String> roleGuids, String userGuids, String ouGuids, String roleFilter, String ouFilter,
            String userFilter, boolean onlyBaseOu) {
        if (roleGuids != null) {
            this.roleGuids = roleGuids;
        }
        ouTreeModal = tree(EpointTreeHandler9.OU, ouGuids, ouTreeModal);
        userTreeModal = tree(EpointTreeHandler9.OU_USER, userGuids, userTreeModal);
    }

    private static LazyTreeModal9 tree(int type, String guids, LazyTreeModal9 posted) {
        LazyTreeModal9 tree = new LazyTreeModal9(new EpointTreeHandler9(type));
        if (posted != null) {
            tree.setSelectNode(posted.getSelectNode());
        }
        else if (guids != null) {
            for (String g : guids.split(";")) {
                if (!g.isEmpty()) {
                    tree.getSelectNode().add(new SelectItem(g, g));
                }
            }
        }
        return tree;
    }

    public LazyTreeModal9 getOuTreeModal() {
        return ouTreeModal;
    }

    public LazyTreeModal9 getUserTreeModal() {
        return userTreeModal;
    }

    /** The roles (frame_role rows: roleguid, rolename). */
    protected List<Record> getUserRoles() {
        return roles("");
    }

    /** The roles as JSON {openAll, roles:[{id, text, checked}]}; checked for the given role guids. */
    protected String initRoleData(boolean openAll, String roleFilter, boolean onlyBaseOu, String ouGuid,
            String userGuid, List<String> roleGuids) {
        JSONObject o = new JSONObject(true);
        o.put("openAll", openAll);
        o.put("roles", roleItems(roles(""), roleGuids));
        return o.toJSONString();
    }

    /** The roles whose name contains the request parameter "key", as JSON [{id, text, checked}]. */
    protected String searchRoles(List<String> roleGuids) {
        String key = getRequestParameter("key");
        return JSON.toJSONString(roleItems(roles(key == null ? "" : key), roleGuids));
    }

    private List<JSONObject> roleItems(List<Record> roles, List<String> checked) {
        List<JSONObject> items = new ArrayList<>();
        for (Record r : roles) {
            JSONObject item = new JSONObject(true);
            item.put("id", r.getStr("roleguid"));
            item.put("text", r.getStr("rolename"));
            item.put("checked", (checked != null ? checked : roleGuids).contains(r.getStr("roleguid")));
            items.add(item);
        }
        return items;
    }

    private static List<Record> roles(String key) {
        ICommonDao dao = CommonDao.getInstance();
        try {
            return dao.findList("select roleguid, rolename from frame_role where rolename like ? order by ordernumber",
                    Record.class, "%" + key + "%");
        }
        finally {
            dao.close();
        }
    }
}
