/*
 * Starts the RPC server in the same JVM and drives its jobs through RpcClient: logins, unread
 * counts and group messages in redis. start clears leftovers and then seeds forum rows for user
 * 150001: a login whose randomstr is RID, four messages of which three are unread, membership in
 * family 77 alongside a blocker and a stopper, and pond 88. clean deletes those rows, the
 * memcached keys, and both redis sets of each message type for users 150001 to 150006. redisKeys
 * is shared: clean appends the fixed keys, and readingMovesMessagesToTheReadSetTenAPage appends
 * the ids of the messages it writes, so the run after the class deletes them too.
 */
package com.solnevio.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvira.modules.spring.ServiceLocator;
import com.ralvira.session.Await;
import com.ralvira.session.MemcachedTtl;
import com.ralvira.session.SessionsTable;
import com.ralvira.session.remote.RemoteSession;
import com.ralvira.session.remote.service.RemoteSessionManager;
import com.solnevio.redis.RedisClient;
import com.solnevio.redis.msg.Message;
import com.solnevio.redis.msg.MessageServer;
import com.solnevio.rpc.client.RpcClient;
import com.solnevio.rpc.common.RpcUser;
import com.solnevio.rpc.server.RpcServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import net.rubyeye.xmemcached.MemcachedClient;

import org.jredis.JRedis;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** The RPC jobs through RpcClient, against the server as RpcServer starts it. */
public class RpcServerTest {

