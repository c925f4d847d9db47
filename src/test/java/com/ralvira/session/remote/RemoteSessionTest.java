/*
 * Starts the session server in the same JVM and tests the remote session manager and the scheduled
 * cleanup and online sync against its database and the forum database. start fetches the manager,
 * the schedule and a forum JdbcTemplate once into static fields, and every test and clean() uses
 * them. Before each test, clean() empties the sessions table and deletes the forum rows for user
 * ids 150100 to 150199, so every forum row a test inserts must use an id in that range. session()
 * builds an unsaved session whose times are set in minutes before now, and saved() also stores it.
 */
package com.ralvira.session.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvira.modules.spring.ServiceLocator;
import com.ralvira.page.TablePage;
import com.ralvira.session.Await;
import com.ralvira.session.SessionServer;
import com.ralvira.session.common.Session;
import com.ralvira.session.common.asnync.save.AsyncSessionSavePoolManager;
import com.ralvira.session.common.asnync.update.AsyncSessionUpdatePoolManager;
import com.ralvira.session.common.helper.SessionHelper;
import com.ralvira.session.remote.schedule.SessionSchedule;
import com.ralvira.session.remote.service.RemoteSessionManager;

import java.util.Date;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/** The sessions store and the scheduled clean-up, through the beans of the session server. */
public class RemoteSessionTest {

    /**
     * Set only in start and shared by all tests; clean() also runs after the class and reads them,
     * so start must have succeeded first.
     */
    static RemoteSessionManager manager;
    static SessionSchedule schedule;
    static JdbcTemplate forum;

    @BeforeClass
    public static void start() {
        // the timers stay out of the way; the tests run the schedule themselves
        System.setProperty("schedule.cleanup.interval", "3600000");
        System.setProperty("schedule.synOnline.interval", "3600000");
        // The two properties are set before main so that they are in place when the server starts;
        // the lookups below work only after main has registered the beans.
        SessionServer.main();
        manager = (RemoteSessionManager) ServiceLocator.getService("remoteSessionManager");
        schedule = (SessionSchedule) ServiceLocator.getService("sessionSchedule");
        // The forum database is reached through its DataSource so tests can seed UserInfo rows and
        // read back what the cleanup wrote.
        forum = new JdbcTemplate((DataSource) ServiceLocator.getService("forumDataSource"));
    }

    @Before
    public void cleanBefore() {
        // Runs the same wipe that runs after the class, so each test starts with no sessions,
        // whatever the test before it left.
        clean();
    }

    @AfterClass
    public static void clean() {
        // Deletes every session row, not only those the tests made.
        manager.getJdbcTemplate().update("delete from sessions");
        forum.update("delete from UserInfo where id between 150100 and 150199");
        forum.update("delete from ForumUserPromoteInfo where UserID between 150100 and 150199");
    }

    /**
     * Times count back from now; for example, idleMinutes 40 gives an access time 2,400,000 ms
     * ago. The 60000L literal keeps the product a long.
     */
    static RemoteSession session(long userId, String name, String module, int createdMinutesAgo, int idleMinutes) {
        RemoteSession session = (RemoteSession) manager.createEmptySession();
        session.setUserId(userId);
        session.setUsername(name);
        session.setModule(module);
        session.setCreationTime(new Date(System.currentTimeMillis() - createdMinutesAgo * 60000L));
        session.setAccessedTime(new Date(System.currentTimeMillis() - idleMinutes * 60000L));
        return session;
    }

    static RemoteSession saved(long userId, String module, int idleMinutes) {
        // A user id of 0 makes a guest with no name; any other id gets the name "u" plus the id.
        // The session is created one minute before its last access, so it counts as one minute
        // online.
        RemoteSession session = session(userId, userId == 0 ? null : "u" + userId, module, idleMinutes + 1, idleMinutes);
        manager.save(session);
        return session;
    }

    static Map<String, Object> user(long id) {
        return forum.queryForMap("select * from UserInfo where id = ?", id);
    }

    @Test
    public void savedSessionsComeBackUpdatedAndMoved() {
        RemoteSession session = session(150100, "alice", "bbs", 5, 0);
        session.setAttribute("color", "green");
        manager.save(session);

        Session loaded = manager.getSession(session.getId());
        assertEquals(Long.valueOf(150100), loaded.getUserId());
        assertEquals("alice", loaded.getUsername());
        assertEquals("bbs", loaded.getModule());
        assertEquals("green", loaded.getAttribute("color"));
        // An unknown id gives null rather than an exception.
        assertNull(manager.load("no-such-session"));

        loaded.setUsername("alice2");
        loaded.setAttribute("color", "red");
        manager.update(loaded);
        assertEquals("red", manager.load(session.getId()).getAttribute("color"));

        String newSid = SessionHelper.makeSid();
        // Moves the row to the new id: the old id is gone, and the username set by update above
        // comes along.
        manager.updateSid(session.getId(), newSid);
        assertFalse(manager.checkExist(session.getId()));
        assertEquals("alice2", manager.load(newSid).getUsername());
        // This form of the access-time update also replaces the module.
        manager.updateSessionAccessTime(newSid, "news");
        assertEquals("news", manager.load(newSid).getModule());
        manager.delete(newSid);
        assertFalse(manager.checkExist(newSid));
    }

