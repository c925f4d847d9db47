/*
 * Integration tests for the web-app session code. Their beans come from ServiceLocator, so
 * local/spring.xml is loaded on the first lookup, and they need the database, memcached and the
 * remote session store behind those beans. They cover both session filters rewriting one fixed
 * page, synchronizeSession and its cookie, paged listings from the local cache, share-user message
 * counts in memcached, and how SessionHelper finds a sid and writes cookies. The local cache is
 * emptied before each test, and the rows and the memcached key these tests make are deleted after
 * the class.
 */
package com.ralvira.session.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvira.modules.spring.ServiceLocator;
import com.ralvira.page.TablePage;
import com.ralvira.session.Await;
import com.ralvira.session.MemcachedTtl;
import com.ralvira.session.SessionsTable;
import com.ralvira.session.common.Session;
import com.ralvira.session.common.helper.SessionHelper;
import com.ralvira.session.common.model.ShareUser;
import com.ralvira.session.local.filter.LocalSessionFilter;
import com.ralvira.session.local.filter.SessionFilter;
import com.ralvira.session.local.service.LocalSessionManager;
import com.ralvira.session.local.service.ShareUserManager;
import com.ralvira.session.remote.service.RemoteSessionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.http.Cookie;

import net.rubyeye.xmemcached.MemcachedClient;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The web-app side, joined as local/spring.xml joins it. */
public class WebAppTest {

    /**
     * One target of each kind: a plain link, an upper-case link with a query and an anchor, an
     * anchor-only link, a javascript: link, a mailto: link and a form action, so that the tests
     * can check which of them gain the session parameters.
     */
    static final String PAGE = "<html><body><a href=\"a.html\">a</a> <A HREF='b.html?x=1#part'>b</A>"
            + " <a href=\"#top\">t</a> <a href=\"javascript:go()\">j</a> <a href=\"mailto:me@forum.test\">m</a>"
            + " <form action=\"post.do\" method=\"post\"></form></body></html>";
    /**
     * Matches the first link after rewriting, where a.html gains ?rid= followed by 32 word
     * characters and then &amp;mid=3, and group 1 is the sid.
     */
    static final Pattern RID = Pattern.compile("a\\.html\\?rid=(\\w{32})&amp;mid=3\"");

    static LocalSessionManager local;
    static RemoteSessionManager remote;
    static MemcachedClient memcached;

    @BeforeClass
    public static void start() {
        local = (LocalSessionManager) ServiceLocator.getService("localSessionManager");
        remote = (RemoteSessionManager) ServiceLocator.getService("remoteSessionManager");
        memcached = (MemcachedClient) ServiceLocator.getService("memcachedClient");
        // The remote store's table has to exist before any session is synced to it.
        SessionsTable.create(remote.getJdbcTemplate());
    }

    @Before
    public void emptyCache() {
        // Emptying the cache keeps sessions made by earlier tests out of counts such as
        // getSessions().size().
        local.getCache().removeAll();
    }

    @AfterClass
    public static void clean() throws Exception {
        // The name condition removes the sessions that the domain loop synchronizes with no user
        // name.
        remote.getJdbcTemplate().update("delete from sessions where user_id = 150300 or user_name = ''");
        memcached.delete("share-test");
    }

    static String filter(Filter filter, MockHttpServletRequest request) throws Exception {
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("rid", "");
        config.addInitParameter("mid", "");
        filter.init(config);
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The chain sets an HTML type in UTF-8 and writes PAGE through getWriter, so the body goes
        // through doReplace.
        filter.doFilter(request, response, (req, res) -> {
            res.setContentType("text/html;charset=UTF-8");
            res.getWriter().write(PAGE);
        });
        String body = response.getContentAsString();
        // The reported length must be that of the rewritten body, counted in UTF-8 bytes because
        // that is the charset of the page.
        assertEquals(body.getBytes("UTF-8").length, response.getContentLength());
        return body;
    }

    static String sidOf(String body) {
        Matcher m = RID.matcher(body);
        // The body is passed as the failure message so that a mismatch shows the whole rewritten
        // page.
        assertTrue(body, m.find());
        return m.group(1);
    }

    @Test
    public void sessionFilterRewritesLinksAndFormsAndSyncsTheNewSession() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/index.html");
        // mid=3 is all digits, so it is carried into the rewritten targets after the rid.
        request.setParameter("mid", "3");
        String body = filter(new SessionFilter(), request);
        String sid = sidOf(body);
        // The rewrite puts &amp; between parameters, so the expected text uses it too.
        String params = "rid=" + sid + "&amp;mid=3";
        // b.html already has ?x=1, so the parameters follow an &amp;, and the #part anchor stays
        // at the end.
        assertTrue(body, body.contains("HREF='b.html?x=1&amp;" + params + "#part'"));
        assertTrue(body, body.contains("action=\"post.do?" + params + "\""));
        // Anchor, javascript: and mailto: targets come out unchanged.
        assertTrue(body, body.contains("href=\"#top\""));
        assertTrue(body, body.contains("href=\"javascript:go()\""));
        assertTrue(body, body.contains("href=\"mailto:me@forum.test\""));
        // The new session is in the local cache at once and reaches the remote store in the
        // background, hence the Await.
        assertNotNull(local.getCache().get(sid));
        assertEquals(Boolean.TRUE, Await.until(() -> remote.checkExist(sid), true));