    /**
     * Stored as the user's randomstr, used as the rid in the RPC calls, and deleted as a memcached
     * key in clean.
     */
    static final String RID = "rid0123456789abcdef";
    static JdbcTemplate forum;
    static MemcachedClient memcached;
    static List<String> redisKeys = new ArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        RpcServer.init();
        RpcServer.start();
        forum = new JdbcTemplate((DataSource) ServiceLocator.getService("forumDataSource"));
        memcached = (MemcachedClient) ServiceLocator.getService("memcachedClient");
        // Runs before the inserts so that rows left by an earlier run that stopped early do not
        // collide with them.
        clean();
        // ztmobileid 4 is the value the logins test expects to read back.
        forum.update("insert into UserAdminInfo(id, username, password, mobile, randomstr, ztmobileid) values(150001, 'tester', 'secret', '13800000001', ?, 4)", RID);
        for (int i = 0; i < 4; i++) {
            // Only the fourth message (i == 3) is marked read, which leaves the three unread that
            // the count test waits for.
            forum.update("insert into ForumMessage0(receiveuserid, isread) values(150001, ?)", i == 3 ? 1 : 0);
        }
        // family 77: the sender 150001, 150002 and 150005 receive, 150003 blocked the sender,
        // 150004 stopped family messages
        for (int user = 150001; user <= 150005; user++) {
            forum.update("insert into FamilyMember(FamilyID, userid) values(77, ?)", user);
        }
        // The block is stored as a friend row of 150003 pointing at the sender, with group -1.
        forum.update("insert into ForumFriends(userid, frienduserid, groupid) values(150003, 150001, -1)");
        // Family messages are stopped ('1') and same-love messages are not ('0').
        forum.update("insert into ForumMessageStop(userid, isstopfamilymsg, isstopsamelovemsg) values(150004, '1', '0')");
        // Pond 88 holds the sender 150001 and one receiver, 150002.
        forum.update("insert into SameLoveUser(PondID, userid) values(88, 150001), (88, 150002)");
    }

    @AfterClass
    public static void clean() throws Exception {
        forum.update("delete from UserAdminInfo where id = 150001");
        forum.update("delete from ForumMessage0 where receiveuserid = 150001");
        forum.update("delete from FamilyMember where FamilyID = 77");
        forum.update("delete from ForumFriends where userid = 150003");
        forum.update("delete from ForumMessageStop where userid = 150004");
        forum.update("delete from SameLoveUser where PondID = 88");
        // The login cache keys are "rid:" followed by username and password, or by mobile and
        // password; USER_150001 holds the user's count.
        for (String key : new String[] {RID, "rid:testersecret", "rid:13800000001secret", "USER_150001"}) {
            memcached.delete(key);
        }
        JRedis redis = RedisClient.getRedis();
        for (int user = 150001; user <= 150006; user++) {
            for (String type : new String[] {"system", "family", "samelovepond"}) {
                // Each user and message type has an unread set ("::message") and a read set
                // ("::message::readed").
                redisKeys.add("user::" + user + "::" + type + "::message");
                redisKeys.add("user::" + user + "::" + type + "::message::readed");
            }
        }
        for (String key : redisKeys) {
            redis.del(key);
        }
        // The connection borrowed from the pool is handed back once the deletes are done.
        RedisClient.pool.returnObject(redis);
    }

    @Test
    public void logins() throws Exception {
        RpcUser user = RpcClient.dologin("tester", "secret");
        // A login must leave the rid entry in memcached with a TTL of at most 1800.
        assertTrue(MemcachedTtl.of(RID) <= 1800);
        assertEquals(Long.valueOf(150001), user.getUserid());
        assertEquals(RID, user.getRid());
        assertEquals(Integer.valueOf(4), user.getZtmobileid());
        // A wrong password gives null, not an exception; the same holds for the mobile login
        // below.
        assertNull(RpcClient.dologin("tester", "wrong"));
        // Logging in with only the rid finds the same user.
        assertEquals("tester", RpcClient.dologin(RID).getUsername());
        assertEquals(Long.valueOf(150001), RpcClient.getUser(RID).getUserid());
        assertEquals("tester", RpcClient.dologinWithMobile("13800000001", "secret").getUsername());
        assertNull(RpcClient.dologinWithMobile("13800000001", "wrong"));
    }

    @Test
    public void unreadCountsLoadInTheBackgroundAndAddUp() throws Exception {
        // The count loads in the background, so it is polled until it reaches 3, the unread
        // messages seeded in start.
        assertEquals(Integer.valueOf(3), Await.until(() -> RpcClient.getRpcUserMsgCountByUserId("150001"), 3));
        assertTrue(MemcachedTtl.of("USER_150001") <= 1800);
        assertEquals(3, RpcClient.getRpcUserMsgCount(RID));
        // The delta is added and the result floors at zero: 3 + 2 = 5, then 5 - 9 gives 0, then 0
        // + 4 = 4.
        assertEquals(5, RpcClient.updateUserMsgCountByUserId("150001", 2));
        assertEquals(0, RpcClient.updateUserMsgCountByUserId("150001", -9));
        assertEquals(4, RpcClient.updateUserMsgCountByUserId("150001", 4));
        // A delta of 0 gives 0 rather than leaving 4, and key 3 of getAllMsgCount then reports
        // that 0.
        assertEquals(0, RpcClient.updateUserMsgCountByUserId("150001", 0));
        assertEquals(0, RpcClient.getAllMsgCount("150001").get(3).intValue());
    }

    @Test
    public void countAndMobileOfTheUserOfARid() {
        // Logs in by rid before the rid-keyed updates below.
        RpcClient.dologin(RID);
        // The results run 5, then 5 - 3 = 2, then 2 - 3, which floors at 0 instead of giving -1.
        assertEquals(5, RpcClient.updateUserMsgCount(RID, 5));
        assertEquals(2, RpcClient.updateUserMsgCount(RID, -3));
        assertEquals(0, RpcClient.updateUserMsgCount(RID, -3));
        // The new mobile id is returned, and getUser reports it afterwards.
        assertEquals(9, RpcClient.updateUserMobile(RID, 9, "ua"));
        assertEquals(Integer.valueOf(9), RpcClient.getUser(RID).getZtmobileid());
    }

    @Test
    public void familyMessagesSkipTheSenderBlockersAndStoppers() throws Exception {
        // With an empty title nothing is delivered; otherwise the counts below would be 2 rather
        // than 1.
        RpcClient.sendGroupMessage("150001", "tester", "77", 1, "", "nothing", "");
        RpcClient.sendGroupMessage("150001", "tester", "77", 1, "hello", "family", "e");
        // Type 1 is the family set. Delivery happens in the background, so each receiver's count
        // is awaited.
        assertEquals(Long.valueOf(1), Await.until(() -> RpcClient.getGroupMessageCount("150002", 1, false), 1L));
        assertEquals(Long.valueOf(1), Await.until(() -> RpcClient.getGroupMessageCount("150005", 1, false), 1L));
        // The sender, the blocker 150003 and the stopper 150004 get nothing.
        for (String other : new String[] {"150001", "150003", "150004"}) {
            assertEquals(0, RpcClient.getGroupMessageCount(other, 1, false));
        }
        Message message = RpcClient.getGroupMessages("150005", 1, false, 1).get(0);
        assertEquals("family", message.getContent());
        assertEquals("tester", message.getUsername());
        // Fetching the unread page moved its message into the read set, so the read count is 1.
        assertEquals(1, RpcClient.getGroupMessageCount("150005", 1, true));
    }

    @Test
    public void pondAndSystemMessages() throws Exception {
        RemoteSessionManager sessions = (RemoteSessionManager) ServiceLocator.getService("remoteSessionManager");
        // 150006 belongs to no family or pond. Giving it a session is what makes it a receiver of
        // the type 0 message sent below.
        SessionsTable.create(sessions.getJdbcTemplate());
        RemoteSession online = (RemoteSession) sessions.createEmptySession();
        online.setUserId(150006L);
        sessions.save(online);
        try {
            RpcClient.sendGroupMessage("150001", "tester", "88", 2, "pond", "p", "");
            // Sent as user 1 with no group and type 0; the type 0 count is read for 150006 below.
            RpcClient.sendGroupMessage("1", "admin", "", 0, "notice", "n", "");
            assertEquals(Long.valueOf(1), Await.until(() -> RpcClient.getGroupMessageCount("150002", 2, false), 1L));
            assertEquals(Long.valueOf(1), Await.until(() -> RpcClient.getGroupMessageCount("150006", 0, false), 1L));
        } finally {
            // The session is deleted even when an assertion fails, so it does not reach other
            // tests.
            sessions.delete(online.getId());
        }
    }

    @Test
    public void readingMovesMessagesToTheReadSetTenAPage() throws Exception {
        JRedis redis = RedisClient.getRedis();
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < 12; i++) {
            String id = MessageServer.writeMessage("150001", "tester", "77", "t" + i, "c", "");
            redisKeys.add(id);
            ids.add(id);
            // Twelve messages are written directly and put into 150003's unread family set with
            // score 0. Their ids also go to redisKeys so that clean deletes them.
            redis.zadd("user::150003::family::message", 0, id);
        }
        RedisClient.pool.returnObject(redis);
        // A page holds ten, and fetching it moves those ten to the read set, leaving 12 - 10 = 2
        // unread.
        assertEquals(10, RpcClient.getGroupMessages("150003", 1, false, 1).size());
        assertEquals(2, RpcClient.getGroupMessageCount("150003", 1, false));
        assertEquals(10, RpcClient.getGroupMessages("150003", 1, true, 1).size());
        // The ten read messages all fit on page 1 of the read set, so page 2 is empty.
        assertEquals(0, RpcClient.getGroupMessages("150003", 1, true, 2).size());

        Map<Integer, Long> all = RpcClient.getAllMsgCount("150003");
        // Counts are keyed by type: 2 unread family messages and 0 pond messages.
        assertEquals(Long.valueOf(2), all.get(1));
        assertEquals(Long.valueOf(0), all.get(2));

        String unread = null;
        for (String id : ids) {
            // A message that is not in the read set gives null, so the loop ends up holding one of
            // the two unread ids.
            if (RpcClient.getGroupMessage("150003", 1, id, true) == null) {
                unread = id;
            }
        }
        // Fetching that unread message moves it to the read set: 1 unread, 11 read.
        assertEquals("c", RpcClient.getGroupMessage("150003", 1, unread, false).getContent());
        assertEquals(1, RpcClient.getGroupMessageCount("150003", 1, false));
        assertEquals(11, RpcClient.getGroupMessageCount("150003", 1, true));
        // A user whose sets do not hold the id gets null.
        assertNull(RpcClient.getGroupMessage("150004", 1, unread, false));

        // Deleting one read message leaves 10, and deleting all of them leaves 0.
        assertTrue(RpcClient.deleteGroupMessage("150003", 1, unread, true));
        assertEquals(10, RpcClient.getGroupMessageCount("150003", 1, true));
        assertTrue(RpcClient.deleteAllGroupMessage("150003", 1, true));
        assertEquals(0, RpcClient.getGroupMessageCount("150003", 1, true));
        // page 1 was read: page 2 holds the unread message that is left
        assertEquals(1, RpcClient.getGroupMessages("150003", 1, false, 2).size());
    }
}
