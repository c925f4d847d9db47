package com.solnevio.rpc.server.user;

import com.solnevio.rpc.common.RpcUser;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class RpcUserManager extends JdbcDaoSupport {
	public RpcUser dologinWithMobile(String mobile, String pwd) {
		String sql = "select * from UserAdminInfo where mobile = ? and password = ?";

		try {

			@SuppressWarnings("rawtypes")
			List list = this.getJdbcTemplate().queryForList(sql,
					new Object[] { mobile, pwd });
			if (list == null || list.isEmpty())
				return null;
			Map row = (Map) list.get(0);
			RpcUser user = new RpcUser();
			user.setUserid(Long.valueOf(String.valueOf(row.get("id"))));
			user.setUsername((String) row.get("username"));
			user.setRid((String) row.get("randomstr"));
			Integer ztmobileid = (Integer) row.get("ztmobileid");
			if (ztmobileid == null)
				ztmobileid = 0;
			user.setZtmobileid(ztmobileid);
			return user;
		} catch (Exception e) {
			e.printStackTrace();

		}
		return null;
	}

	public RpcUser dologin(String rid) {
		String sql = "select * from UserAdminInfo where randomstr = ?";
		try {
			@SuppressWarnings("rawtypes")
			List list = this.getJdbcTemplate().queryForList(sql,
					new Object[] { rid });
			if (list == null || list.isEmpty()) {
				return null;
			}
			Map row = (Map) list.get(0);

			RpcUser user = new RpcUser();
			user.setUserid(Long.valueOf(String.valueOf(row.get("id"))));
			user.setUsername((String) row.get("username"));
			user.setRid((String) row.get("randomstr"));
			Integer ztmobileid = (Integer) row.get("ztmobileid");
			if (ztmobileid == null)
				ztmobileid = 0;
			user.setZtmobileid(ztmobileid);
			return user;

		} catch (Exception e) {
			e.printStackTrace();

		}
		return null;

	}

	public RpcUser dologin(String username, String pwd) {
		String sql = "select * from UserAdminInfo where username = ? and password = ?";
		try {

			@SuppressWarnings("rawtypes")
			List list = this.getJdbcTemplate().queryForList(sql,
					new Object[] { username, pwd });
			if (list == null || list.isEmpty())
				return null;
			Map row = (Map) list.get(0);
			RpcUser user = new RpcUser();
			user.setUserid(Long.valueOf(String.valueOf(row.get("id"))));
			user.setUsername((String) row.get("username"));
			user.setRid((String) row.get("randomstr"));
			Integer ztmobileid = (Integer) row.get("ztmobileid");
			if (ztmobileid == null)
				ztmobileid = 0;
			user.setZtmobileid(ztmobileid);
			return user;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<Map<String, Object>> getFamilyIds(String userid, int start,
			int pageSize) {
		if (start <= 0)
			start = 1;
		int offset = (start - 1) * pageSize;
		String sql = "select FamilyID from FamilyMember where userid = ? limit ?, ?";
		Object[] args = new Object[] { userid, offset, pageSize };
		try {
			return this.getJdbcTemplate().queryForList(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<Map<String, Object>> getSameLoveIds(String userid, int start,
			int pageSize) {
		if (start <= 0)
			start = 1;
		int offset = (start - 1) * pageSize;
		String sql = "select PondID from SameLoveUser where userid = ? limit ?, ?";
		Object[] args = new Object[] { userid, offset, pageSize };
		try {
			return this.getJdbcTemplate().queryForList(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<Map<String, Object>> getFamilyUsers(String userid,
			String familyId, int start, int pageSize) {
		if (start <= 0)
			start = 1;
		int offset = (start - 1) * pageSize;
		String sql = "select a.userid from FamilyMember a where a.familyid=? and a.userid!=? and a.userid not in(select userid from ForumFriends where groupid=-1 and frienduserid=?) "
				+ "and a.userid not in(select userid from ForumMessageStop where isstopfamilymsg='1') limit ?,?";
		Object[] args = new Object[] { familyId, userid, userid, offset, pageSize };
		try {
			return this.getJdbcTemplate().queryForList(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<Map<String, Object>> getSameLoveUsers(String userid,
			String pondId, int start, int pageSize) {
		if (start <= 0)
			start = 1;
		int offset = (start - 1) * pageSize;
		String sql = "select a.userid from SameLoveUser a where a.pondid=? and a.userid !=? and a.userid not in(select userid from ForumFriends where groupid=-1 and frienduserid=?) "
				+ "and a.userid not in(select userid from ForumMessageStop where isstopsamelovemsg='1') limit ?,?";
		Object[] args = new Object[] { pondId, userid, userid, offset, pageSize };
		try {
			return this.getJdbcTemplate().queryForList(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
