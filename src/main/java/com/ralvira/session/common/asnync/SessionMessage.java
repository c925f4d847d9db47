/*
 * Plain value object that AsyncMessagePoolManager wraps in a MessageThread, and that it puts back
 * on its own queue for a later retry when the pool rejects that task.
 */
package com.ralvira.session.common.asnync;

/**
 * A session to sync with the remote store: its id, user and module.
 */
public class SessionMessage {
	private String sid;
	/**
	 * A primitive long, so an unset user reads as 0 rather than null.
	 */
	private long userid;
	private String username;
	private String module;

	/**
	 * Leaves userid at 0 and the strings null until the setters fill them in.
	 */
	public SessionMessage() {
	}

	public SessionMessage(String sid, long userid, String username, String module) {
		this.sid = sid;
		this.userid = userid;
		this.username = username;
		this.module = module;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public long getUserid() {
		return userid;
	}

	public void setUserid(long userid) {
		this.userid = userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}
}
