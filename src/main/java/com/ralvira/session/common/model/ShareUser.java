/*
 * Holds a shared user's id, name, ztmobileid, ztua and message count as a serializable value
 * object.
 */
package com.ralvira.session.common.model;

import java.io.Serializable;

public class ShareUser implements Serializable{

	private Long userid;
	private String username;

	private Integer ztmobileid;
	
	private String ztua;
	
	private Integer msgCount;

	public Long getUserid() {
		return userid;
	}

	public void setUserid(Long userid) {
		this.userid = userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
	public Integer getMsgCount() {
		return msgCount;
	}

	public void setMsgCount(Integer msgCount) {
		this.msgCount = msgCount;
	}

	public Integer getZtmobileid() {
		return ztmobileid;
	}

	public void setZtmobileid(Integer ztmobileid) {
		this.ztmobileid = ztmobileid;
	}
	
	/**
	 * Falls back to the id as text when username is null or empty; a null id then gives "null".
	 */
	public String getNickName(){
		
		if(this.username != null && !this.username.equals("")){
			return this.username;
		}
		else{
			return this.userid + "";
		}
	}

	public String getZtua() {
		return ztua;
	}

	public void setZtua(String ztua) {
		this.ztua = ztua;
	}
	
}
