package com.solnevio.redis.msg;

import groovy.lang.Closure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class MsgServerTask extends Closure {
	private static Logger logger = LoggerFactory
			.getLogger(MsgServerTask.class);
	private String userid;
	private String username;
	private String objectid;
	private String title;
	private String content;
	private int type;
	private String expression;

	/**
	 * args needs seven entries in this order: userid, username, objectid, type as Integer, title,
	 * content, expression.
	 */
	public MsgServerTask(Object[] args) {
		super(args);
		if (args instanceof Object[]) {
			userid = (String) args[0];
			username = (String) args[1];
			objectid = (String) args[2];
			type = (Integer) args[3];
			title = (String) args[4];
			content = (String) args[5];
			expression = (String) args[6];
		}
	}

	@Override
	public Object call() {
		// Only the three group types send anything. FRIEND_MESSAGE_TYPE or any other value does
		// nothing.
		switch (type) {
		case MsgType.SYSTEM_MESSAGE_TYPE:
			MessageServer.sendSystemMessage(userid, username, title, content,
					expression);
			break;
		case MsgType.FAMILY_MESSAGE_TYPE:
			MessageServer.sendFamilyMessage(userid, username, objectid, title,
					content, expression);
			break;
		case MsgType.SAMELOVEPOND_MESSAGE_TYPE:
			MessageServer.sendSamelovePondMessage(userid, username, objectid,
					title, content, expression);
			break;
		}
		return null;
	}

}