        MockHttpServletResponse text = new MockHttpServletResponse();
        // A text/plain body written through the output stream must come out byte for byte.
        new SessionFilter().doFilter(request, text, (req, res) -> {
            res.setContentType("text/plain");
            res.getOutputStream().write(PAGE.getBytes("UTF-8"));
        });
        assertEquals(PAGE, text.getContentAsString());

        MockHttpServletRequest notNumber = new MockHttpServletRequest("GET", "/index.html");
        notNumber.setParameter("mid", "x");
        // A mid that is not all digits is left out of the parameters.
        assertFalse(filter(new SessionFilter(), notNumber).contains("mid="));
    }

    @Test
    public void localSessionFilterKeepsTheSidOfParameterOrCookieAndStaysLocal() throws Exception {
        // A valid sid the request carries is reused rather than replaced, whether it comes as the
        // rid parameter or as the rid cookie.
        String sid = SessionHelper.makeSid();
        MockHttpServletRequest byParameter = new MockHttpServletRequest("GET", "/local.html");
        byParameter.setParameter("mid", "3");
        byParameter.setParameter("rid", sid);
        assertEquals(sid, sidOf(filter(new LocalSessionFilter(), byParameter)));

        MockHttpServletRequest byCookie = new MockHttpServletRequest("GET", "/local.html");
        byCookie.setParameter("mid", "3");
        byCookie.setCookies(new Cookie("rid", sid));
        assertEquals(sid, sidOf(filter(new LocalSessionFilter(), byCookie)));

        // Both requests carried the same sid, so the cache holds a single session.
        assertEquals(1, local.getSessions().size());
        // After 300 ms the session is still absent from the remote store, so LocalSessionFilter is
        // expected not to sync, unlike SessionFilter.
        Thread.sleep(300);
        assertFalse(remote.checkExist(sid));
    }

    @Test
    public void synchronizingANewSessionSetsTheCookieAndQueuesTheSync() throws Exception {
        String sid = SessionHelper.makeSid();
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setServerName("www.forum.test");
        MockHttpServletResponse response = new MockHttpServletResponse();
        local.synchronizeSession(request, response, sid, 150300, "bob", "bbs");

        Cookie cookie = response.getCookie("rid");
        assertEquals(sid, cookie.getValue());
        assertEquals("forum.test", cookie.getDomain());
        // The rid cookie lasts 30 days, which is 30 × 24 × 3600 = 2,592,000 seconds.
        assertEquals(30 * 24 * 3600, cookie.getMaxAge());
        assertEquals("bob", local.getSession(sid).getUsername());
        // The sync is queued, so the remote copy is polled for up to about 10 s.
        assertEquals(Boolean.TRUE, Await.until(() -> remote.checkExist(sid), true));
        assertEquals(Long.valueOf(150300), remote.load(sid).getUserId());

        MockHttpServletResponse again = new MockHttpServletResponse();
        local.synchronizeSession(request, again, sid, 150300, "bob", "bbs");
        // Synchronizing the same sid a second time sets no new cookie.
        assertNull(again.getCookie("rid"));

        // a two-label host or an IP address keeps the whole host as the cookie's domain
        for (String host : new String[] {"forum.test", "127.0.0.1"}) {
            request.setServerName(host);
            MockHttpServletResponse whole = new MockHttpServletResponse();
            local.synchronizeSession(request, whole, SessionHelper.makeSid(), 0, "", "");
            assertEquals(host, whole.getCookie("rid").getDomain());
        }
    }

    static List<String> names(TablePage<Session> page) {
        List<String> names = new ArrayList<String>();
        for (Session session : page.getResult()) {
            names.add(session.getUsername());
        }
        return names;
    }

    /**
     * With a page size of 2, the five named sessions fill pages 0, 1 and 2 with 2, 2 and 1 rows.
     */
    static TablePage<Session> page(int pageNo) {
        TablePage<Session> page = new TablePage<Session>();
        page.setPageNo(pageNo);
        page.setPageSize(2);
        return page;
    }

    @Test
    public void listingsPageFromZeroNewestFirst() {
        for (int i = 0; i < 5; i++) {
            Session session = local.createEmptySession();
            session.setUsername("user" + i);
            session.setModule(i % 2 == 0 ? "bbs" : "news");
            // Access times of 1,000,000 ms × (i + 1) make user4 the latest, so newest-first order
            // runs from user4 down to user0.
            session.setAccessedTime(new Date(1000000L * (i + 1)));
        }
        // A session with no user name counts as a guest, and its name reads as null in the
        // listings.
        local.createEmptySession().setModule("bbs");
        assertEquals(6, local.getSessions().size());

        // Online users are only the named sessions, newest first, two to a page.
        assertEquals("[user4, user3]", names(local.getOnlineUsers(page(0))).toString());
        assertEquals("[user2, user1]", names(local.getOnlineUsers(page(1))).toString());
        assertEquals("[user0]", names(local.getOnlineUsers(page(2))).toString());
        assertEquals("[null]", names(local.getGuestUsers(page(0))).toString());
        assertEquals("[null]", names(local.getGuestUsers(page(0), "bbs")).toString());
        // Only user0, user2 and user4 are in bbs, so page 1 of size 2 gets the third of them,
        // user0.
        assertEquals("[user0]", names(local.getOnlineUsers(page(1), "bbs")).toString());
        // search matches part of the name, so er3 finds only user3.
        assertEquals("[user3]", names(local.search(page(0), "er3")).toString());
        // user3 is in news, so searching er3 within bbs finds nothing.
        assertEquals("[]", names(local.search(page(0), "er3", "bbs")).toString());
        // getUsers mixes guests and named users, and the test expects the guest and user4 on page
        // 0, which leaves user2 and user0 for page 1.
        assertEquals("[user2, user0]", names(local.getUsers(page(1), "bbs")).toString());
    }

    @Test
    public void shareUserCountsNeverGoBelowZero() throws Exception {
        ShareUserManager users = (ShareUserManager) ServiceLocator.getService("shareUserManager");
        ShareUser user = new ShareUser();
        user.setUserid(150300L);
        user.setUsername("bob");
        user.setMsgCount(2);
        users.addUser("share-test", user);
        // The entry is stored with at most 30 minutes left, which is 1800 seconds.
        assertTrue(MemcachedTtl.of("share-test") <= 30 * 60);
        users.addMsgCount("share-test", 3);
        assertEquals(Integer.valueOf(5), users.getMsgCount("share-test"));
        // Taking 9 from 5 stops at 0 instead of going to -4.
        users.subMsgCount("share-test", 9);
        assertEquals(Integer.valueOf(0), users.getMsgCount("share-test"));
        // Adding a negative amount cannot push the count below 0 either.
        users.addMsgCount("share-test", -1);
        assertEquals(Integer.valueOf(0), users.getMsgCount("share-test"));
        users.addMsgCount("share-test", 4);
        // Clearing the full amount of 4 brings the count back to 0.
        users.clearMsgCount("share-test", 4);
        assertEquals(Integer.valueOf(0), users.getMsgCount("share-test"));
        user.setUsername("bobby");
        users.resetUser("share-test", user);
        assertEquals("bobby", users.getUser("share-test").getUsername());
        // An unknown key yields null, not an empty user.
        assertNull(users.getUser("no-such-user"));
    }

    @Test
    public void sessionHelperFindsTheSidAndWritesCookies() {
        String sid = SessionHelper.makeSid();
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter("rid", sid);
        // With only a rid parameter present, that parameter is the sid.
        assertEquals(sid, SessionHelper.getSid(request));
        request.setCookies(new Cookie("rid", SessionHelper.makeSid()));
        // A rid cookie takes precedence over the parameter.
        assertNotEquals(sid, SessionHelper.getSid(request));
        request.setAttribute("rid", sid);
        // A rid request attribute takes precedence over both the cookie and the parameter.
        assertEquals(sid, SessionHelper.getSid(request));
        // With no sid anywhere, getSid makes a new valid one.
        assertTrue(SessionHelper.isValidateSid(SessionHelper.getSid(new MockHttpServletRequest())));

        MockHttpServletRequest first = new MockHttpServletRequest();
        MockHttpServletResponse response = new MockHttpServletResponse();
        SessionHelper helper = new SessionHelper(first, response);
        // The request has no CookieSupported cookie, so checkCookie is false and writeSid returns
        // rid=<sid> text for use in URLs.
        assertFalse(helper.checkCookie());
        helper.writeCheckCookie(null, null, 0);
        assertEquals("1", response.getCookie("CookieSupported").getValue());
        assertTrue(helper.writeSid(null, null, 0).matches("rid=\\w{32}"));
        first.setParameter("rid", sid);
        // Once the request carries a rid parameter, writeSid returns that sid.
        assertEquals("rid=" + sid, helper.writeSid(null, null, 0));

        MockHttpServletRequest supported = new MockHttpServletRequest();
        supported.setCookies(new Cookie("CookieSupported", "1"));
        MockHttpServletResponse withCookie = new MockHttpServletResponse();
        helper = new SessionHelper(supported, withCookie);
        assertTrue(helper.checkCookie());
        // When cookies are supported, writeSid returns an empty string and sets the sid as a rid
        // cookie instead.
        assertEquals("", helper.writeSid(null, null, 0));
        assertTrue(SessionHelper.isValidateSid(withCookie.getCookie("rid").getValue()));
        helper.removeCookie("rid");
        // removeCookie adds a second rid cookie with a max age of 0, which tells the browser to
        // delete it, and it sits at index 1 because the sid cookie was added first.
        assertEquals(0, withCookie.getCookies()[1].getMaxAge());
    }
}
