/*
 * Keeps sessions in an Ehcache cache keyed by session id and answers paged listings by querying
 * them in memory. The synchronize methods look up the cached LocalSession. On a miss they create
 * one carrying the given user id, name and module, and store it. The request variant also writes
 * an "rid" cookie, and the variants other than synchronizeLocalSession queue a SessionMessage on
 * the async pool. On a hit they queue a message only when the session's last sync time is at least
 * synTime minutes old. The listing methods copy every cached value into a list, run a JoSQL query
 * over it ordered by accessedTime descending, and put the rows into the given TablePage.
 */
package com.ralvira.session.local.service;

import com.ralvira.commons.utils.RequestUtils;
import com.ralvira.commons.utils.StringUtils;
import com.ralvira.modules.spring.ServiceLocator;
import com.ralvira.page.TablePage;
import com.ralvira.session.common.Session;
import com.ralvira.session.common.SessionFactory;
import com.ralvira.session.common.asnync.AsyncMessagePoolManager;
import com.ralvira.session.common.asnync.SessionMessage;
import com.ralvira.session.common.service.SessionManager;
import com.ralvira.session.local.LocalSession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.josql.Query;
import org.josql.QueryResults;

public class LocalSessionManager implements SessionManager {

    /**
     * Minutes between sync messages for one session, compared in milliseconds as the int product
     * synTime * 60 * 1000. With the default of 1, a session whose last sync time is at least 60000
     * ms old queues a message on its next synchronize call.
     */
    private int synTime = 1;

    /**
     * Shared store for every method here: the key is the session id and the value is the session
     * itself. The synchronize, get and create methods read and write it, and every listing reads
     * from it.
     */
    protected Cache cache;

    public int getSynTime() {
        return synTime;
    }

    public void setSynTime(int synTime) {
        this.synTime = synTime;
    }

    public Cache getCache() {
        return cache;
    }

    public void setCache(Cache cache) {
        this.cache = cache;
    }

    /**
     * Delegates with userId 0 and an empty username and module, so a session created through this
     * path carries those values.
     */
    public void synchronizeLocalSession(String sessionId) {
        synchronizeLocalSession(sessionId,0,"","");
    }

    public void synchronizeSession(String sessionId) {
        synchronizeSession(sessionId,0,"","");
    }

    /**
     * Same zero and empty defaults as above, but the cookie-setting variant is used when a new
     * session is created.
     */
    public void synchronizeSession(HttpServletRequest request,HttpServletResponse response,String sessionId) {
        synchronizeSession(request,response,sessionId,0,"","");
    }


