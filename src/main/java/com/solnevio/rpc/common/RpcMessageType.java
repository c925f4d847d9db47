package com.solnevio.rpc.common;

public class RpcMessageType {
	public static final String RPCID = "SOLNEVIO_RPC";
	public static final int USER_LOGIN_MESSAGE = 1;
	public static final int USER_LOGIN_BY_RID_MESSAGE = 2;
	public static final int USER_LOGIN_BY_MOBILE_MESSAGE = 3;
	public static final int UPDATE_RPCUSER_MSG_COUNT = 4;
	public static final int UPDATE_RPCUSER_MOB = 5;
	public static final int GET_RPCUSER_MSG_COUNT = 6;
	public static final int GET_RPCUSER_MSG_COUNT_BYRID = 7;
	public static final int SEND_GROUP_MSG = 8;
    public static final int GET_GROUP_MSG_COUNT =9;
    public static final int GET_GROUP_MSG = 10;
    public static final int GET_GROUP_MSG_BY_ID = 11;
    public static final int DELETE_GROUP_MSG_BY_ID = 12;
    public static final int DELETE_ALL_GROUP_MSG_BY_USERID = 13;
    public static final int GET_ALL_MSG_COUNT = 14;
}
