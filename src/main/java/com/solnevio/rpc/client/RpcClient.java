/*
 * Static client calls that send requests to a remote actor and turn its replies into Java values.
 * Each public method makes its own ClientTopology with getClientTopology and resolves the target
 * actor with getAddress. Both read the rpc.host and rpc.port properties. The method puts its
 * arguments in a parameter map, wraps the map in an RpcMessage with a request-type code and sends
 * it with the one-second send timeout. It then waits on the FutureResult and casts the reply to
 * its own return type. The topology belongs to that one call and is shut down in finally; any
 * exception prints a stack trace and returns a default of 0, 0L, false or null.
 */
package com.solnevio.rpc.client;

import com.googlecode.actorom.Actor;
import com.googlecode.actorom.Address;
import com.googlecode.actorom.FutureResult;
import com.googlecode.actorom.remote.ClientTopology;
import com.ralvira.commons.utils.PropertiesUtils;
import com.ralvira.commons.utils.StringUtils;
import com.ralvira.modules.spring.ServiceLocator;
import com.solnevio.redis.msg.Message;
import com.solnevio.rpc.common.RpcMessage;
import com.solnevio.rpc.common.RpcMessageType;
import com.solnevio.rpc.common.RpcUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcClient {

	private static Logger logger = LoggerFactory.getLogger(RpcClient.class);

	/**
	 * Communication timeout handed to ClientTopology; getClientTopology pairs it with
	 * TimeUnit.SECONDS, so it means one second.
	 */
	private static final int communicationTimeout = 1;

	/**
	 * Keep-alive interval in seconds given to each new ClientTopology.
	 */
	private static final int keepAlive = 2;

	/**
	 * Number of keep-alive retries given to each new ClientTopology.
	 */
	private static final int keepAliveRetries = 3;

	/**
	 * Per-request send timeout; every request method passes it together with TimeUnit.SECONDS.
	 */
	private static final int sendTimeout = 1;

	/**
	 * Requests a message count keyed by userid using GET_RPCUSER_MSG_COUNT and unboxes the Integer
	 * reply. A null reply makes intValue throw NullPointerException, which the catch turns into 0.
	 * A reply of another type causes a ClassCastException, which also gives 0.
	 */
	public static int getRpcUserMsgCountByUserId(String userid) {
		ClientTopology ct = null;
		try {
			ct = getClientTopology();

			// The address comes from the same rpc.host and rpc.port properties as the topology,
			// plus the fixed actor id in getAddress. If getClientTopology returned null, this call
			// throws NullPointerException and the method returns 0 from the catch.
			Actor actor = ct.getActor(getAddress());
			if (actor != null) {
				Map params = new HashMap();
				params.put("userid", userid);
				// The cast to FutureResult is what lets the method wait for and read the reply;
				// sendGroupMessage skips it because it never reads one.
				FutureResult result = (FutureResult) actor.send(
						new RpcMessage(RpcMessageType.GET_RPCUSER_MSG_COUNT, params), sendTimeout,
						TimeUnit.SECONDS);
				// Waits for the reply so that getResult below reads a finished value instead of an
				// empty one.
				result.await();
				if (result != null) {
					return ((Integer) result.getResult()).intValue();
				}
			}
			if (ct != null)
				ct.shutdown();
		} catch (Exception e) {
			if (ct != null)
				ct.shutdown();
			e.printStackTrace();
			return 0;
		} finally {
			// Runs on every exit path, including the returns inside try and catch, so the per-call
			// topology is always released once it exists.
			if (ct != null)
				ct.shutdown();
		}
		return 0;
	}

	/**
	 * Requests every count for a userid with GET_ALL_MSG_COUNT and returns the server's map, or
	 * null on any failure.
	 */
	public static Map<Integer, Long> getAllMsgCount(String userid) {
		ClientTopology ct = null;
		try {
			ct = getClientTopology();

			Actor actor = ct.getActor(getAddress());
			if (actor != null) {
				Map params = new HashMap();
				params.put("userid", userid);
				FutureResult result = (FutureResult) actor.send(
						new RpcMessage(RpcMessageType.GET_ALL_MSG_COUNT, params), sendTimeout,
						TimeUnit.SECONDS);
				result.await();
				if (result != null) {
					// The cast is unchecked because generics are erased. A map with other key or
					// value types passes here and fails only when the caller reads an entry.
					return (Map<Integer, Long>) result.getResult();
				}
			}
			if (ct != null)
				ct.shutdown();
		} catch (Exception e) {
			if (ct != null)
				ct.shutdown();
			e.printStackTrace();
			return null;
		} finally {
			if (ct != null)
				ct.shutdown();
		}
		return null;
	}

	/**
	 * Same flow as getRpcUserMsgCountByUserId, but the lookup key is "rid" and the request code is
	 * GET_RPCUSER_MSG_COUNT_BYRID.
	 */
	public static int getRpcUserMsgCount(String rid) {
		ClientTopology ct = null;
		try {
			ct = getClientTopology();

			Actor actor = ct.getActor(getAddress());
			if (actor != null) {
				Map params = new HashMap();
				params.put("rid", rid);
				FutureResult result = (FutureResult) actor.send(
						new RpcMessage(RpcMessageType.GET_RPCUSER_MSG_COUNT_BYRID, params), sendTimeout,
						TimeUnit.SECONDS);
				result.await();
				if (result != null) {
					return ((Integer) result.getResult()).intValue();
				}
			}
			if (ct != null)
				ct.shutdown();
		} catch (Exception e) {
			if (ct != null)
				ct.shutdown();
			e.printStackTrace();
			return 0;
		} finally {
			if (ct != null)
				ct.shutdown();
		}
		return 0;
	}

	/**
	 * Sends UPDATE_RPCUSER_MSG_COUNT with a userid key. updateUserMsgCount sends the same code with a rid key
	 * instead.
	 */
	public static int updateUserMsgCountByUserId(String userid, int count) {
		ClientTopology ct = null;
		try {
			ct = getClientTopology();
			Actor actor = ct.getActor(getAddress());
			logger.debug("updateUserMsgCount()->actor:" + actor);
			if (actor != null) {
				Map params = new HashMap();
				params.put("userid", userid);
				// The count goes into the map as an Integer object; the reply is unboxed the same
				// way, so a missing reply gives 0.
				params.put("count", Integer.valueOf(count));
				FutureResult result = (FutureResult) actor.send(
						new RpcMessage(RpcMessageType.UPDATE_RPCUSER_MSG_COUNT, params), sendTimeout,
						TimeUnit.SECONDS);
				result.await();
				if (result != null) {
					return ((Integer) result.getResult()).intValue();
				}
			}
			if (ct != null)
				ct.shutdown();
		} catch (Exception e) {
			if (ct != null)
				ct.shutdown();
			e.printStackTrace();
			return 0;
		} finally {
			if (ct != null)
				ct.shutdown();
		}
		return 0;
	}

	public static int updateUserMsgCount(String rid, int count) {
		ClientTopology ct = null;
		try {
			ct = getClientTopology();
			Actor actor = ct.getActor(getAddress());
			logger.debug("updateUserMsgCount()->actor:" + actor);
			if (actor != null) {
				Map params = new HashMap();
				params.put("rid", rid);
				params.put("count", Integer.valueOf(count));
				FutureResult result = (FutureResult) actor.send(
						new RpcMessage(RpcMessageType.UPDATE_RPCUSER_MSG_COUNT, params), sendTimeout,
						TimeUnit.SECONDS);
				result.await();
				if (result != null) {
					return ((Integer) result.getResult()).intValue();
				}
			}
			if (ct != null)
				ct.shutdown();
		} catch (Exception e) {
			if (ct != null)
				ct.shutdown();
			e.printStackTrace();
			return 0;
		} finally {
			if (ct != null)
				ct.shutdown();
		}
		return 0;
	}

	/**
	 * Sends rid, mobileid and ztua with UPDATE_RPCUSER_MOB and returns the Integer reply, or 0
	 * when no reply is produced or an error occurs.
	 */
	public static int updateUserMobile(String rid, int mobileid, String ztua) {
		ClientTopology ct = null;
		// Logged before any connection attempt, so the inputs are recorded even if building the
		// topology fails.
		logger.debug("mobileid:" + mobileid + ",ztua:" + ztua);
		try {
			ct = getClientTopology();
			Actor actor = ct.getActor(getAddress());
			if (actor != null) {
				Map params = new HashMap();
				params.put("rid", rid);
				params.put("mobileid", Integer.valueOf(mobileid));
				params.put("ztua", ztua);
				FutureResult result = (FutureResult) actor.send(
						new RpcMessage(RpcMessageType.UPDATE_RPCUSER_MOB, params), sendTimeout,
						TimeUnit.SECONDS);
				result.await();
				if (result != null) {
					return ((Integer) result.getResult()).intValue();
				}
			}
			if (ct != null)
				ct.shutdown();
		} catch (Exception e) {
			if (ct != null)
				ct.shutdown();
			e.printStackTrace();
			return 0;
		} finally {
			if (ct != null)
				ct.shutdown();
		}
		return 0;
	}

	/**
	 * Delegates to the one-argument dologin, so a user is fetched with USER_LOGIN_BY_RID_MESSAGE
	 * and only a rid; no password is sent.
	 */
	public static RpcUser getUser(String rid) {
		return dologin(rid);
	}

	/**
	 * Logs in by mobile number, sending "mobile" and "password" with USER_LOGIN_BY_MOBILE_MESSAGE,
	 * and returns the RpcUser reply or null.
	 */
	public static RpcUser dologinWithMobile(String mobile, String password) {
		ClientTopology ct = null;
		try {
			ct = getClientTopology();
			Actor actor = ct.getActor(getAddress());
			if (actor != null) {
				Map params = new HashMap();
				params.put("mobile", mobile);
				params.put("password", password);
				FutureResult result = (FutureResult) actor.send(
						new RpcMessage(RpcMessageType.USER_LOGIN_BY_MOBILE_MESSAGE, params), sendTimeout,
						TimeUnit.SECONDS);
				result.await();
				if (result != null) {
					return ((RpcUser) result.getResult());
				}
			}
			if (ct != null)
				ct.shutdown();
		} catch (Exception e) {
			if (ct != null)
				ct.shutdown();
			e.printStackTrace();
			return null;
		} finally {
			if (ct != null)
				ct.shutdown();
		}
		return null;
	}

	public static RpcUser dologin(String userid, String password) {
		ClientTopology ct = null;
		try {
			ct = getClientTopology();
			Actor actor = ct.getActor(getAddress());
			if (actor != null) {
				Map params = new HashMap();
				// The userid argument travels under the "username" key; the server side reads it
				// by that key.
				params.put("username", userid);
				params.put("password", password);
				FutureResult result = (FutureResult) actor.send(
						new RpcMessage(RpcMessageType.USER_LOGIN_MESSAGE, params), sendTimeout,
						TimeUnit.SECONDS);
				result.await();
				if (result != null) {
					return ((RpcUser) result.getResult());
				}
			}
			if (ct != null)
				ct.shutdown();
		} catch (Exception e) {
			if (ct != null)
				ct.shutdown();
			e.printStackTrace();
			return null;
		} finally {
			if (ct != null)
				ct.shutdown();
		}
		return null;
	}

	/**
	 * Rid-only login, sending just "rid" with USER_LOGIN_BY_RID_MESSAGE; getUser goes through
	 * here.
	 */
	public static RpcUser dologin(String rid) {
		ClientTopology ct = null;
		try {
			ct = getClientTopology();
			Actor actor = ct.getActor(getAddress());
			if (actor != null) {
				Map params = new HashMap();
				params.put("rid", rid);
				FutureResult result = (FutureResult) actor.send(
						new RpcMessage(RpcMessageType.USER_LOGIN_BY_RID_MESSAGE, params), sendTimeout,
						TimeUnit.SECONDS);
				result.await();
				if (result != null) {
					return ((RpcUser) result.getResult());
				}
			}
			if (ct != null)
				ct.shutdown();
		} catch (Exception e) {
			if (ct != null)
				ct.shutdown();
			e.printStackTrace();
			return null;
		} finally {
			if (ct != null)
				ct.shutdown();
		}
		return null;
	}

	/**
	 * Copies every field of the Message into the full-argument overload, so both overloads apply
	 * the same defaults and skip rules.
	 */
	public static void sendGroupMessage(Message message) {
		sendGroupMessage(message.getUserid(), message.getUsername(),
				message.getObjectid(), message.getType(), message.getTitle(),
				message.getContent(), message.getExpression());
	}

	/**
	 * Sends a group message without waiting for a reply, so the caller never learns whether the
	 * server stored it.
	 */
	public static void sendGroupMessage(String userid, String username,
			String objectid, int type, String title, String content,
			String expression) {
		// Values that StringUtils.isEmpty reports as empty are replaced with "" before sending.
		// Userid, username and objectid are handled this way; expression is not.
		if (StringUtils.isEmpty(userid)) {
			userid = "";
		}
		if (StringUtils.isEmpty(username)) {
			username = "";
		}
		if (StringUtils.isEmpty(objectid)) {
			objectid = "";
		}
		// A missing title or content stops the method before any topology is created. For example,
		// title "Hi" with empty content sends nothing.
		if ((StringUtils.isEmpty(title)) || (StringUtils.isEmpty(content))) {
			return;
		}
		ClientTopology ct = null;
		try {
			ct = getClientTopology();
			Actor actor = ct.getActor(getAddress());
			if (actor != null) {
				Map params = new HashMap();
				params.put("userid", userid);
				params.put("username", username);
				params.put("objectid", objectid);
				params.put("type", Integer.valueOf(type));
				params.put("title", title);
				params.put("content", content);
				// Expression is passed exactly as the caller gave it, so it may be null in the
				// map.
				params.put("expression", expression);
				// The returned future is discarded. The method returns right after the send and
				// shuts the topology down without waiting for the server.
				actor.send(new RpcMessage(RpcMessageType.SEND_GROUP_MSG, params), sendTimeout,
						TimeUnit.SECONDS);
			}
			if (ct != null)
				ct.shutdown();
		} catch (Exception e) {
			if (ct != null)
				ct.shutdown();
			e.printStackTrace();
			return;
		} finally {
			if (ct != null)
				ct.shutdown();
		}
	}

	/**
	 * Counts group messages for a userid, type and read flag with GET_GROUP_MSG_COUNT. The server
	 * must reply with a Long; another type or a null reply leads to 0L through the catch.
	 */
	public static long getGroupMessageCount(String userid, int type,
			boolean isread) {
		ClientTopology ct = null;
		try {
			ct = getClientTopology();
			Actor actor = ct.getActor(getAddress());
			if (actor != null) {
				Map params = new HashMap();
				params.put("userid", userid);
				params.put("type", Integer.valueOf(type));
				params.put("isread", Boolean.valueOf(isread));
				FutureResult result = (FutureResult) actor.send(
						new RpcMessage(RpcMessageType.GET_GROUP_MSG_COUNT, params), sendTimeout,
						TimeUnit.SECONDS);
				result.await();
				if (result != null) {
					return ((Long) result.getResult()).longValue();
				}
			}
			if (ct != null)
				ct.shutdown();
		} catch (Exception e) {
			if (ct != null)
				ct.shutdown();
			e.printStackTrace();
			return 0L;
		} finally {
			if (ct != null)
				ct.shutdown();
		}
		return 0L;
	}

	/**
	 * Fetches one page of group messages with GET_GROUP_MSG. The raw List cast does not check
	 * element types, so non-Message elements fail only when the caller reads them.
	 */
	public static List<Message> getGroupMessages(String userid, int type,
			boolean isread, int page) {
		ClientTopology ct = null;
		try {
			ct = getClientTopology();
			Actor actor = ct.getActor(getAddress());
			if (actor != null) {
				Map params = new HashMap();
				params.put("userid", userid);
				params.put("type", Integer.valueOf(type));
				params.put("isread", Boolean.valueOf(isread));
				params.put("page", Integer.valueOf(page));
				FutureResult result = (FutureResult) actor.send(
						new RpcMessage(RpcMessageType.GET_GROUP_MSG, params), sendTimeout,
						TimeUnit.SECONDS);
				result.await();
				if (result != null) {
					return ((List) result.getResult());
				}
			}
			if (ct != null)
				ct.shutdown();
		} catch (Exception e) {
			if (ct != null)
				ct.shutdown();
			e.printStackTrace();
			return null;
		} finally {
			if (ct != null)
				ct.shutdown();
		}
		return null;
	}

	/**
	 * Fetches one group message by id with GET_GROUP_MSG_BY_ID. Userid, type and isread are sent
	 * with it, so the same id under different filters may give a different reply.
	 */
	public static Message getGroupMessage(String userid, int type, String id,
			boolean isread) {
		ClientTopology ct = null;
		try {
			ct = getClientTopology();
			Actor actor = ct.getActor(getAddress());
			if (actor != null) {
				Map params = new HashMap();
				params.put("userid", userid);
				params.put("type", Integer.valueOf(type));
				params.put("id", id);
				params.put("isread", Boolean.valueOf(isread));
				FutureResult result = (FutureResult) actor.send(
						new RpcMessage(RpcMessageType.GET_GROUP_MSG_BY_ID, params), sendTimeout,
						TimeUnit.SECONDS);
				result.await();
				if (result != null) {
					return ((Message) result.getResult());
				}
			}
			if (ct != null)
				ct.shutdown();
		} catch (Exception e) {
			if (ct != null)
				ct.shutdown();
			e.printStackTrace();
			return null;
		} finally {
			if (ct != null)
				ct.shutdown();
		}
		return null;
	}

	/**
	 * Deletes one group message with DELETE_GROUP_MSG_BY_ID. False is returned both when the
	 * server replies false and when any error occurs, so the two cases cannot be told apart.
	 */
	public static boolean deleteGroupMessage(String userid, int type,
			String id, boolean isread) {
		ClientTopology ct = null;
		try {
			ct = getClientTopology();
			Actor actor = ct.getActor(getAddress());
			if (actor != null) {
				Map params = new HashMap();
				params.put("userid", userid);
				params.put("type", Integer.valueOf(type));
				params.put("id", id);
				params.put("isread", Boolean.valueOf(isread));
				FutureResult result = (FutureResult) actor.send(
						new RpcMessage(RpcMessageType.DELETE_GROUP_MSG_BY_ID, params), sendTimeout,
						TimeUnit.SECONDS);
				result.await();
				if (result != null) {
					return ((Boolean) result.getResult()).booleanValue();
				}
			}
			if (ct != null)
				ct.shutdown();
		} catch (Exception e) {
			if (ct != null)
				ct.shutdown();
			e.printStackTrace();
			return false;
		} finally {
			if (ct != null)
				ct.shutdown();
		}
		return false;
	}

	/**
	 * Deletes all group messages matching userid, type and isread with
	 * DELETE_ALL_GROUP_MSG_BY_USERID; the Boolean reply is unboxed and false means failure or an
	 * error.
	 */
	public static boolean deleteAllGroupMessage(String userid, int type,
			boolean isread) {
		ClientTopology ct = null;
		try {
			ct = getClientTopology();
			Actor actor = ct.getActor(getAddress());
			if (actor != null) {
				Map params = new HashMap();
				params.put("userid", userid);
				params.put("type", Integer.valueOf(type));
				params.put("isread", Boolean.valueOf(isread));
				FutureResult result = (FutureResult) actor.send(
						new RpcMessage(RpcMessageType.DELETE_ALL_GROUP_MSG_BY_USERID, params), sendTimeout,
						TimeUnit.SECONDS);
				result.await();
				if (result != null) {
					return ((Boolean) result.getResult()).booleanValue();
				}
			}
			if (ct != null)
				ct.shutdown();
		} catch (Exception e) {
			if (ct != null)
				ct.shutdown();
			e.printStackTrace();
			return false;
		} finally {
			if (ct != null)
				ct.shutdown();
		}
		return false;
	}

	/**
	 * Looks up the propertiesUtils bean through ServiceLocator and builds a new topology on each
	 * call; nothing is cached between requests.
	 */
	private static ClientTopology getClientTopology() {
		ClientTopology ct = null;
		try {
			PropertiesUtils propertiesUtils = (PropertiesUtils) ServiceLocator
					.getService("propertiesUtils");
			String host = (String) propertiesUtils.properties.get("rpc.host");
			// A missing or non-numeric rpc.port makes Integer.valueOf throw. The catch below then
			// leaves the method returning null, and the calling method falls back to its default.
			Integer port = Integer.valueOf((String) propertiesUtils.properties
					.get("rpc.port"));
			// With the constants above, the topology uses a one-second communication timeout and a
			// keep-alive every two seconds, retried three times.
			ct = new ClientTopology(host, port.intValue(),
					communicationTimeout, TimeUnit.SECONDS, keepAlive,
					TimeUnit.SECONDS, keepAliveRetries);

			return ct;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds the remote actor address from rpc.host, the parsed rpc.port and RpcMessageType.RPCID.
	 * On any exception it prints the trace and returns null.
	 */
	private static Address getAddress() {
		Address remoteAddr = null;
		try {
			PropertiesUtils propertiesUtils = (PropertiesUtils) ServiceLocator
					.getService("propertiesUtils");
			remoteAddr = Address.newRemoteAddress(
					(String) propertiesUtils.properties.get("rpc.host"),
					Integer.valueOf((String) propertiesUtils.properties
							.get("rpc.port")), RpcMessageType.RPCID);

			return remoteAddr;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