    public void synchronizeSession(HttpServletRequest request,HttpServletResponse response,String sessionId,long userId,String username,String module) {
        try {
            // The pool manager is fetched up front because both branches may hand it a
            // SessionMessage.
            AsyncMessagePoolManager manager = AsyncMessagePoolManager.newInstance();
            Element element = this.cache.get(sessionId);
            LocalSession session = null;
            if (element != null) {
                Object v = element.getObjectValue();
                if (v != null) {
                    session = (LocalSession) v;
                    long lastSynTime = session.getLastSynTime();
                    long sinceLastSyn = System.currentTimeMillis() - lastSynTime;
                    // Example: with synTime 1 the threshold is 60000 ms, so a session synced 59
                    // seconds ago queues nothing and one synced 61 seconds ago queues a message.
                    // The message carries the arguments of this call, not the values stored in the
                    // session.
                    if (sinceLastSyn >= this.synTime * 60 * 1000) {
                        //同步
                        SessionMessage message = new SessionMessage(sessionId, userId,username,module);
                        manager.addMessage(message);
                    }
                }
            } else {
                // A miss is stored through the cache of the bean registered as
                // "localSessionManager", not through this.cache. Later lookups on this object find
                // the new session only when that bean is this object or shares its cache.
                LocalSessionManager localSessionManager = (LocalSessionManager) ServiceLocator.getService("localSessionManager");
                session = SessionFactory.createLocalSession(sessionId);
                session.setUserId(userId);
                session.setUsername(username);
                session.setModule(module);
                // The sync clock starts at creation, so the age check in the hit branch counts
                // from this moment.
                session.setLastSynTime(System.currentTimeMillis());
                Element e = new Element(sessionId, session);
                localSessionManager.getCache().put(e);
                //新会话保存到cookie, 超时时间30天
                String serverName = request.getServerName();
                // The domain is everything after the first dot, so "a.b.c" gives "b.c"; a two-label
                // host or an IP address keeps the whole host, as its remainder is a public suffix or
                // no domain. A host with no dot yields an empty domain, and then no cookie is set.
                int pos = serverName.indexOf('.');
                String domain = "";
                if(pos !=-1){
                    domain = serverName.substring(pos+1);
                    if(domain.indexOf('.') == -1 || serverName.matches("[0-9.]+")){
                        domain = serverName;
                    }
                }
                if(!StringUtils.isEmpty(domain)){
                    // Max age is in seconds: 30 * 24 * 60 * 60 = 2592000, which is thirty days.
                    // Path "/" makes every path on the domain send the id back as "rid".
                    RequestUtils.setCookie(response,"rid",sessionId, domain, "/", 30 * 24 * 60 * 60);
                }
                // A new session queues a message at once, without waiting for synTime to pass.
                SessionMessage message = new SessionMessage(sessionId, userId,username,module);
                manager.addMessage(message);
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, including a ClassCastException from a cached
            // value of another type, so the caller gets no signal.
            e.printStackTrace();
        }
    }

    /**
     * Same lookup and creation as synchronizeSession, but it queues no message and sets no cookie.
     * A hit only reads the cached session and changes nothing.
     */
    public void synchronizeLocalSession(String sessionId,long userId,String username,String module) {
        try {
            AsyncMessagePoolManager manager = AsyncMessagePoolManager.newInstance();
            Element element = this.cache.get(sessionId);
            LocalSession session = null;
            if (element != null) {
                Object v = element.getObjectValue();
                if (v != null) {
                    session = (LocalSession) v;
                }
            } else {
                LocalSessionManager localSessionManager = (LocalSessionManager) ServiceLocator.getService("localSessionManager");
                session = SessionFactory.createLocalSession(sessionId);
                session.setUserId(userId);
                session.setUsername(username);
                session.setModule(module);
                session.setLastSynTime(System.currentTimeMillis());
                Element e = new Element(sessionId, session);
                localSessionManager.getCache().put(e);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the request variant without the cookie step. It still queues a message for a
     * new session and for one past the synTime threshold.
     */
    public void synchronizeSession(String sessionId,long userId,String username,String module) {
        try {
            AsyncMessagePoolManager manager = AsyncMessagePoolManager.newInstance();
            Element element = this.cache.get(sessionId);
            LocalSession session = null;
            if (element != null) {
                Object v = element.getObjectValue();
                if (v != null) {
                    session = (LocalSession) v;
                    long lastSynTime = session.getLastSynTime();
                    long sinceLastSyn = System.currentTimeMillis() - lastSynTime;
                    if (sinceLastSyn >= this.synTime * 60 * 1000) {
                        //同步
                        SessionMessage message = new SessionMessage(sessionId, userId,username,module);
                        manager.addMessage(message);
                    }
                }
            } else {
                LocalSessionManager localSessionManager = (LocalSessionManager) ServiceLocator.getService("localSessionManager");
                session = SessionFactory.createLocalSession(sessionId);
                session.setUserId(userId);
                session.setUsername(username);
                session.setModule(module);
                session.setLastSynTime(System.currentTimeMillis());
                Element e = new Element(sessionId, session);
                localSessionManager.getCache().put(e);
                SessionMessage message = new SessionMessage(sessionId, userId,username,module);
                manager.addMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Never returns null. A miss, or an element whose value is null, creates an empty session and
     * caches it, so asking for an unknown id also registers that id.
     */
    public Session getSession(String sessionId) {
        Element element = this.cache.get(sessionId);
        LocalSession session = null;
        if (element != null) {
            Object v = element.getObjectValue();
            if (v != null) {
                session = (LocalSession) v;
            }
        }
        if(session==null){
            session = (LocalSession)this.createEmptySession(sessionId);
        }
        return session;
    }

    @Override
    public Session createEmptySession()
    {
        // The factory picks the id, and the element is keyed by that id so getSession can find it
        // later.
        Session session = SessionFactory.createLocalSession();
        Element element = new Element(session.getId(), session);
        this.cache.put(element);
        return session;
    }

    @Override
    public Session createEmptySession(String sessionId)
    {
        // The element is keyed by the created session's getId(), not directly by the sessionId
        // argument.
        Session session = SessionFactory.createLocalSession(sessionId);
        Element element = new Element(session.getId(), session);
        this.cache.put(element);
        return session;
    }

    public Set<Session> getSessions() {
        Set<Session> sessions = new HashSet<Session>();
        // Each key is fetched again on its own. An entry removed or expired between getKeys and
        // get comes back null and is skipped.
        List keys = this.cache.getKeys();
        for (int i = 0; i < keys.size(); i++) {
            // Keys are cast to String. A key of any other type throws ClassCastException out of
            // this method.
            String key = (String) keys.get(i);
            Element element = this.getCache().get(key);
            if (element != null) {
                Session session = (Session)element.getObjectValue();
                sessions.add(session);
            }
        }
        return sessions;
    }

    /**
     * Like getSessions but returns a list in key order, keeping any duplicates. Every JoSQL
     * listing below queries this list.
     */
    public List<Session> getSessionsForList() {
        List<Session> sessions = new ArrayList<Session>();
        List keys = this.cache.getKeys();
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            Element element = this.getCache().get(key);
            if (element != null) {
                Session session = (Session) element.getObjectValue();
                sessions.add(session);
            }
        }
        return sessions;
    }

    /**
     * pageNo counts from 0 and JoSQL numbers LIMIT rows from 1, so the first row is
     * pageNo * pageSize + 1: page 2 with size 20 starts at row 41.
     */
    public TablePage<Session> getOnlineUsers(TablePage<Session> page) {
        Query q = new Query();
        List<Session> sessions = this.getSessionsForList();
        int offset = page.getPageNo() * page.getPageSize() + 1;
        // The query runs over the in-memory list rather than a database. It picks LocalSession
        // objects with a non-null username, newest accessedTime first, and each ? is bound by its
        // position through setVariable.
        String sql = "select * from com.ralvira.session.local.LocalSession where username is not null order by accessedTime desc limit ?, ?";
        q.setVariable(1, offset);
        q.setVariable(2, page.getPageSize());
        // If parsing or execution fails, the page keeps whatever result it already held and is
        // still returned.
        try {
            q.parse(sql);
            QueryResults results = q.execute(sessions);
            List<Session> list = results.getResults();
            page.setResult(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return page;
    }

    public TablePage<Session> getGuestUsers(TablePage<Session> page) {
        Query q = new Query();
        List<Session> sessions = this.getSessionsForList();
        int offset = page.getPageNo() * page.getPageSize() + 1;
        // The guest counterpart: it selects only sessions whose username is null.
        String sql = "select * from com.ralvira.session.local.LocalSession where username is null order by accessedTime desc limit ?, ?";
        q.setVariable(1, offset);
        q.setVariable(2, page.getPageSize());
        try {
            q.parse(sql);
            QueryResults results = q.execute(sessions);
            List<Session> list = results.getResults();
            page.setResult(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return page;
    }

    public TablePage<Session> getGuestUsers(TablePage<Session> page,String module) {
        Query q = new Query();
        List<Session> sessions = this.getSessionsForList();
        int offset = page.getPageNo() * page.getPageSize() + 1;
        String sql = "select * from com.ralvira.session.local.LocalSession where username is null and module = ? order by accessedTime desc limit ?, ?";
        // Module takes variable 1, so offset and size move to 2 and 3. The indexes must follow the
        // order of the ? marks in the string.
        q.setVariable(1, module);
        q.setVariable(2, offset);
        q.setVariable(3, page.getPageSize());
        try {
            q.parse(sql);
            QueryResults results = q.execute(sessions);
            List<Session> list = results.getResults();
            page.setResult(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return page;
    }

    public TablePage<Session> getUsers(TablePage<Session> page) {
        Query q = new Query();
        List<Session> sessions = this.getSessionsForList();
        int offset = page.getPageNo() * page.getPageSize() + 1;
        // No filter, so signed-in and guest sessions are listed together.
        String sql = "select * from com.ralvira.session.local.LocalSession order by accessedTime desc limit ?, ?";
        q.setVariable(1, offset);
        q.setVariable(2, page.getPageSize());
        try {
            q.parse(sql);
            QueryResults results = q.execute(sessions);
            List<Session> list = results.getResults();
            page.setResult(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return page;
    }

    public TablePage<Session> getOnlineUsers(TablePage<Session> page,String module) {
        Query q = new Query();
        List<Session> sessions = this.getSessionsForList();
        int offset = page.getPageNo() * page.getPageSize() + 1;
        // Signed-in sessions limited to one module, with module bound before the limit values.
        String sql = "select * from com.ralvira.session.local.LocalSession where username is not null and module = ? order by accessedTime desc limit ?, ?";
        q.setVariable(1, module);
        q.setVariable(2, offset);
        q.setVariable(3, page.getPageSize());
        try {
            q.parse(sql);
            QueryResults results = q.execute(sessions);
            List<Session> list = results.getResults();
            page.setResult(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return page;
    }

    public TablePage<Session> getUsers(TablePage<Session> page,String module) {
        Query q = new Query();
        List<Session> sessions = this.getSessionsForList();
        int offset = page.getPageNo() * page.getPageSize() + 1;
        // Every session of one module, with or without a username.
        String sql = "select * from com.ralvira.session.local.LocalSession where module = ? order by accessedTime desc limit ?, ?";
        q.setVariable(1, module);
        q.setVariable(2, offset);
        q.setVariable(3, page.getPageSize());
        try {
            q.parse(sql);
            QueryResults results = q.execute(sessions);
            List<Session> list = results.getResults();
            page.setResult(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return page;
    }

    public TablePage<Session> search(TablePage<Session> page,String keyword,String module) {
        Query q = new Query();
        List<Session> sessions = this.getSessionsForList();
        int offset = page.getPageNo() * page.getPageSize() + 1;
        String sql = "select * from com.ralvira.session.local.LocalSession where username like ? and module = ? order by accessedTime desc limit ?, ?";
        // The keyword is wrapped in % on both sides so it matches anywhere in the username. A null
        // keyword is concatenated as the text "null".
        q.setVariable(1, "%"+keyword+"%");
        q.setVariable(2, module);
        q.setVariable(3, offset);
        q.setVariable(4, page.getPageSize());
        try {
            q.parse(sql);
            QueryResults results = q.execute(sessions);
            List<Session> list = results.getResults();
            page.setResult(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return page;
    }

    public TablePage<Session> search(TablePage<Session> page,String keyword) {
        Query q = new Query();
        List<Session> sessions = this.getSessionsForList();
        int offset = page.getPageNo() * page.getPageSize() + 1;
        // Same match as the module variant but across all modules, so offset and size bind as 2
        // and 3.
        String sql = "select * from com.ralvira.session.local.LocalSession where username like ? order by accessedTime desc limit ?, ?";
        q.setVariable(1, "%"+keyword+"%");
        q.setVariable(2, offset);
        q.setVariable(3, page.getPageSize());
        try {
            q.parse(sql);
            QueryResults results = q.execute(sessions);
            List<Session> list = results.getResults();
            page.setResult(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return page;
    }
}
