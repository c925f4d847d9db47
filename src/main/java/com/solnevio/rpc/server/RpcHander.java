package com.solnevio.rpc.server;

import com.googlecode.actorom.annotation.OnMessage;
import com.solnevio.redis.msg.MessageServer;
import com.solnevio.redis.msg.MsgServerTask;
import com.solnevio.redis.msg.MsgType;
import com.solnevio.rpc.common.RpcMessage;
import com.solnevio.rpc.common.RpcMessageType;
import com.solnevio.rpc.common.RpcUser;
import com.solnevio.rpc.common.RpcUserMessage;
import com.solnevio.rpc.server.user.UpdateRpcUserTask;
import com.solnevio.rpc.server.user.UserServiceHander;

import groovyx.gpars.Asynchronizer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcHander implements Serializable {

	private static Logger logger = LoggerFactory.getLogger(RpcHander.class);


	@OnMessage(type = RpcMessage.class)
	public Object onMessage(RpcMessage message) {
		switch (message.getId()) {
		case RpcMessageType.USER_LOGIN_MESSAGE:
			logger.info("RPC服务器正在处理用户登录(用户名登录)!");
			Map params = message.getParams();
			if (params != null) {
				RpcUser user = UserServiceHander.dologin((String) params.get("username"), (String) params.get("password"));
				if (user != null)
					logger.info("RpcUser:" + "" + ",rid:" + user.getRid() + ",name:"
							+ user.getNickName());
				return user;

			}
			break;
		case RpcMessageType.USER_LOGIN_BY_RID_MESSAGE:
			logger.info("RPC服务器正在处理用户登录(RID登录)!");
			Map params2 = message.getParams();
			if (params2 != null) {
				RpcUser user = UserServiceHander.dologin((String) params2.get("rid"));
				if (user != null)
					logger.info("RpcUser:" + "" + ",rid:" + user.getRid() + ",name:"
							+ user.getNickName());
				return user;
			}
			break;
		case RpcMessageType.USER_LOGIN_BY_MOBILE_MESSAGE:
			logger.info("RPC服务器正在处理用户登录(手机号登录)!");
			Map params3 = message.getParams();
			if (params3 != null) {
				RpcUser user = UserServiceHander.dologinWithMobile((String) params3.get("mobile"), (String) params3.get("password"));
				if (user != null)
					logger.info("RpcUser:" + "" + ",rid:" + user.getRid() + ",name:"
							+ user.getNickName());
				return user;
			}
			break;
		case RpcMessageType.UPDATE_RPCUSER_MSG_COUNT:
			logger.info("RPC服务器正在处理用户新消息数!");
			Map params4 = message.getParams();
			if (params4 != null) {
				String userid = (String) params4.get("userid");
				Integer count = (Integer) params4.get("count");
				logger.info("onMessage()->UPDATE_RPCUSER_MSG_COUNT:userid:" + userid + ",count:" + count);
				if (userid == null)
					return UserServiceHander.updateRpcUserMsgCount((String) params4.get("rid"), count);
				return UserServiceHander.updateRpcUserMsgCountByUserId(userid, count);
			}
			break;
		case RpcMessageType.UPDATE_RPCUSER_MOB:
			Map params5 = message.getParams();
			if (params5 != null) {
				String rid = (String) params5.get("rid");
				Integer mobileid = (Integer) params5.get("mobileid");
				String ztua = (String) params5.get("ztua");
				return UserServiceHander.updateRpcUserMobile(rid, mobileid, ztua);
			}
			break;
		case RpcMessageType.GET_RPCUSER_MSG_COUNT:
			 Map params6 = message.getParams();
			if (params6 != null) {
				String userid6 = (String) params6.get("userid");
				RpcUserMessage info = UserServiceHander.getRpcUserMessage(userid6);
				if (info != null) {
					return info.getNewMessageCount();
				} else {
					// not cached yet: load the unread count in the background
					RpcUser user = new RpcUser();
					user.setUserid(Long.valueOf(userid6));
					Object[] taskArgs = { "", user };
					Asynchronizer.startInParallel(new UpdateRpcUserTask(taskArgs));
				}
			}
			return 0;
		case RpcMessageType.GET_RPCUSER_MSG_COUNT_BYRID:
			 Map params7 = message.getParams();
			if (params7 != null) {
				String rid7 = (String) params7.get("rid");
				RpcUserMessage info = UserServiceHander.getRpcUserMessageByRid(rid7);
				if (info != null)
					return info.getNewMessageCount();
			}
			return 0;
		case RpcMessageType.SEND_GROUP_MSG:
			Map params8 = message.getParams();
			if (params8 != null) {
				String userid8 = (String) params8.get("userid");
				String username8= (String) params8.get("username");
				String objectid8= (String) params8.get("objectid");
				int messagetype8= (Integer) params8.get("type");
				String title8= (String) params8.get("title");
				String content8= (String) params8.get("content");
				String expression8= (String) params8.get("expression");
				Object[] parameters ={userid8,username8,objectid8,messagetype8,title8,content8,expression8};
				Asynchronizer.startInParallel(new MsgServerTask(parameters));
			}
			return null;
		case RpcMessageType.GET_GROUP_MSG_COUNT:
			Map params9 = message.getParams();
			if (params9 != null){
				String userid9 = (String) params9.get("userid");
				Integer messagetype9= (Integer) params9.get("type");
				Boolean isRead = (Boolean) params9.get("isread");
				return MessageServer.getGroupMessageCount(userid9,messagetype9,isRead);
			}
			return 0;
		case RpcMessageType.GET_GROUP_MSG:
			Map params10= message.getParams();
			if(params10!=null){
				String userid10 = (String)params10.get("userid");
				Integer messagetype10 = (Integer)params10.get("type");
				Boolean isRead =  (Boolean) params10.get("isread");
				Integer pagenum =  (Integer) params10.get("page");
				return MessageServer.getGroupMessages(userid10, messagetype10, isRead, pagenum);
			}
			return null;
		case RpcMessageType.GET_GROUP_MSG_BY_ID:
			Map params11= message.getParams();
			if(params11!=null){
				String userid11 = (String)params11.get("userid");
				Integer messagetype11 = (Integer)params11.get("type");
				Boolean isRead11 =  (Boolean) params11.get("isread");
				String msgid =  (String) params11.get("id");
				return MessageServer.getGroupMessage(userid11, messagetype11, msgid, isRead11);
			}
			return null;
		case RpcMessageType.DELETE_GROUP_MSG_BY_ID:
			Map params12= message.getParams();
			if(params12!=null){
				String userid12 = (String)params12.get("userid");
				Integer messagetype12 = (Integer)params12.get("type");
				String msgid12 =  (String) params12.get("id");
				Boolean isRead12 =  (Boolean) params12.get("isread");
				return MessageServer.deleteGroupMessage(userid12, messagetype12, msgid12,isRead12);
			}
			return false;
		case RpcMessageType.DELETE_ALL_GROUP_MSG_BY_USERID:
			Map params13= message.getParams();
			if(params13!=null){
				String userid13 = (String)params13.get("userid");
				Integer messagetype13 = (Integer)params13.get("type");
				Boolean isRead13 =  (Boolean) params13.get("isread");
				return MessageServer.deleteAllGroupMessage(userid13, messagetype13,isRead13);
			}
			return false;
		case RpcMessageType.GET_ALL_MSG_COUNT:
			Map msgCount = new HashMap();
			 Map params14 = message.getParams();
				if (params14 != null) {
					String userid14 = (String) params14.get("userid");
					RpcUserMessage info = UserServiceHander.getRpcUserMessage(userid14);
					if (info != null) {
						long icount = info.getNewMessageCount();
						msgCount.put(MsgType.FRIEND_MESSAGE_TYPE, icount);
					} else {
						msgCount.put(MsgType.FRIEND_MESSAGE_TYPE, 0L);
						RpcUser user = new RpcUser();
						user.setUserid(Long.valueOf(userid14));
						Object[] taskArgs = { "", user };
						Asynchronizer.startInParallel(new UpdateRpcUserTask(taskArgs));
					}
					long familyCount = MessageServer.getGroupMessageCount(userid14, MsgType.FAMILY_MESSAGE_TYPE, false);
					msgCount.put(MsgType.FAMILY_MESSAGE_TYPE, familyCount);
					long samelovepondCount = MessageServer.getGroupMessageCount(userid14, MsgType.SAMELOVEPOND_MESSAGE_TYPE, false);
					msgCount.put(MsgType.SAMELOVEPOND_MESSAGE_TYPE, samelovepondCount);
				}
			return msgCount;
		}
		return null;
	}

}
