package com.solnevio.rpc.server.msg;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class RpcMsgManager extends JdbcDaoSupport {
	
	public int getNoReadMsgNum(String userid) {
		int msgCount = 0;
		try {
			String table = getMsgTable(Integer.parseInt(userid));
			String sql = "select count(*) from " + table
					+ " a where receiveuserid=" + userid + " and isread=0";
			msgCount = this.getJdbcTemplate().queryForInt(sql);
			return msgCount;
		} catch (RuntimeException e) {
			logger.error("getNoReadMsgNum error:" + e);
		}
		return msgCount;
	}

	// messages are sharded into tables of 200000 users each
	public static String getMsgTable(int userid) {
		if (userid < 1)
			return "";
		return "ForumMessage" + (userid / 200000);
	}
}
