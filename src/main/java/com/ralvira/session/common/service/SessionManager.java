/*
 * Creates empty sessions, with or without a given sid.
 */
package com.ralvira.session.common.service;

import com.ralvira.session.common.Session;

public interface SessionManager{
	public Session createEmptySession();
	public Session createEmptySession(String sid);
}
