/*
 * Keeps sessions as rows of a sessions table through Spring's JdbcTemplate, with the session's own
 * state written by its writeObject into the data BLOB and read back with readObject. save inserts
 * a row, update rewrites it by id, updateAndSid also moves it to the session's rid, and load or
 * the inner row mapper rebuild RemoteSession objects from rows. Expiry and online queries compare
 * accessed_time with the database clock, in minutes, against sessionTimeOut, and rows with user_id
 * 0 are guests. A data source and lobHandler must be set before use.
 */
package com.ralvira.session.remote.service;

import com.ralvira.commons.utils.StringUtils;
import com.ralvira.page.TablePage;
import com.ralvira.session.common.Session;
import com.ralvira.session.common.SessionFactory;
import com.ralvira.session.common.service.SessionManager;
import com.ralvira.session.remote.RemoteSession;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.AbstractLobCreatingPreparedStatementCallback;
import org.springframework.jdbc.core.support.AbstractLobStreamingResultSetExtractor;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.lob.LobCreator;
import org.springframework.jdbc.support.lob.LobHandler;

public class RemoteSessionManager extends JdbcDaoSupport implements SessionManager {

    /**
     * Minutes of inactivity after which expire, expireGuests and getExpiredSessions act; the test
     * is strictly greater, so with 30 a row idle 31 minutes qualifies and one idle 30 does not.
     */
    private int sessionTimeOut = 30;
    /**
     * Reads and writes the data BLOB in load, the row mapper, save, update and updateAndSid; it
     * must be set before any of them run.
     */
    private LobHandler lobHandler;

    public void setLobHandler(LobHandler lobHandler) {
        this.lobHandler = lobHandler;
    }

    public int getSessionTimeOut() {
        return sessionTimeOut;
    }

    public void setSessionTimeOut(int sessionTimeOut) {
        this.sessionTimeOut = sessionTimeOut;
    }

