/*
 * Exercises the message template API: only one template per type may be started at a time, and
 * sent messages are counted over a day range and type. Templates are created stopped by the
 * helper, so each test decides which one starts. A random type per test keeps rows elsewhere in
 * the database out of these counts.
 */
package com.quaralia.dxp.alarm.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.dxp.action.alarm.api.DxpSendMsgTemplateApi;
import com.quaralia.dxp.doman.DxpSendMsg;
import com.quaralia.dxp.doman.DxpSendMsgTemplate;
import com.quaralia.dxp.service.DxpSendMsgService;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class DxpSendMsgTemplateApiImplTest
{
    @Autowired
    private DxpSendMsgTemplateApi api;

    /**
     * Inserts a stopped template of the given type with placeholder content and returns it, so its
     * rowguid is at hand.
     */
    private DxpSendMsgTemplate template(String type) {
        DxpSendMsgTemplate t = new DxpSendMsgTemplate();
        t.setRowGuid(UUID.randomUUID().toString());
        t.setTemplateName("m" + t.getRowGuid().substring(0, 8));
        t.setTemplateType(type);
        t.setTemplateContent("{flowname}:{content}");
        t.setStatus(false);
        api.insert(t);
        return t;
    }

    @Test
    void oneStartedTemplatePerType() {
        String type = "t" + UUID.randomUUID().toString().substring(0, 6);
        DxpSendMsgTemplate a = template(type);
        DxpSendMsgTemplate b = template(type);
        // Starting two templates of one type together is refused; the next call can still start a,
        // so the refused call left a stopped.
        assertTrue(api.updateStatus(Arrays.asList(a.getRowGuid(), b.getRowGuid()), 1).startsWith("启动失败"));
        assertEquals("启动成功", api.updateStatus(Arrays.asList(a.getRowGuid()), 1));
        assertTrue(api.updateStatus(Arrays.asList(b.getRowGuid()), 1).startsWith("启动失败"));
        assertEquals(a.getRowGuid(), api.getStartTemplate(type).getRowGuid());
        // Given b's rowguid and the type, one started template is counted, namely a.
        assertEquals(1, api.getStartTemplateCount(b.getRowGuid(), type));

        assertEquals("停止成功", api.updateStatus(Arrays.asList(a.getRowGuid()), 0));
        // Once a is stopped, b may start, so the rule concerns templates that are currently
        // started.
        assertEquals("启动成功", api.updateStatus(Arrays.asList(b.getRowGuid()), 1));
        // delSel's answer is not checked; a is looked up afterwards and must be gone.
        api.delSel(Arrays.asList(a.getRowGuid(), b.getRowGuid()));
        assertEquals(null, api.getTemplateByRowGuid(a.getRowGuid()));
    }

    @Test
    void sentMessagesOfTheEndDayAreListed() {
        String type = "t" + UUID.randomUUID().toString().substring(0, 6);
        DxpSendMsg msg = new DxpSendMsg();
        msg.setRowGuid(UUID.randomUUID().toString());
        msg.setMsgtype(type);
        msg.setIsSend(true);
        // The send date is now and both ends of the range are today, so the range must include its
        // end day for the count to be 1.
        msg.setSendDate(new Date());
        new DxpSendMsgService().getDao().insert(msg);
        Date today = new Date();
        assertEquals(1, api.getDxpSendMsgCount(today, today, type));
        api.delSendMsg(Arrays.asList(msg.getRowGuid()));
        assertEquals(0, api.getDxpSendMsgCount(today, today, type));
    }
}
