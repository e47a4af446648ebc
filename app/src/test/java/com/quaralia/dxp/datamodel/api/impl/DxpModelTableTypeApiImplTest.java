/*
 * Exercises the table-type and table-right APIs end to end through the application context. A type
 * is inserted and checked for name clashes and counts. A table_basicinfo row is then inserted
 * directly, so the type can be attached to and cleared from a real table. Finally, user and role
 * rights are granted, checked and deleted on that table's generated id.
 */
package com.quaralia.dxp.datamodel.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableTypeApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableinfoRightApi;
import com.quaralia.dxp.doman.DxpModelTableType;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class DxpModelTableTypeApiImplTest
{
    @Autowired
    private DxpModelTableTypeApi typeApi;

    @Autowired
    private DxpModelTableinfoRightApi rightApi;

    @Test
    void tableTypesAndRights() {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        DxpModelTableType type = new DxpModelTableType();
        type.setRowguid(UUID.randomUUID().toString());
        type.set("typename", "ty" + tag);
        type.setOrderNum(1);
        typeApi.insert(type);
        // A name clash is reported only when a row other than the given guid holds the name;
        // "other" matches no row, so the new type counts as a clash.
        assertTrue(typeApi.isHaveSameType("other", "ty" + tag));
        // With the type's own guid the only match is the row itself, which isn't a clash, as when
        // a type is saved again under its unchanged name.
        assertFalse(typeApi.isHaveSameType(type.getRowguid(), "ty" + tag));
        assertEquals(1, typeApi.getDxpModelTableTypeListCount("ty" + tag));

        String tableGuid = UUID.randomUUID().toString();
        CommonDao dao = CommonDao.getInstance();
        dao.execute("insert into table_basicinfo (tableguid, tablename, sql_tablename) values (?, ?, ?)", tableGuid,
                "t" + tag, "t" + tag);
        // tableid is generated on insert, so it is read back by the guid just inserted.
        String tableId = dao.queryString("select tableid from table_basicinfo where tableguid = ?", tableGuid);
        // a type holding a table is related until the table is cleared from it
        typeApi.updateOrInsertTableType(tableGuid, type.getRowguid());
        assertTrue(typeApi.isRelate(type.getRowguid()));
        typeApi.clearTableType(type.getRowguid());
        assertFalse(typeApi.isRelate(type.getRowguid()));
        typeApi.delete(type.getRowguid());
        assertEquals(0, typeApi.getDxpModelTableTypeListCount("ty" + tag));

        rightApi.addRight(tableId, "user", "u" + tag);
        rightApi.addRight(tableId, "role", "r" + tag);
        // Once specific rights exist the table is no longer open to everyone.
        assertFalse(rightApi.checkTableIsAllowToAll(tableId));
        assertTrue(rightApi.checkHasRight(tableId, "u" + tag, null, null));
        // The role argument is a semicolon-separated list; "x" holds no right but the second role
        // does, so one matching entry is enough.
        assertTrue(rightApi.checkHasRight(tableId, null, "x;r" + tag, null));
        // An unknown user whose only role is the unrighted "x" is refused.
        assertFalse(rightApi.checkHasRight(tableId, "v" + tag, "x", null));
        assertEquals("u" + tag, rightApi.getRightRole(tableId, "user").get(0));
        rightApi.deleteTableRight(tableId);
        assertFalse(rightApi.checkHasRight(tableId, "u" + tag, null, null));
        dao.execute("delete from table_basicinfo where tableguid = ?", tableGuid);
        dao.close();
    }
}
