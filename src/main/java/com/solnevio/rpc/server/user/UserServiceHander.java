/*
 * Keeps user records in a shared memcached cache in step with logins and message-count changes.
 * Every method looks up the memcached client through ServiceLocator on each call, reads entries
 * with a 1000 ms timeout and writes them back with an 1800 second expiry. Two key spaces are used:
 * RpcUser entries keyed by the raw rid, and RpcUserMessage entries keyed by "USER_" plus the
 * userid. When a rid is not in the cache, the login goes to the RpcUserManager service, caches the
 * result and starts an UpdateRpcUserTask in parallel through GPars. Cache exceptions are printed
 * and swallowed, so callers get 0 or null instead.
 */
package com.solnevio.rpc.server.user;

import com.ralvira.modules.spring.ServiceLocator;
import com.ralvira.session.common.helper.SessionHelper;
import com.solnevio.rpc.common.RpcUser;
import com.solnevio.rpc.common.RpcUserMessage;

import groovy.lang.Closure;

import groovyx.gpars.Asynchronizer;

import net.rubyeye.xmemcached.MemcachedClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserServiceHander{
	private static Logger logger = LoggerFactory.getLogger(UserServiceHander.class);
	/**
	 * Reads the RpcUserMessage, changes its count and writes it back. A missing entry, a null
	 * msgCount (the unboxing throws inside the try) or a cache error all return 0, the same value
	 * as a real reset.
	 */
	public static Integer updateRpcUserMsgCountByUserId(String userid,Integer msgCount){
		//修改RpcUserMessage对象的newMessageCount属性与共享缓存上同步
		MemcachedClient memcachedClient = (MemcachedClient)ServiceLocator.getService("memcachedClient");
		try {			
			String memKey = "USER_"+userid;
			RpcUserMessage rpcUserMessage = memcachedClient.get(memKey,1000);
			logger.info("从共享缓存里获得用户信息:userid:"+userid+",用户:"+rpcUserMessage);
			if(rpcUserMessage != null){
				logger.info("从共享缓存里获得用户信息:id:"+rpcUserMessage.getUserid()+",name:"+rpcUserMessage.getNewMessageCount());
				int count = rpcUserMessage.getNewMessageCount();
				// A delta of 0 means reset rather than no change. Otherwise the count is added and
				// clamped at 0: with a cached 3 and msgCount -5, the sum is -2 and 0 is stored.
				if(msgCount==0){
					count = 0;
				}else{
					count += msgCount;
					if(count < 0){
						count = 0;
					}
				}
				rpcUserMessage.setNewMessageCount(count);
				// Each write starts a new 1800 second expiry, so an active user's entry keeps
				// living.
				memcachedClient.set(memKey, 1800, rpcUserMessage);
				return count;			
			}
		} catch (Exception e) {
				e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Same read, adjust, clamp and write cycle as updateRpcUserMsgCountByUserId, but on the
	 * RpcUser entry stored directly under the rid.
	 */
	public static Integer updateRpcUserMsgCount(String rid,Integer msgCount){
		//修改RpcUser对象的msgcount属性与共享缓存上同步
		MemcachedClient memcachedClient = (MemcachedClient)ServiceLocator.getService("memcachedClient");
		try {			
			RpcUser rpcUser = memcachedClient.get(rid,1000);
			logger.debug("从共享缓存里获得用户信息:rid:"+rid+",用户:"+rpcUser);
			if(rpcUser != null){
				logger.debug("从共享缓存里获得用户信息:id:"+rpcUser.getRid()+",name:"+rpcUser.getNickName());
				int count = rpcUser.getMsgCount();
				if(msgCount==0){
					count = 0;
				}else{
					count += msgCount;
					if(count < 0){
						count = 0;
					}
				}
				rpcUser.setMsgCount(count);
				memcachedClient.set(rid, 1800, rpcUser);
				return count;			
			}
		} catch (Exception e) {
				e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Returns the given ztmobileid whenever the rid is cached, whether or not a write took place,
	 * and 0 on a miss or error.
	 */
	public static Integer updateRpcUserMobile(String rid,Integer ztmobileid , String ztua){
		//修改RpcUser对象的ztmobileid属性与共享缓存上同步
		MemcachedClient memcachedClient = (MemcachedClient)ServiceLocator.getService("memcachedClient");
		try {			
			RpcUser rpcUser = memcachedClient.get(rid,1000);
			if(rpcUser != null){
				Integer preztmobileid = rpcUser.getZtmobileid();
				logger.debug("set new ztmobileid to memcached:"+ztmobileid);
				if(preztmobileid!=ztmobileid){					
					rpcUser.setZtmobileid(ztmobileid);
					logger.debug("set new ztmobileid to memcached success!");
					memcachedClient.set(rid, 1800, rpcUser);
				}
				return ztmobileid;			
			}
		} catch (Exception e) {
				e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * The cache is tried first and a hit returns at once. A cache error is treated as a miss, so
	 * the manager lookup below still runs.
	 */
	public static RpcUser dologin(String rid){
		MemcachedClient memcachedClient = (MemcachedClient)ServiceLocator.getService("memcachedClient");
		
		RpcUser rpcUser = null;
		try{
			rpcUser=memcachedClient.get(rid, 1000);
			if(rpcUser!=null){
				logger.info("根据RID登录的时候从共享缓存取用户:"+rpcUser+",userid:"
						+rpcUser.getUserid()+",username:"+rpcUser.getNickName());
				return rpcUser;
			}
		}catch (Exception e1) {
			e1.printStackTrace();
		}
	
		// Only a rid that SessionHelper accepts and that is exactly 19 characters long reaches the
		// manager. Any other rid returns null.
		if(SessionHelper.isValidateSid(rid) && rid.length()==19){
			RpcUserManager um = (RpcUserManager)ServiceLocator.getService("rpcUserManager");
			rpcUser = um.dologin(rid);
			try{
				if(rpcUser!=null){
					memcachedClient.set(rid, 1800, rpcUser);
				}
			}catch (Exception e1) {
				e1.printStackTrace();
			}
			try{
				// The background update runs only for a positive userid. A cache write failure
				// above does not stop it.
				if(rpcUser!=null && rpcUser.getUserid()>0){
					Asynchronizer.startInParallel(new UpdateRpcUserTask(rid,rpcUser));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return rpcUser;
	}
	
	/**
	 * A successful login is cached under "rid:" plus account and password, and also under the
	 * returned rid if that rid passes the same 19-character check used when logging in by rid.
	 */
	public static RpcUser dologin(String account,String password){
		MemcachedClient memcachedClient = (MemcachedClient)ServiceLocator.getService("memcachedClient");
		RpcUserManager um = (RpcUserManager)ServiceLocator.getService("rpcUserManager");
		RpcUser rpcUser = um.dologin(account,password);
		try{
			if(rpcUser!=null){
				String sessionKey = "rid:"+account+password;
				memcachedClient.set(sessionKey, 1800, rpcUser);
				String rid = rpcUser.getRid();
				if(SessionHelper.isValidateSid(rid) && rid.length()==19){
					memcachedClient.set(rid, 1800, rpcUser);
					try{
						if(rpcUser!=null && rpcUser.getUserid()>0){
							Asynchronizer.startInParallel(new UpdateRpcUserTask(rid,rpcUser));
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}catch (Exception e1) {
			e1.printStackTrace();
		}
		return rpcUser;
	}
	
	/**
	 * Same caching and background update as dologin(account, password), but the user comes from
	 * the manager's mobile login.
	 */
	public static RpcUser dologinWithMobile(String account,String password){
		MemcachedClient memcachedClient = (MemcachedClient)ServiceLocator.getService("memcachedClient");
		RpcUserManager um = (RpcUserManager)ServiceLocator.getService("rpcUserManager");
		RpcUser rpcUser = um.dologinWithMobile(account,password);
		try{
			if(rpcUser!=null){
				String sessionKey = "rid:"+account+password;
				memcachedClient.set(sessionKey, 1800, rpcUser);
				String rid = rpcUser.getRid();
				if(SessionHelper.isValidateSid(rid) && rid.length()==19){
					memcachedClient.set(rid, 1800, rpcUser);
					try{
						if(rpcUser!=null && rpcUser.getUserid()>0){
							Asynchronizer.startInParallel(new UpdateRpcUserTask(rid,rpcUser));
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}catch (Exception e1) {
			e1.printStackTrace();
		}
		return rpcUser;
	}
	
	/**
	 * Returns null on a cache miss or error.
	 */
	public static RpcUserMessage getRpcUserMessage(String userid){
		MemcachedClient memcachedClient = (MemcachedClient)ServiceLocator.getService("memcachedClient");
		try {			
			String memKey = "USER_"+userid;
			return memcachedClient.get(memKey,1000);
		} catch (Exception e) {
				e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Goes from rid to userid through the RpcUser entry, loading the user through the manager on a
	 * miss, then reads the message entry. That entry is never created here, so the result can be
	 * null even for a valid user.
	 */
	public static RpcUserMessage getRpcUserMessageByRid(String rid){
		MemcachedClient memcachedClient = (MemcachedClient)ServiceLocator.getService("memcachedClient");
		try {
			String userid = "";
			RpcUser rpcUser = memcachedClient.get(rid, 1000);
			if(rpcUser==null){
				RpcUserManager um = (RpcUserManager)ServiceLocator.getService("rpcUserManager");
				rpcUser = um.dologin(rid);
				Asynchronizer.startInParallel(new UpdateRpcUserTask(rid,rpcUser));
			}
			if(rpcUser==null) return null;
			userid = String.valueOf(rpcUser.getUserid());
			String memKey = "USER_"+userid;
			RpcUserMessage rpcUserMessage = memcachedClient.get(memKey,1000);					
			return rpcUserMessage;
		} catch (Exception e) {
				e.printStackTrace();
		}
		return null;
	}
}
