// Stand-in for the vendor framework's CodeItemsService9: the items of the code lists (code_items under code_main).
package com.quaralia.basic.bizlogic.sysconf.code.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.frame.service.metadata.code.entity.CodeItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each call opens and closes its own DAO. Items sort by ordernum then itemid; listCodeItemMaps
 * joins code_main by codename and keeps only itemvalue and itemtext.
 */
public class CodeItemsService9
{
    public List<CodeItems> listCodeItemsByCodeID(String codeId) {
        ICommonDao dao = CommonDao.getInstance();
        try {
            return dao.findList("select * from code_items where codeid = ? order by ordernum, itemid", CodeItems.class,
                    codeId);
        }
        finally {
            dao.close();
        }
    }

    /** The items of the code list with that name, as value/text maps in their order. */
    public List<Map<String, Object>> listCodeItemMaps(String codeName) {
        ICommonDao dao = CommonDao.getInstance();
        try {
            List<Map<String, Object>> items = new ArrayList<>();
            for (Record r : dao.findList("select i.itemvalue, i.itemtext from code_items i join code_main m"
                    + " on m.codeid = i.codeid where m.codename = ? order by i.ordernum, i.itemid", Record.class,
                    codeName)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("value", r.getStr("itemvalue"));
                m.put("text", r.getStr("itemtext"));
                items.add(m);
            }
            return items;
        }
        finally {
            dao.close();
        }
    }
}
