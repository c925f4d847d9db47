/*
 * A Session kept locally that adds its last synchronisation time as a long.
 */
package com.ralvira.session.local;

import com.ralvira.session.common.Session;

/**
 * 本地session
 */
public class LocalSession extends Session {

	/**
	 * 最后的同步时间
	 */
	private long lastSynTime;

	public long getLastSynTime() {
		return lastSynTime;
	}

	public void setLastSynTime(long lastSynTime) {
		this.lastSynTime = lastSynTime;
	}

}