    @Test
    public void remoteSessionWritesItsRowAndMovesToItsRid() {
        RemoteSession session = saved(150100, "bbs", 0);
        // With true as the third argument the attribute reaches the stored row at once, as the
        // load on the next line shows.
        session.setAttribute("k", "v", true);
        assertEquals("v", manager.load(session.getId()).getAttribute("k"));
        session.setUsername("renamed");
        // doSyn writes the changed fields back under the current id; doSynAndSid below also moves
        // the row to the rid.
        session.doSyn();
        assertEquals("renamed", manager.load(session.getId()).getUsername());

        String rid = SessionHelper.makeSid();
        session.setRid(rid);
        session.doSynAndSid();
        assertFalse(manager.checkExist(session.getId()));
        assertEquals("v", manager.load(rid).getAttribute("k"));
    }

    @Test
    public void failedWritesReachTheCaller() {
        RemoteSession session = saved(150100, "bbs", 0);
        // A second save under the same id must fail, and the DataAccessException reaches the
        // caller.
        assertThrows(DataAccessException.class, () -> manager.save(session));
        RemoteSession other = saved(150101, "bbs", 0);
        other.setRid(session.getId());
        // Moving other onto the id of an existing row must fail.
        assertThrows(DataAccessException.class, () -> manager.updateAndSid(other));
        other.setUsername(new String(new char[300]).replace('\0', 'x'));
        // A 300-character username is expected to be rejected by the database on update.
        assertThrows(DataAccessException.class, () -> manager.update(other));
    }

    @Test
    public void poolsSaveAndMoveSessionsShortlyAfter() throws Exception {
        final RemoteSession session = session(150100, "alice", "bbs", 1, 0);
        // The pool saves in the background, so the check is repeated through Await.until instead
        // of being read once.
        AsyncSessionSavePoolManager.newInstance().addSession(session);
        assertEquals(Boolean.TRUE, Await.until(() -> manager.checkExist(session.getId()), true));

        final String rid = SessionHelper.makeSid();
        session.setRid(rid);
        AsyncSessionUpdatePoolManager.newInstance().addSession(session);
        assertEquals(Boolean.TRUE, Await.until(() -> manager.checkExist(rid), true));
        assertFalse(manager.checkExist(session.getId()));
    }

    @Test
    public void listingsCountAndPageFromOne() {
        // Four named users: 150100 to 150102 in bbs, idle 0 to 2 minutes, and 150103 in news, idle
        // 3. The two guests in bbs are idle 4 and 5 minutes.
        for (int i = 0; i < 3; i++) {
            saved(150100 + i, "bbs", i);
        }
        saved(150103, "news", 3);
        saved(0, "bbs", 4);
        saved(0, "bbs", 5);

        assertTrue(manager.checkUserOnline(150101L));
        assertFalse(manager.checkUserOnline(150199L));
        TablePage page = new TablePage();
        page.setPageNo(1);
        page.setPageSize(3);
        assertEquals(3, manager.getOnlineUsers(page).getResult().size());
        // The total is read from the page that was passed in, so getOnlineUsers fills that object.
        // Four named users in pages of 3 give 3 rows on page 1.
        assertEquals(4, page.getTotalCount());
        page.setPageNo(2);
        // Page 2 holds the single remaining named user, so the listing's order puts 150103 fourth.
        assertEquals(Long.valueOf(150103), ((Session) manager.getOnlineUsers(page).getResult().get(0)).getUserId());
        page.setPageNo(1);
        // The module filter keeps the 3 bbs users and drops the news one.
        assertEquals(3, manager.getOnlineUsers(page, "bbs").getTotalCount());
        assertEquals(2, manager.getGuestUsers(page).getResult().size());
        assertEquals(2, page.getTotalCount());
        page.setPageNo(2);
        // All six sessions, guests included, in pages of 3: page 2 holds the last 3.
        assertEquals(3, manager.getAllUsers(page).getResult().size());
        assertEquals(6, page.getTotalCount());

        // Ids go in as strings and come back as integer keys, with "1" for a user with a session
        // and "0" for anyone else.
        Map<Integer, String> status = manager.getOnlineStatus(new String[] {"150101", "150199"});
        assertEquals("1", status.get(150101));
        assertEquals("0", status.get(150199));
    }

