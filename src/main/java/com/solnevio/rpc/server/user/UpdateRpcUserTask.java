package com.solnevio.rpc.server.user;

import com.ralvira.modules.spring.ServiceLocator;
import com.solnevio.rpc.common.RpcUser;
import com.solnevio.rpc.common.RpcUserMessage;
import com.solnevio.rpc.server.msg.RpcMsgManager;

import groovy.lang.Closure;

import net.rubyeye.xmemcached.MemcachedClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateRpcUserTask extends Closure {
	private static Logger logger = LoggerFactory.getLogger(UpdateRpcUserTask.class);
	private String rid;
	private RpcUser user;

	public UpdateRpcUserTask(Object... args) {
		super(args);
		if (args instanceof Object[]) {
			rid = (String) args[0];
			user = (RpcUser) args[1];
		}
	}

	public Object call() {
		if (user != null) {
			long userid = user.getUserid();
			logger.info("正在给用户"+userid+"设置消息数");
			String key = "USER_" + userid;
			if (userid > 0) {
				MemcachedClient mc = (MemcachedClient) ServiceLocator
						.getService("memcachedClient");
				RpcMsgManager rpcMsgManager = (RpcMsgManager) ServiceLocator.getService("rpcMsgManager");
				int newMessageCount = rpcMsgManager.getNoReadMsgNum(String.valueOf(userid));
				logger.info("用户:"+userid+"的新消息数："+newMessageCount);
				if (newMessageCount > 0) {
					RpcUserMessage info = new RpcUserMessage();
					info.setUserid(String.valueOf(userid));
					info.setNewMessageCount(newMessageCount);
					try {
						mc.set(key, 1800, info);
						logger.info("把用户："+key+"的消息设置到共享缓存里!~");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}
		return null;
	}
}