    /**
     * The session is built before the query and filled by the extractor, which calls streamData
     * only when exactly one row matches. For no row or several rows the extractor throws, and that
     * or any other query failure is turned into null here.
     */
    public RemoteSession load(final String id) {
        final RemoteSession remoteSession = new RemoteSession();

        String sql = "select * from sessions where id = ?";
        Object[] argus = new Object[]{id};
        try{
            getJdbcTemplate().query(sql, argus, new AbstractLobStreamingResultSetExtractor(){
                @Override
                protected void streamData(ResultSet rs) {
                    // A failure partway through is printed, and the session is still returned with
                    // the fields read so far.
                    try{
                        remoteSession.setId(rs.getString("id"));
                        remoteSession.setUserId(rs.getLong("user_id"));
                        remoteSession.setUsername(rs.getString("user_name"));
                        remoteSession.setCreationTime(rs.getTimestamp("creation_time"));
                        remoteSession.setAccessedTime(rs.getTimestamp("accessed_time"));
                        remoteSession.setModule(rs.getString("module"));
                        // A null data column skips deserialization, leaving the session without
                        // restored attributes.
                        if (rs.getBinaryStream("data")!=null){
                            InputStream inputStream = lobHandler.getBlobAsBinaryStream(rs, "data");
                            ObjectInputStream ois = new ObjectInputStream(inputStream);
                            remoteSession.readObject(ois);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            return null;
        }
        return remoteSession;
    }

    /**
     * Inserts a new row. A failure, such as a duplicate id or a null creation or access time, is
     * thrown to the caller.
     */
    public void save(final RemoteSession remoteSession) {
        String sql = "insert into sessions(id, user_id, user_name, creation_time, accessed_time, module, data) values(?,?,?,?,?,?,?)";
        try{
            getJdbcTemplate().execute(sql, new AbstractLobCreatingPreparedStatementCallback(this.lobHandler) {
                protected void setValues(PreparedStatement ps, LobCreator lobCreator) throws SQLException, DataAccessException {
                    ps.setString(1, remoteSession.getId());
                    ps.setLong(2, remoteSession.getUserId());
                    ps.setString(3, remoteSession.getUsername());
                    ps.setTimestamp(4, new Timestamp(remoteSession.getCreationTime().getTime()));
                    ps.setTimestamp(5, new Timestamp(remoteSession.getAccessedTime().getTime()));
                    ps.setString(6, remoteSession.getModule());
                    ByteArrayOutputStream baos = null;
                    ObjectOutputStream os = null;
                    try{
                        baos = new ByteArrayOutputStream();
                        os = new ObjectOutputStream(new BufferedOutputStream(baos));
                        remoteSession.writeObject(os);
                        // Closing the object stream flushes the buffered wrapper into baos, so
                        // toByteArray sees the full bytes only after this line.
                        os.close();
                        os = null;
                        // The LOB creator binds the bytes as placeholder 7, and the callback
                        // closes it once the statement has run.
                        lobCreator.setBlobAsBytes(ps, 7, baos.toByteArray());
                        baos.close();
                        baos = null;
                    }catch (Exception e){
                        e.printStackTrace();
                    }finally {
                        // Streams still non-null here were not closed on the success path, which
                        // nulls each one right after closing it, so none is closed twice.
                        try{
                            if (os!=null){
                                os.close();
                                os = null;
                            }
                            if (baos!=null){
                                baos.close();
                                baos = null;
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            });
        }catch (Exception e){
            throw e;
        }
    }

    /**
     * Failures are printed, not thrown; an unknown id deletes nothing.
     */
    public void delete(String id) {
        String sql = "delete from sessions where id = ?";
        Object[] value = new Object[]{id};
        try{
            getJdbcTemplate().update(sql, value);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Stamps with the JVM clock, while expiry compares against the database's CURRENT_TIMESTAMP.
     * Exceptions propagate here, as in save and update.
     */
    public void updateSessionAccessTime(String id) {
        String sql = "update sessions set accessed_time = ? where id = ?";
        Date newaccess = Calendar.getInstance().getTime();
        Object[] value = new Object[]{newaccess, id};
        getJdbcTemplate().update(sql, value);
    }

    /**
     * Same as the one-argument form, also overwriting the module column.
     */
    public void updateSessionAccessTime(String id, String module) {
        String sql = "update sessions set accessed_time = ?, module = ? where id = ?";
        Date newaccess = Calendar.getInstance().getTime();
        Object[] value = new Object[]{newaccess, module, id};
        getJdbcTemplate().update(sql, value);
    }

    /**
     * Removes idle rows of every kind, registered and guest, while expireGuests applies the same
     * test only to rows with user_id 0.
     */
    public void expire() {
        String sql = "delete from sessions where DATEDIFF('MINUTE', accessed_time, CURRENT_TIMESTAMP()) > ?";
        // sessionTimeOut is read at each call, so a change through the setter affects the next
        // run.
        Object[] value = new Object[]{sessionTimeOut};
        getJdbcTemplate().update(sql, value);
    }

    public void expireGuests() {
        String sql = "delete from sessions where DATEDIFF('MINUTE', accessed_time, CURRENT_TIMESTAMP()) > ? and user_id = 0";
        Object[] value = new Object[]{sessionTimeOut};
        getJdbcTemplate().update(sql, value);
    }

    /**
     * Each map holds user_id, onlinetime as whole minutes from creation to last access, and
     * creation_time. distinct spans all three, so a user with two expired sessions can appear
     * twice. SessionSchedule gets at most 5000 rows per call.
     */
    public List getExpiredSessions(){
        String sql = "select distinct user_id, DATEDIFF('MINUTE', creation_time, accessed_time) as onlinetime, creation_time from sessions where DATEDIFF('MINUTE', accessed_time, CURRENT_TIMESTAMP()) > ? and user_id != 0 limit 5000";
        Object[] value = new Object[]{sessionTimeOut};
        return getJdbcTemplate().queryForList(sql, value);
    }

    /**
     * No time filter is applied, so any row not yet deleted counts its user as online.
     */
    public List getOnlineSessionUsers(){
        String sql = "select distinct user_id from sessions where user_id != 0 limit 100000";
        return getJdbcTemplate().queryForList(sql);
    }

    public TablePage getOnlineUsers(TablePage page) {
        int p = page.getPageNo();
        int size = page.getPageSize();
        // pageNo is 1-based: page 3 of size 20 gives offset 40 and rows 41 to 60, and page 0 gives
        // a negative offset. The total comes from a separate count query.
        int start = (p - 1) * size;
        String sql = "select * from sessions where user_id is not null and user_id !=0 order by accessed_time desc limit ?, ?";
        Object[] argus = new Object[]{start, size};
        // page is filled in place and also returned.
        page.setResult(getJdbcTemplate().query(sql, argus, new RemoteSessionRowMapper()));
        page.setTotalCount(getOnlineUsersCount());
        return page;
    }

    public TablePage getOnlineUsers(TablePage page, String module) {
        int p = page.getPageNo();
        int size = page.getPageSize();
        int start = (p - 1) * size;
        // The module filter is applied to both the page and its count, so the total matches the
        // filtered rows.
        String sql = "select * from sessions where user_id is not null and user_id !=0 and module = ? order by accessed_time desc limit ?, ?";
        Object[] argus = new Object[]{module, start, size};
        page.setResult(getJdbcTemplate().query(sql, argus, new RemoteSessionRowMapper()));
        page.setTotalCount(getOnlineUsersCount(module));
        return page;
    }

    public TablePage getGuestUsers(TablePage page) {
        int p = page.getPageNo();
        int size = page.getPageSize();
        int start = (p - 1) * size;
        // Guests are rows whose user_id is null or 0, the complement of the getOnlineUsers filter.
        String sql = "select * from sessions where user_id is null or user_id = 0 order by accessed_time desc limit ?, ?";
        Object[] argus = new Object[]{start, size};
        page.setResult(getJdbcTemplate().query(sql, argus, new RemoteSessionRowMapper()));
        page.setTotalCount(getOnlineGuestsCount());
        return page;
    }

    public TablePage getAllUsers(TablePage page) {
        int p = page.getPageNo();
        int size = page.getPageSize();
        int start = (p - 1) * size;
        // Every row, registered or guest, newest access first.
        String sql = "select * from sessions order by accessed_time desc limit ?, ?";
        Object[] argus = new Object[]{start, size};
        page.setResult(getJdbcTemplate().query(sql, argus, new RemoteSessionRowMapper()));
        page.setTotalCount(getOnlineAllCount());
        return page;
    }

    /**
     * Each count uses the same where clause as its listing query above, so totals match the paged
     * results.
     */
    public int getOnlineUsersCount() {
        return getJdbcTemplate().queryForInt("select count(id) from sessions where user_id is not null and user_id !=0");
    }

    public int getOnlineUsersCount(String module) {
        String sql = "select count(id) from sessions where user_id is not null and user_id !=0 and module = ?";
        Object[] argus = new Object[]{module};
        return getJdbcTemplate().queryForInt(sql, argus);
    }

    public int getOnlineGuestsCount() {
        return getJdbcTemplate().queryForInt("select count(id) from sessions where user_id is null or user_id = 0");
    }

    public int getOnlineAllCount() {
        return getJdbcTemplate().queryForInt("select count(id) from sessions");
    }

    public boolean checkExist(String id) {
        String sql = "select count(id) from sessions where id = ?";
        Object[] value = new Object[]{id};
        if (getJdbcTemplate().queryForInt(sql, value) > 0 ) {
            return true;
        }
        return false;
    }

    /**
     * A null id makes the comparison user_id = null, which matches no row, so the result is false.
     */
    public boolean checkUserOnline(Long id) {
        String sql = "select count(id) from sessions where user_id = ?";
        Object[] value = new Object[]{id};
        if (getJdbcTemplate().queryForInt(sql, value) > 0 ) {
            return true;
        }
        return false;
    }

    /**
     * Creates the session without touching the table; nothing is stored until save is called.
     */
    @Override
    public Session createEmptySession() {
        return SessionFactory.createRemoteSession();
    }

    @Override
    public Session createEmptySession(String id) {
        return SessionFactory.createRemoteSession(id);
    }


    /**
     * Same result as load: null when the id does not match exactly one row.
     */
    public Session getSession(String id) {
        return this.load(id);
    }

    /**
     * Matches on the current id. When no row exists nothing is written and no row is inserted; a
     * failing statement is thrown to the caller.
     */
    public void update(final Session session) {
        String sql = "update sessions set user_id=?, user_name=?, creation_time=?, accessed_time=?, module=?, data=? where id = ?";
        try{
            getJdbcTemplate().execute(sql, new AbstractLobCreatingPreparedStatementCallback(this.lobHandler) {
                protected void setValues(PreparedStatement ps, LobCreator lobCreator) throws SQLException, DataAccessException {
                    ps.setLong(1, session.getUserId());
                    ps.setString(2, session.getUsername());
                    ps.setTimestamp(3, new Timestamp(session.getCreationTime().getTime()));
                    ps.setTimestamp(4, new Timestamp(session.getAccessedTime().getTime()));
                    ps.setString(5, session.getModule());
                    ByteArrayOutputStream baos = null;
                    ObjectOutputStream os = null;
                    try{
                        baos = new ByteArrayOutputStream();
                        os = new ObjectOutputStream(new BufferedOutputStream(baos));
                        session.writeObject(os);
                        os.close();
                        os = null;
                        lobCreator.setBlobAsBytes(ps, 6, baos.toByteArray());
                        baos.close();
                        baos = null;
                    }catch (Exception e){
                        e.printStackTrace();
                    }finally {
                        try{
                            if (os!=null){
                                os.close();
                                os = null;
                            }
                            if (baos!=null){
                                baos.close();
                                baos = null;
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    // The where-clause id is placeholder 7, so it is bound last, after the BLOB.
                    ps.setString(7, session.getId());
                }
            });
        }catch (Exception e){
            throw e;
        }
    }

    public void updateSid(String oldSid, String newSid) {
        // An empty newSid does nothing; only the id column changes, and failures are printed
        // rather than thrown.
        if (!StringUtils.isEmpty(newSid)){
            String sql = "update sessions set id = ? where id = ?";
            try{
                Object[] value = new Object[]{newSid, oldSid};
                getJdbcTemplate().update(sql, value);
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * rid becomes the row's new id and getId() selects the old row. The session object's own id is
     * not changed here. Nothing happens when rid is empty; a failing statement is thrown to the
     * caller.
     */
    public void updateAndSid(final Session session) {
        String sql = "update sessions set id=?, user_id=?, user_name=?, creation_time=?, accessed_time=?, module=?, data=? where id = ?";
        final String rid = session.getRid();
        if (!StringUtils.isEmpty(rid)){
            try{
                getJdbcTemplate().execute(sql, new AbstractLobCreatingPreparedStatementCallback(this.lobHandler) {
                    protected void setValues(PreparedStatement ps, LobCreator lobCreator) throws SQLException, DataAccessException {
                        ps.setString(1, rid);
                        ps.setLong(2, session.getUserId());
                        ps.setString(3, session.getUsername());
                        ps.setTimestamp(4, new Timestamp(session.getCreationTime().getTime()));
                        ps.setTimestamp(5, new Timestamp(session.getAccessedTime().getTime()));
                        ps.setString(6, session.getModule());
                        ByteArrayOutputStream baos = null;
                        ObjectOutputStream os = null;
                        try{
                            baos = new ByteArrayOutputStream();
                            os = new ObjectOutputStream(new BufferedOutputStream(baos));
                            session.writeObject(os);
                            os.close();
                            os = null;
                            lobCreator.setBlobAsBytes(ps, 7, baos.toByteArray());
                            baos.close();
                            baos = null;
                        }catch (Exception e){
                            e.printStackTrace();
                        }finally {
                            try{
                                if (os!=null){
                                    os.close();
                                    os = null;
                                }
                                if (baos!=null){
                                    baos.close();
                                    baos = null;
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        // Placeholder 8 is the where clause, so the old id from getId selects the
                        // row while rid, bound first, replaces it.
                        ps.setString(8, session.getId());
                    }
                });
            }catch (Exception e){
                throw e;
            }
        }
    }

    /**
     * Each map from getExpiredSessions becomes one delete by user_id, which removes every row of
     * that user, not only the expired one. A repeated id deletes nothing the second time, and a
     * null or empty list does nothing.
     */
    public void deleteExpiredSessionUsers(List list) {
        if (list!=null && (!list.isEmpty())){
            int size = list.size();
            String[] sqls = new String[size];
            for(int i=0;i<size;i++){
                Map map = (Map)list.get(i);
                Long userid = (Long)map.get("user_id");
                sqls[i] = "delete from sessions where user_id = " + userid;
            }
            // batchUpdate sends all the deletes as one JDBC batch.
            getJdbcTemplate().batchUpdate(sqls);
        }
    }

    /**
     * Returns an empty map for null or empty input; each requested id must parse as an Integer,
     * since map keys are built with Integer.valueOf.
     */
    public Map<Integer, String> getOnlineStatus(String[] userIds){
        Map<Integer, String> statusMap = new HashMap<Integer, String>();
        String ids = "(";
        if (userIds!=null && userIds.length >=1){
            int length = userIds.length;
            // one bind placeholder per requested id
            for(int i=0;i<length;i++){
                if (i<length-1){
                    ids += "?,";
                }else{
                    ids += "?)";
                }
            }
            // With ids {"5", "9"} the loop has built "(?,?)", and if only user 5 has rows the
            // result is {5="1", 9="0"}.
            String sql = "select distinct user_id from sessions where user_id in " + ids + " group by user_id";
            // The String array is passed as the bind values, so each id is sent as text for the
            // database to compare with user_id.
            List list = getJdbcTemplate().queryForList(sql, (Object[]) userIds);
            for(int j=0;j<list.size();j++){
                Map map = (Map)list.get(j);
                Long userid = (Long)map.get("user_id");
                // The Long id is turned into an Integer through its decimal text, matching how
                // requested ids are keyed below.
                statusMap.put(Integer.valueOf(String.valueOf(userid)), "1");
            }
            // Requested ids with no session row are filled in as "0" after the found ones are
            // marked "1".
            for(String id: userIds){
                if (!statusMap.keySet().contains(Integer.valueOf(id))){
                    statusMap.put(Integer.valueOf(id), "0");
                }
            }
        }
        return statusMap;
    }

    public static void main(String... args){
        String[] ids = new String[]{"1198139"};
        RemoteSessionManager sessionManager = new RemoteSessionManager();
        sessionManager.getOnlineStatus(ids);
    }

    /**
     * Maps one row for each page entry. As an inner class it reads the outer lobHandler, and
     * unlike load it deserializes whenever the handler returns a stream, printing a failed read
     * and still returning the session.
     */
    class RemoteSessionRowMapper implements RowMapper {
        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
            RemoteSession remoteSession = new RemoteSession();
            remoteSession.setId(rs.getString("id"));
            remoteSession.setUserId(rs.getLong("user_id"));
            remoteSession.setUsername(rs.getString("user_name"));
            remoteSession.setCreationTime(rs.getTimestamp("creation_time"));
            remoteSession.setAccessedTime(rs.getTimestamp("accessed_time"));
            remoteSession.setModule(rs.getString("module"));
            InputStream inputStream = lobHandler.getBlobAsBinaryStream(rs,
                    "data");
            if (inputStream != null)
                try{
                    ObjectInputStream ois = new ObjectInputStream(inputStream);
                    remoteSession.readObject(ois);
                }catch (Exception e){
                    e.printStackTrace();
                }
            return remoteSession;
        }
    }

}