    @Test
    public void expiryRemovesIdleSessionsOrIdleGuests() {
        RemoteSession idleUser = saved(150100, "bbs", 40);
        RemoteSession idleGuest = saved(0, "bbs", 40);
        RemoteSession activeGuest = saved(0, "bbs", 1);
        // The guest idle 40 minutes is removed, and the user idle just as long is kept.
        manager.expireGuests();
        assertFalse(manager.checkExist(idleGuest.getId()));
        assertTrue(manager.checkExist(idleUser.getId()));
        // Refreshing the access time is what saves idleUser from expire; the guest idle 1 minute
        // survives both calls.
        manager.updateSessionAccessTime(idleUser.getId());
        manager.expire();
        assertTrue(manager.checkExist(idleUser.getId()));
        assertTrue(manager.checkExist(activeGuest.getId()));
    }

    @Test
    public void cleanupRewardsAnOnlineLevelAndARank() {
        // 1150 minutes before, a session of 60: level 1 (1200) is crossed, its award of 1 lifts
        // the credits from 99 over the rank at 100, whose silver is 2
        forum.update("insert into UserInfo(id, online, online_time, credits, silver) values(150100, 1, 1150, 99, 0)");
        // Created 100 minutes ago and idle 40, so the session was online for 100 - 40 = 60
        // minutes, and 1150 + 60 gives the 1210 checked below.
        RemoteSession session = session(150100, "alice", "bbs", 100, 40);
        manager.save(session);
        RemoteSession guest = saved(0, "bbs", 40);

        schedule.cleanup();

        Map<String, Object> user = user(150100);
        assertEquals(0, user.get("online"));
        assertEquals(1210, user.get("online_time"));
        assertEquals(100, user.get("credits"));
        assertEquals(3, user.get("silver"));
        // login_time is compared with the creation time cut to whole seconds; for example, 1,234
        // ms becomes 1,000.
        assertEquals(new Date(session.getCreationTime().getTime() / 1000 * 1000), user.get("login_time"));
        Map<String, Object> promotion = forum.queryForMap("select * from ForumUserPromoteInfo where UserID = 150100");
        // The promotion row records the rank left, the rank reached and the credits awarded.
        assertEquals("微生物", promotion.get("PromoteFrom"));
        assertEquals("卵", promotion.get("PromoteTo"));
        assertEquals(1, promotion.get("Credits"));
        // Cleanup also deletes the idle sessions, the user's as well as the guest's.
        assertFalse(manager.checkExist(session.getId()));
        assertFalse(manager.checkExist(guest.getId()));
    }

    @Test
    public void cleanupWithoutACrossingOnlyAddsTheTime() {
        forum.update("insert into UserInfo(id, online, online_time, credits, silver) values(150100, 1, 100, 5, 0)");
        manager.save(session(150100, "alice", "bbs", 100, 40));
        schedule.cleanup();
        Map<String, Object> user = user(150100);
        // 100 + (100 - 40) = 160 minutes. No level is crossed, so credits and silver stay as they
        // were.
        assertEquals(160, user.get("online_time"));
        assertEquals(5, user.get("credits"));
        assertEquals(0, user.get("silver"));
    }

    @Test
    public void cleanupHandlesMoreThanTenUsersInBatches() {
        // 25 users, 150110 to 150134, each idle 40 minutes with one minute online, which is more
        // than ten users for one cleanup.
        for (long id = 150110; id < 150135; id++) {
            forum.update("insert into UserInfo(id, online, online_time) values(?, 1, 0)", id);
            saved(id, "bbs", 40);
        }
        schedule.cleanup();
        // After the cleanup every one of them must be offline, with online_time raised from 0 to
        // 1.
        assertEquals(0, forum.queryForInt("select count(*) from UserInfo where id between 150110 and 150134 and (online = 1 or online_time = 0)"));
        assertEquals(0, manager.getOnlineAllCount());
    }

    @Test
    public void synOnlineMarksOnlyUsersWithASession() {
        forum.update("insert into UserInfo(id, online) values(150100, 1), (150101, 0)");
        saved(150101, "bbs", 0);
        // 150100 is marked online but has no session, so it goes to 0; 150101 has one, so it stays
        // at 1.
        schedule.synOnline();
        assertEquals(0, user(150100).get("online"));
        assertEquals(1, user(150101).get("online"));
    }
}
