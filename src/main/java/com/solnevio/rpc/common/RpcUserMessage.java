package com.solnevio.rpc.common;

import java.io.Serializable;

public class RpcUserMessage implements Serializable {
	private String userid;
	private Integer newMessageCount = 0;

	public Integer getNewMessageCount() {
		if(newMessageCount==null){
			return 0;
		}
		return newMessageCount;
	}

	public void setNewMessageCount(Integer newMessageCount) {
		this.newMessageCount = newMessageCount;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}
}
