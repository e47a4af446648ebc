// Stand-in for the vendor framework's OnlineUserHandler: counts the sessions the web-action host has seen lately and logs their sign-in.
package com.quaralia.authenticator.session;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OnlineUserHandler
{
    /** A session counts as online this long after its last request (the servlet default timeout). */
    private static final long TIMEOUT_MILLIS = 30L * 60 * 1000;

    /** session id -> {user guid, time of the last request} */
    private static final Map<String, Object[]> SESSIONS = new ConcurrentHashMap<>();

    /** Called by the web-action host on every request; a session's first request is logged as a sign-in. */
    public static void touch(String sessionId, String userGuid, String loginId) {
        if (SESSIONS.put(sessionId, new Object[] {userGuid, System.currentTimeMillis() }) == null) {
            ICommonDao dao = CommonDao.getInstance();
            try {
                dao.execute("insert into frame_login_log (rowguid, loginid, loginstate, logindate) values (?,?,?,?)",
                        UUID.randomUUID().toString(), loginId, 1, new Date());
            }
            finally {
                dao.close();
            }
        }
    }

    public static int getOnlineUserCount() {
        return getOnlineUserCount(true);
    }

    /** Live sessions; with distinctUser, the distinct users behind them. */
    public static int getOnlineUserCount(boolean distinctUser) {
        long now = System.currentTimeMillis();
        SESSIONS.values().removeIf(v -> now - (Long) v[1] > TIMEOUT_MILLIS);
        if (!distinctUser) {
            return SESSIONS.size();
        }
        Set<Object> users = new HashSet<>();
        for (Object[] v : SESSIONS.values()) {
            users.add(v[0]);
        }
        return users.size();
    }
}
