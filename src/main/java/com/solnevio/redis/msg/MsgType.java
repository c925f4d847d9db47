package com.solnevio.redis.msg;

/**
 * 消息类型
 * 
 * @ClassName: MsgType
 */
public class MsgType {
	/**
	 * These values choose the per-user key suffix in MessageServer and the keys of its count map.
	 */
	public final static int SYSTEM_MESSAGE_TYPE = 0;// 系统群发消息
	public final static int FAMILY_MESSAGE_TYPE = 1;// 家族群发消息
	public final static int SAMELOVEPOND_MESSAGE_TYPE = 2;// 同爱池群发消息
	public final static int FRIEND_MESSAGE_TYPE = 3;// 好友消息
}
