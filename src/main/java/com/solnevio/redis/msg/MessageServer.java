package com.solnevio.redis.msg;

import com.ralvira.modules.spring.ServiceLocator;
import com.ralvira.session.remote.service.RemoteSessionManager;
import com.solnevio.redis.RedisClient;
import com.solnevio.rpc.server.user.RpcUserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jredis.JRedis;
import org.jredis.ri.alphazero.support.DefaultCodec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageServer {
	private static Logger logger = LoggerFactory.getLogger(MessageServer.class);

	public static String writeMessage(String userid, String username,
			String objectid, String title, String content, String expression) {
		JRedis jredis = RedisClient.getRedis();
		// A 32-character hex id with the hyphens stripped. It is both the Redis key of the message
		// body and the member stored in each recipient's sorted sets.
		String msgid = UUID.randomUUID().toString().replaceAll("-", "");
		try {
			Message msg = new Message();
			msg.setId(msgid);
			msg.setUserid(userid);
			msg.setObjectid(objectid);
			msg.setUsername(username);
			msg.setTitle(title);
			msg.setContent(content);
			msg.setExpression(expression);
			// Stored under the bare id. Readers fetch it with get(id) and DefaultCodec.decode.
			jredis.set(msgid, msg);

			return msgid;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (jredis != null) {
					// Every path returns the borrowed connection to the pool, including failures.
					RedisClient.pool.returnObject(jredis);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Null means nothing was stored, and the send methods then skip the fan-out.
		return null;

	}

	/**
	 * 家族群发消息保存
	 * 
	 * @Title: writeMessageForFamilyUsers
	 * @param msgid
	 * @param users
	 * @return void
	 */
	@SuppressWarnings("all")
	private static void writeMessageForFamilyUsers(String msgid,
			List<Map<String, Object>> users) {
		for (Map<String, Object> user : users) {
			// Each row must carry an Integer under "userid". A bad or missing value throws outside
			// the try below and stops the loop for all remaining users.
			int userid = (Integer) user.get("userid");
			String key = "user::" + userid + "::family::message";// 家族消息key
			// A connection is borrowed and returned once per recipient. A failed zadd is only
			// printed, and the loop goes on to the next user.
			JRedis jredis = RedisClient.getRedis();
			try {
				// Every entry gets score 0, so ZRANGE orders them by member, which is the random
				// id rather than send time.
				jredis.zadd(key, 0, msgid);
				logger.info("key:" + key + ",messageid:" + msgid);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (jredis != null) {
						RedisClient.pool.returnObject(jredis);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 同爱池群发消息保存
	 * 
	 * @Title: writeMessageForSamelovePondUsers
	 * @param msgid
	 * @param users
	 * @return void
	 */
	@SuppressWarnings("all")
	private static void writeMessageForSamelovePondUsers(String msgid,
			List<Map<String, Object>> users) {
		for (Map<String, Object> user : users) {
			int userid = (Integer) user.get("userid");
			String key = "user::" + userid + "::samelovepond::message";// 同爱池消息key
			JRedis jredis = RedisClient.getRedis();
			try {
				jredis.zadd(key, 0, msgid);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (jredis != null) {
						RedisClient.pool.returnObject(jredis);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 系统群发消息保存
	 * 
	 * @Title: writeMessageForSystemUsers
	 * @param msgid
	 * @param users
	 * @return void
	 */
	@SuppressWarnings("all")
	private static void writeMessageForSystemUsers(String msgid,
			List<Map<String, Object>> users) {
		for (Map<String, Object> user : users) {
			// System recipients come from session rows keyed "user_id", unlike the "userid" used
			// for family and samelovepond rows.
			long userid = (Long) user.get("user_id");
			String key = "user::" + userid + "::system::message";// 系统消息key
			JRedis jredis = RedisClient.getRedis();
			try {
				jredis.zadd(key, 0, msgid);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (jredis != null) {
						RedisClient.pool.returnObject(jredis);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 系统群发消息
	 * 
	 * @Title: sendSystemMessage
	 * @param userid 群发者id
	 * @param username 群发者username
	 * @param title 消息标题
	 * @param content 消息内容
	 * @param expression 表情
	 * @return void
	 */
	public static void sendSystemMessage(String userid, String username,
			String title, String content, String expression) {
		// System messages have no objectid. Only users online at send time receive them.
		String msgid = writeMessage(userid, username, "", title, content, expression);// 消息表操作
		if (msgid != null) {
			// 用户消息保存
			RemoteSessionManager remoteSessionManager = (RemoteSessionManager) ServiceLocator
					.getService("remoteSessionManager");
			List<Map<String, Object>> list = remoteSessionManager
					.getOnlineSessionUsers();
			writeMessageForSystemUsers(msgid, list);
		}
	}

	/**
	 * 家族群发消息
	 * 
	 * @Title: sendFamilyMessage
	 * @param userid 群发者id
	 * @param username 群发者username
	 * @param objectid 消息objectid
	 * @param title 消息标题
	 * @param content 消息内容
	 * @param expression 表情
	 * @return void
	 */
	public static void sendFamilyMessage(String userid, String username,
			String objectid, String title, String content, String expression) {
		RpcUserManager rpcUserManager = (RpcUserManager) ServiceLocator
				.getService("rpcUserManager");
		// Recipients are fetched before the message is written. If this call throws, nothing is
		// stored.
		List<Map<String, Object>> list = rpcUserManager.getFamilyUsers(
				userid, objectid, 0, 100000);
		String msgid = writeMessage(userid, username, objectid, title, content, expression);// 消息表操作
		if (msgid != null) {
			writeMessageForFamilyUsers(msgid, list);
		}
	}

	/**
	 * 同爱池群发消息
	 * 
	 * @Title: sendSamelovePondMessage
	 * @param userid 群发者id
	 * @param username 群发者username
	 * @param objectid 消息objectid
	 * @param title 消息标题
	 * @param content 消息内容
	 * @param expression 表情
	 * @return void
	 */
	public static void sendSamelovePondMessage(String userid, String username,
			String objectid, String title, String content, String expression) {
		RpcUserManager rpcUserManager = (RpcUserManager) ServiceLocator
				.getService("rpcUserManager");
		List<Map<String, Object>> list = rpcUserManager.getSameLoveUsers(
				userid, objectid, 0, 100000);
		String msgid = writeMessage(userid, username, objectid, title, content, expression);// 消息表操作
		if (msgid != null) {
			writeMessageForSamelovePondUsers(msgid, list);
		}
	}

	/**
	 * 
	 * @Title: getGroupMessages
	 * @Description: 获取系统消息、家族消息、同爱池消息
	 * @param userid 用户id
	 * @param type 系统消息(0)、家族消息(1)、同爱池消息(2)
	 * @param flag 是否获取已读消息
	 * @param page 分页页码
	 * @return List
	 */
	@SuppressWarnings("all")
	public static List getGroupMessages(String userid, int type, boolean flag,
			int page) {
		// Page 0 is treated as page 1. Negative pages are passed through unchanged.
		if (page == 0) {
			page = 1;
		}
		JRedis jredis = RedisClient.getRedis();
		List<Message> list = new ArrayList<Message>();
		String key = "";
		if (flag) {
			switch (type) {
			case MsgType.SYSTEM_MESSAGE_TYPE:
				key = "user::" + userid + "::system::message::readed";// 系统消息已读key
				break;
			case MsgType.FAMILY_MESSAGE_TYPE:
				key = "user::" + userid + "::family::message::readed";// 家族消息已读key
				break;
			case MsgType.SAMELOVEPOND_MESSAGE_TYPE:
				key = "user::" + userid + "::samelovepond::message::readed";// 同爱池消息已读key
				break;
			}
			List<byte[]> keys;
			try {
				// ZRANGE includes both ends, so page 1 reads ranks 0 to 9 and page 2 reads ranks
				// 10 to 19.
				keys = jredis.zrange(key, (page - 1) * 10, page * 10 - 1);
				if (keys != null) {
					for (byte[] bs : keys) {
						String msgid = DefaultCodec.toStr(bs);
						if (msgid != null) {
							byte[] data = jredis.get(msgid);
							Message msg = DefaultCodec.decode(data);
							if (msg != null) {
								list.add(msg);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			switch (type) {
			case MsgType.SYSTEM_MESSAGE_TYPE:
				key = "user::" + userid + "::system::message";// 系统消息key
				break;
			case MsgType.FAMILY_MESSAGE_TYPE:
				key = "user::" + userid + "::family::message";// 家族消息key
				break;
			case MsgType.SAMELOVEPOND_MESSAGE_TYPE:
				key = "user::" + userid + "::samelovepond::message";// 同爱池消息key
				break;
			}
			List<byte[]> keys;
			try {
				// Each read moves its ids out of this set, so the pages before this one are gone
				// from it and the next ten unread messages are always ranks 0 to 9.
				keys = jredis.zrange(key, 0, 9);
				if (keys != null) {
					for (byte[] bs : keys) {
						String msgid = DefaultCodec.toStr(bs);
						if (msgid != null) {
							// Reading the unread list marks each entry as read. The id moves to
							// the "::readed" set with score 1, but only when this call removed it,
							// so an id is moved once.
							boolean removed = jredis.zrem(key, msgid);
							if (removed) {
								// 将已读消息放入到已读消息列表中
								jredis.zadd(key + "::readed", 1, msgid);
							}
							// The body is read even when zrem returned false. Ids whose body is
							// gone decode to null and are skipped.
							byte[] data = jredis.get(msgid);
							Message msg = DefaultCodec.decode(data);
							if (msg != null) {
								list.add(msg);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The same connection serves both branches and is returned here, after either branch
		// finishes.
		try {
			if (jredis != null) {
				RedisClient.pool.returnObject(jredis);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 
	 * @Title: getGroupMessage
	 * @Description:获取一条消息
	 * @param userid 用户id
	 * @param type 消息类型
	 * @param mid 消息id
	 * @param flag 是否已读消息获取
	 * @return Message
	 */
	@SuppressWarnings("all")
	public static Message getGroupMessage(String userid, int type, String mid,
			boolean flag) {
		JRedis jredis = RedisClient.getRedis();
		String key = "";
		try {
			boolean member;
			if (!flag) {
				switch (type) {
				case MsgType.SYSTEM_MESSAGE_TYPE:
					key = "user::" + userid + "::system::message";// 系统消息key
					break;
				case MsgType.FAMILY_MESSAGE_TYPE:
					key = "user::" + userid + "::family::message";// 家族消息key
					break;
				case MsgType.SAMELOVEPOND_MESSAGE_TYPE:
					key = "user::" + userid + "::samelovepond::message";// 同爱池消息key
					break;
				}
				// Opening an unread message marks it read, the same way the list read does.
				boolean removed = jredis.zrem(key, mid);
				if (removed) {
					// 将已读消息放入到已读消息列表中
					jredis.zadd(key + "::readed", 1, mid);
					member = true;
				} else {
					// An id already moved to the read set is still accepted. A message comes back
					// only if the id is in one of this user's sets.
					member = containsMember(jredis, key + "::readed", mid);
				}
			} else {
				switch (type) {
				case MsgType.SYSTEM_MESSAGE_TYPE:
					key = "user::" + userid + "::system::message::readed";// 系统消息已读key
					break;
				case MsgType.FAMILY_MESSAGE_TYPE:
					key = "user::" + userid + "::family::message::readed";// 家族消息已读key
					break;
				case MsgType.SAMELOVEPOND_MESSAGE_TYPE:
					key = "user::" + userid + "::samelovepond::message::readed";// 同爱池消息已读key
					break;
				}
				member = containsMember(jredis, key, mid);
			}
			if (!member) {
				return null;
			}
			byte[] data = jredis.get(mid);
			return DefaultCodec.decode(data);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (jredis != null) {
					RedisClient.pool.returnObject(jredis);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;

	}

	private static boolean containsMember(JRedis jredis, String key,
			String member) throws Exception {
		// Scans the whole set with ZRANGE 0 to -1, so the cost grows with the set size. A null
		// member is never found.
		List<byte[]> members = jredis.zrange(key, 0, -1);
		if (members != null && member != null) {
			for (byte[] bs : members) {
				if (member.equals(DefaultCodec.toStr(bs))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 
	 * @Title: deleteGroupMessage
	 * @Description: 删除单个消息
	 * @param userid 用户id
	 * @param type 消息类型
	 * @param mid 消息id
	 * @param flag 是否删除已读消息
	 * @return boolean
	 */
	@SuppressWarnings("all")
	public static boolean deleteGroupMessage(String userid, int type,
			String mid, boolean flag) {
		JRedis jredis = RedisClient.getRedis();
		String key = "";
		boolean b = false;
		try {
			if (flag) {
				switch (type) {
				case MsgType.SYSTEM_MESSAGE_TYPE:
					key = "user::" + userid + "::system::message::readed";// 系统消息已读key
					break;
				case MsgType.FAMILY_MESSAGE_TYPE:
					key = "user::" + userid + "::family::message::readed";// 家族消息已读key
					break;
				case MsgType.SAMELOVEPOND_MESSAGE_TYPE:
					key = "user::" + userid + "::samelovepond::message::readed";// 同爱池消息已读key
					break;
				}
			} else {
				switch (type) {
				case MsgType.SYSTEM_MESSAGE_TYPE:
					key = "user::" + userid + "::system::message";// 系统消息key
					break;
				case MsgType.FAMILY_MESSAGE_TYPE:
					key = "user::" + userid + "::family::message";// 家族消息key
					break;
				case MsgType.SAMELOVEPOND_MESSAGE_TYPE:
					key = "user::" + userid + "::samelovepond::message";// 同爱池消息key
					break;
				}
			}
			// Only removes the id from this user's set. The message body under mid stays in Redis.
			b = jredis.zrem(key, mid);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (jredis != null) {
					RedisClient.pool.returnObject(jredis);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return b;
	}

	/**
	 * 
	 * @Title: deleteAllGroupMessage
	 * @Description:删除全部消息
	 * @param userid 用户id
	 * @param type 消息类型
	 * @param flag 是否删除已读消息
	 * @return boolean
	 */
	@SuppressWarnings("all")
	public static boolean deleteAllGroupMessage(String userid, int type,
			boolean flag) {
		JRedis jredis = RedisClient.getRedis();
		String key = "";
		boolean b = false;
		try {
			if (flag) {
				switch (type) {
				case MsgType.SYSTEM_MESSAGE_TYPE:
					key = "user::" + userid + "::system::message::readed";// 系统消息已读key
					break;
				case MsgType.FAMILY_MESSAGE_TYPE:
					key = "user::" + userid + "::family::message::readed";// 家族消息已读key
					break;
				case MsgType.SAMELOVEPOND_MESSAGE_TYPE:
					key = "user::" + userid + "::samelovepond::message::readed";// 同爱池消息已读key
					break;
				}
			} else {
				switch (type) {
				case MsgType.SYSTEM_MESSAGE_TYPE:
					key = "user::" + userid + "::system::message";// 系统消息key
					break;
				case MsgType.FAMILY_MESSAGE_TYPE:
					key = "user::" + userid + "::family::message";// 家族消息key
					break;
				case MsgType.SAMELOVEPOND_MESSAGE_TYPE:
					key = "user::" + userid + "::samelovepond::message";// 同爱池消息key
					break;
				}
			}
			// Drops the entire set. This returns false if the key did not exist, and message
			// bodies are left untouched.
			b = jredis.del(key);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (jredis != null) {
					RedisClient.pool.returnObject(jredis);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return b;
	}

	/**
	 * 
	 * @Title: getAllGroupMessageCount
	 * @Description:获取家族消息和同爱池消息的总数
	 * @param userid
	 * @return Map
	 */
	public static Map<Integer, Long> getAllGroupMessageCount(String userid) {
		JRedis jredis = RedisClient.getRedis();
		String key = "";
		// Holds only the family and samelovepond unread counts. If the first zcard fails, the map
		// comes back empty.
		Map<Integer, Long> map = new HashMap<Integer,Long>();
		try {
			key = "user::" + userid + "::family::message";// 家族消息key
			long family = jredis.zcard(key);// 家族消息
			map.put(MsgType.FAMILY_MESSAGE_TYPE, family);
			key = "user::" + userid + "::samelovepond::message";// 同爱池消息key
			long samelovepond = jredis.zcard(key);// 同爱池消息
			map.put(MsgType.SAMELOVEPOND_MESSAGE_TYPE, samelovepond);
		} catch (Exception e) {
			e.printStackTrace();
		}  finally {
			try {
				if (jredis != null) {
					RedisClient.pool.returnObject(jredis);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	/**
	 * 
	 * @Title: getGroupMessageCount
	 * @param userid
	 * @param type
	 * @param flag
	 * @return long
	 */
	public static long getGroupMessageCount(String userid, int type,
			boolean flag) {
		JRedis jredis = RedisClient.getRedis();
		String key = "";
		if (flag) {
			switch (type) {
			case MsgType.SYSTEM_MESSAGE_TYPE:
				key = "user::" + userid + "::system::message::readed";// 系统消息已读key
				break;
			case MsgType.FAMILY_MESSAGE_TYPE:
				key = "user::" + userid + "::family::message::readed";// 家族消息已读key
				break;
			case MsgType.SAMELOVEPOND_MESSAGE_TYPE:
				key = "user::" + userid + "::samelovepond::message::readed";// 同爱池消息已读key
				break;
			}
		} else {
			switch (type) {
			case MsgType.SYSTEM_MESSAGE_TYPE:
				key = "user::" + userid + "::system::message";// 系统消息key
				break;
			case MsgType.FAMILY_MESSAGE_TYPE:
				key = "user::" + userid + "::family::message";// 家族消息key
				break;
			case MsgType.SAMELOVEPOND_MESSAGE_TYPE:
				key = "user::" + userid + "::samelovepond::message";// 同爱池消息key
				break;
			}
		}

		try {
			// A missing key counts 0, and a failure also yields 0, so the two look the same to
			// callers.
			return jredis.zcard(key);// 获取长度
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (jredis != null) {
					RedisClient.pool.returnObject(jredis);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

}
