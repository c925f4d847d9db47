/*
 * Integration test that needs the forum database named in the settings. It seeds two users marked
 * online and one unread message, starts SessionServer, and checks startup, one RPC call and two
 * scheduled jobs. Ids 150200 to 150299 are used for it and deleted after the class.
 */
package com.ralvira.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralvira.commons.utils.PropertiesUtils;
import com.ralvira.modules.spring.ServiceLocator;
import com.ralvira.session.remote.RemoteSession;
import com.ralvira.session.remote.service.RemoteSessionManager;
import com.solnevio.rpc.client.RpcClient;

import java.util.Date;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class SessionServerTest {

    static JdbcTemplate forum;

    @AfterClass
    public static void clean() {
        forum.update("delete from UserInfo where id between 150200 and 150299");
        forum.update("delete from ForumMessage0 where receiveuserid = 150200");
    }

    @Test
    public void startsOfflineServesRpcAndRunsTheSchedule() throws Exception {
        Properties settings = new PropertiesUtils().properties;
        forum = new JdbcTemplate(new DriverManagerDataSource(settings.getProperty("forum.url"),
                settings.getProperty("forum.username"), settings.getProperty("forum.password")));
        forum.update("insert into UserInfo(id, online) values(150200, 1), (150201, 1)");
        forum.update("insert into ForumMessage0(receiveuserid, isread) values(150200, 0)");
        // Short schedule intervals, set before main, so that both jobs run within the roughly 10
        // seconds that Await waits.
        System.setProperty("schedule.cleanup.interval", "300");
        System.setProperty("schedule.synOnline.interval", "2000");

        SessionServer.main();

        // Startup marks both seeded users offline, so no row keeps online = 1.
        assertEquals(0, forum.queryForInt("select count(*) from UserInfo where id between 150200 and 150201 and online = 1"));
        RemoteSessionManager sessions = (RemoteSessionManager) ServiceLocator.getService("remoteSessionManager");
        RemoteSession online = (RemoteSession) sessions.createEmptySession();
        online.setUserId(150201L);
        sessions.save(online);
        RemoteSession expired = (RemoteSession) sessions.createEmptySession();
        // Last accessed an hour ago, so the cleanup job is expected to delete it, which checkExist
        // confirms below.
        expired.setAccessedTime(new Date(System.currentTimeMillis() - 3600000));
        sessions.save(expired);

        // Await polls up to 100 times at 100 ms, about 10 s in all, for the unread count of user
        // 150200, which is the one row seeded above.
        assertEquals(Integer.valueOf(1), Await.until(() -> RpcClient.getRpcUserMsgCountByUserId("150200"), 1));
        assertEquals(Integer.valueOf(1), Await.until(
                () -> forum.queryForInt("select online from UserInfo where id = 150201"), 1));
        assertFalse(sessions.checkExist(expired.getId()));
        // The online session is removed by hand, because the cleanup job has already removed the
        // expired one.
        sessions.delete(online.getId());
    }
}
