/*
 * Handles the user-account side of a session tracker, kept in the UserInfo table through Spring's
 * JdbcTemplate. When sessions expire, updateExpiredSessionUsers adds each session's time to the
 * stored total and then calls updateUserSilver, which rereads the totals, finds any online-level
 * threshold just crossed, and awards credits and one silver. When that award lifts credits past a
 * rank threshold, a promotion row is stored and the rank's silver bonus is added. Each award sends
 * a notice through an HTTP GET in refreshURL. The other public methods only set or clear the
 * online flag.
 */
package com.ralvira.session.remote.service;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class UserManager extends JdbcDaoSupport {

	private static final Logger logger = LoggerFactory.getLogger(UserManager.class);
	
	/**
	 * Linear search of the session maps for the entry whose user_id equals userId by value. Each
	 * entry's user_id must be a Long. Returns null when no entry matches, which the caller treats
	 * as "skip this row".
	 */
	private Map getUser(List<Map> users,Long userId){
		
		for(Map user:users){
			
			Long id = (Long)user.get("user_id");
			if(id.equals(userId) || id==userId){
				return user;
			}
		}
		
		return null;	
	}
	
	/**
	 * Returns {fromRank, toRank, silverBonus} for the first credit threshold that lies in
	 * (creditsOld, creditsNew]. Example: 95 to 105 crosses 100 and gives the second branch, bonus
	 * "2". If no threshold is crossed, both names stay "" and the bonus is "0". The branches are
	 * tested in ascending order, so a jump over two thresholds reports only the lower one.
	 */
	private String[] getUserPromoteRank(Long creditsOld,Long creditsNew){
		
			String PromoteFrom = "";
			String PromoteTo = "";
			String[] rank = new String[]{"","","0"};
		
			// A null argument throws on unboxing, and the empty catch turns that into the
			// no-promotion result.
			try{
				// The first rank step carries a bonus of "0", so the later addSilver call adds
				// nothing for it.
				if(creditsOld<10&&creditsNew>=10){
					PromoteFrom = "细胞";
					PromoteTo = "微生物";
					rank[2] = "0";
				}else if(creditsOld<100&&creditsNew>=100){
					PromoteFrom = "微生物";
					PromoteTo = "卵";
					rank[2] = "2";
				}else if(creditsOld<300&&creditsNew>=300){
					PromoteFrom = "卵";
					PromoteTo = "蝌蚪";
					rank[2] = "4";
				}else if(creditsOld<1000&&creditsNew>=1000){
					PromoteFrom = "蝌蚪";
					PromoteTo = "青蛙";
					rank[2] = "6";
				}else if(creditsOld<2000&&creditsNew>=2000){
					PromoteFrom = "青蛙";
					PromoteTo = "河蟹";
					rank[2] = "6";
				}else if(creditsOld<3000&&creditsNew>=3000){
					PromoteFrom = "河蟹";
					PromoteTo = "小鱼";
					rank[2] = "8";
				}else if(creditsOld<4500&&creditsNew>=4500){
					PromoteFrom = "小鱼";
					PromoteTo = "大虾";
					rank[2] = "8";
				}else if(creditsOld<6500&&creditsNew>=6500){			
					PromoteFrom = "大虾";
					PromoteTo = "鲤鱼";
					rank[2] = "10";
				}else if(creditsOld<9000&&creditsNew>=9000){
					PromoteFrom = "鲤鱼";
					PromoteTo = "电鳗";
					rank[2] = "10";
				}else if(creditsOld<13000&&creditsNew>=13000){
					PromoteFrom = "电鳗";
					PromoteTo = "鳄鱼";
					rank[2] = "12";
				}else if(creditsOld<17000&&creditsNew>=17000){
					PromoteFrom = "鳄鱼";
					PromoteTo = "水蟒";
					rank[2] = "12";
				}else if(creditsOld<22000&&creditsNew>=22000){
					PromoteFrom = "水蟒";
					PromoteTo = "大章鱼";
					rank[2] = "15";
				}else if(creditsOld<30001&&creditsNew>=30001){
					PromoteFrom = "大章鱼";
					PromoteTo = "休眠水怪";
					rank[2] = "20";
				}
				////////////////////////////开始水怪进化
				else if(creditsOld<40000&&creditsNew>=40000){
					PromoteFrom = "休眠水怪";
					PromoteTo = "进化水怪";
					rank[2] = "25";
				}else if(creditsOld<60000&&creditsNew>=60000){
					PromoteFrom = "进化水怪";
					PromoteTo = "变异水怪";
					rank[2] = "30";
				}else if(creditsOld<90000&&creditsNew>=90000){
					PromoteFrom = "变异水怪";
					PromoteTo = "休眠水魂";
					rank[2] = "35";
				}
				//////////////////////////开始水魂进化
				else if(creditsOld<130000&&creditsNew>=130000){
					PromoteFrom = "休眠水魂";
					PromoteTo = "进化水魂";
					rank[2] = "40";
				}else if(creditsOld<180000&&creditsNew>=180000){
					PromoteFrom = "进化水魂";
					PromoteTo = "变异水魂";
					rank[2] = "45";
				}else if(creditsOld<240000&&creditsNew>=240000){
					PromoteFrom = "变异水魂";
					PromoteTo = "休眠龙王";
					rank[2] = "50";	
				}
				//////////////////////////开始龙王进化
				else if(creditsOld<320000&&creditsNew>=320000){
					PromoteFrom = "休眠龙王";
					PromoteTo = "进化龙王";
					rank[2] = "60";
				}else if(creditsOld<400000&&creditsNew>=400000){
					PromoteFrom = "进化龙王";
					PromoteTo = "变异龙王";
					rank[2] = "70";
				}else if(creditsOld<490000&&creditsNew>=490000){
					PromoteFrom = "变异龙王";
					PromoteTo = "暴走龙王";
					rank[2] = "80";
				}else if(creditsOld<600000&&creditsNew>=600000){
					PromoteFrom = "暴走龙王";
					PromoteTo = "至尊龙王";
					rank[2] = "100";
				}
			}catch(Exception ex){
				
			}
			
			rank[0] = PromoteFrom;
			rank[1] = PromoteTo;
			
			return rank;
		
	}	
	
	/**
	 * The silver bonus is added only if the promotion row was inserted, so a failed insert gives
	 * no bonus. ranksilver must be a numeric string, as getUserPromoteRank always supplies. Always
	 * returns true.
	 */
	private boolean saveUserPromoteRank(String PromoteFrom,String PromoteTo,Long userid,Integer credits,String ranksilver){
		
		if(saveUserPromoteInfo(PromoteFrom,PromoteTo,userid,credits)){
			addSilver(userid, 0, Integer.parseInt(ranksilver));					
		}	
		
		return true;
	}	
	
	/**
	 * Inserts one promotion record stamped with the database's Sysdate(). Credits here is the
	 * amount just awarded, not the new total. Returns false and logs when the insert throws.
	 */
	private boolean saveUserPromoteInfo(String PromoteFrom,String PromoteTo,Long UserID,int Credits){
		
		boolean flag = false;
		
		String sql = "insert into ForumUserPromoteInfo(UserID, PromoteFrom, PromoteTo, Credits, PromoteDate) values(?,?,?,?,Sysdate())";
		
		try{	
			Object[] args = {UserID,PromoteFrom,PromoteTo,Credits};
			int[] argTypes = {Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.INTEGER};
			
			getJdbcTemplate().update(sql, args, argTypes);
			
			flag = true;
			
		}catch(RuntimeException ex){
			
			logger.error("save saveUserPromoteInfo error:"+ex);
		}
		
		return flag;
	}	
	
	// Returns the online level newly reached when the total online time crosses a threshold, or -1
	private int checkOnlineLevel(long onlinetime,long sessionTime){
	
		// previousTime is the total before this session. A level counts only if that old total was
		// below its threshold and the new total reaches it. Only the lowest crossed level is
		// returned, so a session spanning two thresholds yields one level.
		long previousTime = onlinetime-sessionTime;
		
		// Example: total 1300 and session 200 give previousTime 1100, which is below 20*60 = 1200
		// while 1300 reaches it, so the result is level 1.
		if(previousTime<20*60&&onlinetime>=20*60) return 1;
		else if(previousTime<50*60&&onlinetime>=50*60) return 2;
		else if(previousTime<90*60&&onlinetime>=90*60) return 3;
		else if(previousTime<140*60&&onlinetime>=140*60) return 4;
		else if(previousTime<200*60&&onlinetime>=200*60) return 5;
		else if(previousTime<270*60&&onlinetime>=270*60) return 6;
		else if(previousTime<350*60&&onlinetime>=350*60) return 7;
		else if(previousTime<440*60&&onlinetime>=440*60) return 8;
		else if(previousTime<540*60&&onlinetime>=540*60) return 9;
		else if(previousTime<650*60&&onlinetime>=650*60) return 10;
		else if(previousTime<770*60&&onlinetime>=770*60) return 11;
		else if(previousTime<900*60&&onlinetime>=900*60) return 12;
		else if(previousTime<1040*60&&onlinetime>=1040*60) return 13;
		else if(previousTime<1190*60&&onlinetime>=1190*60) return 14;
		else if(previousTime<1350*60&&onlinetime>=1350*60) return 15;
		else if(previousTime<1520*60&&onlinetime>=1520*60) return 16;
		else if(previousTime<1700*60&&onlinetime>=1700*60) return 17;
		else if(previousTime<1890*60&&onlinetime>=1890*60) return 18;
		else if(previousTime<2090*60&&onlinetime>=2090*60) return 19;
		else if(previousTime<2300*60&&onlinetime>=2300*60) return 20;
		else if(previousTime<2520*60&&onlinetime>=2520*60) return 21;
		else if(previousTime<2750*60&&onlinetime>=2750*60) return 22;
		else if(previousTime<2990*60&&onlinetime>=2990*60) return 23;
		else if(previousTime<3240*60&&onlinetime>=3240*60) return 24;
		else if(previousTime<3500*60&&onlinetime>=3500*60) return 25;
		else if(previousTime<3770*60&&onlinetime>=3770*60) return 26;
		else if(previousTime<4050*60&&onlinetime>=4050*60) return 27;
		else if(previousTime<4340*60&&onlinetime>=4340*60) return 28;
		else if(previousTime<4640*60&&onlinetime>=4640*60) return 29;
		else if(previousTime<4950*60&&onlinetime>=4950*60) return 30;
		else if(previousTime<5270*60&&onlinetime>=5270*60) return 31;
		else if(previousTime<5600*60&&onlinetime>=5600*60) return 32;
		else if(previousTime<5940*60&&onlinetime>=5940*60) return 33;
		else if(previousTime<6290*60&&onlinetime>=6290*60) return 34;
		else if(previousTime<6650*60&&onlinetime>=6650*60) return 35;
		else if(previousTime<7020*60&&onlinetime>=7020*60) return 36;
		else if(previousTime<7400*60&&onlinetime>=7400*60) return 37;
		else if(previousTime<7790*60&&onlinetime>=7790*60) return 38;
		else if(previousTime<8190*60&&onlinetime>=8190*60) return 39;
		else if(previousTime<8600*60&&onlinetime>=8600*60) return 40;
		else if(previousTime<9020*60&&onlinetime>=9020*60) return 41;
		else if(previousTime<9450*60&&onlinetime>=9450*60) return 42;
		else if(previousTime<9890*60&&onlinetime>=9890*60) return 43;
		else if(previousTime<10340*60&&onlinetime>=10340*60) return 44;
		else if(previousTime<10800*60&&onlinetime>=10800*60) return 45;
		else if(previousTime<11270*60&&onlinetime>=11270*60) return 46;
		else if(previousTime<11750*60&&onlinetime>=11750*60) return 47;
		else if(previousTime<12240*60&&onlinetime>=12240*60) return 48;
		else return -1;
		
	}	
	
	/**
	 * Adds to both counters in one update. Note the argument order (userId, credits, silver). The
	 * log message is fixed and does not reflect the amounts.
	 */
	private void addSilver(Long userId,Integer credits,Integer silver){		
		
		String sql = "update UserInfo set silver = silver + ?,credits = credits + ? where id = ?";
		
		Object[] args = {silver,credits,userId};
		getJdbcTemplate().update(sql, args);		
		logger.info("用户("+userId+")"+"[银子+1]");
	}	
	
	/**
	 * URL-encodes the sender name, title (rn) and body (nr) as UTF-8 and fires them as query
	 * parameters of a GET through refreshURL. Encoding errors are swallowed, and the log line is
	 * written whether or not the send worked.
	 */
	private void sendMessage(Long reciverId,String rn,String nr){
		try {
			String sendername = URLEncoder.encode("椒友助手", "UTF-8");
			String content = URLEncoder.encode(rn, "UTF-8");
			String content2 = URLEncoder.encode(nr, "UTF-8");
			String params = "sd=1&sdname="+sendername+"&rd="+reciverId+"&c="+content+"&cd="+content2+"&msgtype=0";
			String url = "http://msg.forum.example/msg.do?method=savemsginfo&"+params;
			refreshURL(url);
		} catch (Exception e) {}
		
		logger.info("给用户("+reciverId+")"+"发送升级通知信");
	}
	
	/**
	 * Expects online_time in UserInfo to already include each session's time, which
	 * updateExpiredSessionUsers writes before calling here. The session's own time is then
	 * subtracted back out to test for a threshold crossing.
	 */
	public void updateUserSilver(List<Map> users){
		
		if(users==null ||users.isEmpty()){
			return;
		}
		
		// Builds "(id1,id2,...)" from the session list; the last id closes the parenthesis. The
		// empty list returned earlier, so the list is never "(".
		String exp = "(";
		
		int size = users.size();
	
		int index = 1;
		
		for(Map user:users){
			Long user_id = (Long)user.get("user_id");
			if(index<size){
				exp += user_id+",";
			}else{
				exp += user_id+")";
			}	
			index++;
		}
		
		String sql = "select id,credits,online_time from UserInfo where id in "+exp;
		
		List rows = getJdbcTemplate().queryForList(sql);
		
		if(rows==null || rows.isEmpty()){
			return;
		}
		
		for(Object o:rows){
			Map row = (Map)o;
			
			// The query returns id as an Integer; it is widened to Long so getUser can compare it
			// with the session maps' Long ids.
			Long userid = (long)((Integer)row.get("id")).intValue();
			
			Map user = this.getUser(users, userid);
			
			if(user==null){
				continue;
			}
			
			// Session time comes from the session map; a missing value counts as 0, which means no
			// threshold can be newly crossed.
			Object online_time = user.get("onlinetime");
			Long sessionTime = 0L;
			
			if(online_time!=null){
				sessionTime = (Long)online_time;
			}
			
			// The variable is reused to hold the stored total from the database, defaulting to 0
			// when the column is null.
			online_time = 0L;
			Object otime = row.get("online_time");
			if(otime!=null){
				online_time = (long)((Integer)otime).intValue();
			}
			
			int level = this.checkOnlineLevel((Long)online_time, sessionTime);
			
			if(level>0){
				logger.info("send silver to user userid is "+userid+",Grade to "+level);
				int rank_silver = 0;
				
				// checkOnlineLevel never returns more than 48, so every positive level hits a case. The
				// awards run from 1 to 282.
				switch(level){
					case 1:
						rank_silver = 1;
						break;
					case 2:
						rank_silver = 2;
						break;
					case 3:
						rank_silver = 3;
						break;
					case 4:
						rank_silver = 5;
						break;
					case 5:
						rank_silver = 7;
						break;
					case 6:
						rank_silver = 9;
						break;
					case 7:
						rank_silver = 11;
						break;
					case 8:
						rank_silver = 14;
						break;
					case 9:
						rank_silver = 17;
						break;
					case 10:
						rank_silver = 21;
						break;
					case 11:
						rank_silver = 24;
						break;
					case 12:
						rank_silver = 28;
						break;
					case 13:
						rank_silver = 32;
						break;
					case 14:
						rank_silver = 36;
						break;
					case 15:
						rank_silver = 40;
						break;
					case 16:
						rank_silver = 45;
						break;
					case 17:
						rank_silver = 50;
						break;
					case 18:
						rank_silver = 55;
						break;
					case 19:
						rank_silver = 60;
						break;
					case 20:
						rank_silver = 66;
						break;
					case 21:
						rank_silver = 72;
						break;
					case 22:
						rank_silver = 78;
						break;
					case 23:
						rank_silver = 84;
						break;
					case 24:
						rank_silver = 90;
						break;
					case 25:
						rank_silver = 96;
						break;
					case 26:
						rank_silver = 102;
						break;
					case 27:
						rank_silver = 108;
						break;
					case 28:
						rank_silver = 115;
						break;
					case 29:
						rank_silver = 122;
						break;
					case 30:
						rank_silver = 129;
						break;
					case 31:
						rank_silver = 136;
						break;
					case 32:
						rank_silver = 144;
						break;
					case 33:
						rank_silver = 152;
						break;
					case 34:
						rank_silver = 160;
						break;
					case 35:
						rank_silver = 168;
						break;
					case 36:
						rank_silver = 176;
						break;
					case 37:
						rank_silver = 184;
						break;
					case 38:
						rank_silver = 192;
						break;
					case 39:
						rank_silver = 200;
						break;
					case 40:
						rank_silver = 209;
						break;
					case 41:
						rank_silver = 218;
						break;
					case 42:
						rank_silver = 227;
						break;
					case 43:
						rank_silver = 236;
						break;
					case 44:
						rank_silver = 245;
						break;
					case 45:
						rank_silver = 254;
						break;
					case 46:
						rank_silver = 263;
						break;
					case 47:
						rank_silver = 272;
						break;
					case 48:
						rank_silver = 282;
						break;
						
				}
				
				// Adds rank_silver to credits and exactly 1 to silver, which matches the wording
				// of the notice below.
				this.addSilver(userid, rank_silver, 1);
				
				this.sendMessage(userid, "恭喜!您在线等级升至"+level+"级","恭喜!您在线等级升至"+level+"级,您获得[银子+1]和[水草+"+rank_silver+"]的奖励");
				
			
				// A failure in promotion handling is printed and does not undo the award or the
				// message already sent.
				try{
					Object credits = row.get("credits");
					Long oldCredits = 0L;
					
					if(credits!=null){
						oldCredits = new Long((Integer)credits);
					}			
					
					// oldCredits is the credit total read before the addSilver above, so
					// oldCredits+rank_silver is the total after it.
					String[] rank = this.getUserPromoteRank(oldCredits, oldCredits+rank_silver);
					
					String PromoteFrom = rank[0];
					String PromoteTo = rank[1];
					String ranksilver = rank[2];				
					
					// Both names are empty when no rank threshold was crossed, so nothing is saved
					// or sent.
					if(!"".equals(PromoteFrom)&&!"".equals(PromoteTo)){
						saveUserPromoteRank(PromoteFrom,PromoteTo,userid,rank_silver,ranksilver);
						String rn = "恭喜,您已成功由("+PromoteFrom+")升级成("+PromoteTo+"),水草积分为"+(oldCredits+rank_silver)+",您获得[银子+"+ranksilver+"]的奖励,继续加油喔。";
						
						this.sendMessage(userid, rn, rn+"<br/><a href=\"http://zhuti.forum.example/zhuti/help/aboutsilver.jsp\">查看银子的用途</a>");				
						
					}				
				}catch(Exception ex){
					ex.printStackTrace();
				}			
			}		
			
			// Logged for every row, including rows that got no award.
			logger.info("send silver to user success!");
		}
	}
	
	/**
	 * Each map must hold user_id (Long), onlinetime (Long) and creation_time (Date). One update
	 * per user clears the online flag, adds the session time and sets login_time to the creation
	 * time.
	 */
	public void updateExpiredSessionUsers(List users){
		
		if(users==null || users.isEmpty()){
			return;
		}	
		
		int size = users.size();
		
		String[] sqls = new String[size];
		
		for(int i=0;i<size;i++){
			
			Long userId = (Long)((Map)users.get(i)).get("user_id");
			Long onlineTime = (Long)((Map)users.get(i)).get("onlinetime");
			Date creationTime = (Date)((Map)users.get(i)).get("creation_time");
			
			// The Date is inserted through its toString form inside quotes.
			sqls[i] = "update UserInfo set online = 0, online_time = online_time + "+onlineTime+", login_time = '"+creationTime+"' where id = "+userId; 
		}
		
		// The silver pass runs only after the batch succeeds, because it reads the totals that the
		// batch wrote. Any exception from either step is logged and not rethrown.
		try {
			getJdbcTemplate().batchUpdate(sqls);
			
			updateUserSilver(users);
			
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		} 		
	}
	
	/**
	 * Sets the online flag for every user in the session list in one batch. Errors are only
	 * logged.
	 */
	public void updateOnlineSessionUsers(List users){
		
		if(users==null || users.isEmpty()){
			return;
		}		
		
		int size = users.size();
		String[] sqls = new String[size];
		
		for(int i=0;i<size;i++){
			
			Long userId = (Long)((Map)users.get(i)).get("user_id");
			sqls[i] = "update UserInfo set online = 1 where id = "+userId;
			
		}
		
		try {
			getJdbcTemplate().batchUpdate(sqls);
		} catch (Exception e) {
			logger.error(e.getMessage());
		} 		
	}	
	
	public void updateUserOnline(Long userId){
		
		String sql = "update UserInfo set online = 1 where id = ?";
		
		Object args[] = {userId};
		
		getJdbcTemplate().update(sql,args);
		
	}
	
	/**
	 * Clears the online flag on every user currently marked online.
	 */
	public void updateUserOffline(){
		String sql = "update UserInfo set online = 0 where online = 1";
		getJdbcTemplate().update(sql);
	} 

	/**
	 * Sends a GET with a 15 s connect timeout and a 30 s read timeout.
	 */
	public static void refreshURL(String url1) {
		try {
			URL url = new URL(url1);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(30 * 1000);

			// Asking for the response code is what sends the request. The body is never read, the
			// connection is closed after it, and every error is printed rather than thrown.
			conn.getResponseCode();
			conn.disconnect();

		} catch (UnknownHostException una) {
			una.printStackTrace();
		}

		catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}	
}
