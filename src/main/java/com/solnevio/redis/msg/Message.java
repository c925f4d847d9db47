/*
 * Serializable bean made only of fields and accessors, so default Java serialization writes every
 * field to bytes. All the fields are strings except type.
 */
package com.solnevio.redis.msg;

import java.io.Serializable;

/**
 * A group message, stored in Redis under its id.
 */
public class Message implements Serializable {
	private String id;
	/**
	 * A String here, unlike the long userid in SessionMessage.
	 */
	private String userid;
	private String username;
	/**
	 * Carries no rule of its own, and its meaning comes from the code that stores and reads
	 * messages.
	 */
	private String objectid;
	private String title;
	private String content;
	private String expression;
	/**
	 * A primitive int, so a message whose type was never set reads as 0.
	 */
	private int type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getObjectid() {
		return objectid;
	}

	public void setObjectid(String objectid) {
		this.objectid = objectid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
