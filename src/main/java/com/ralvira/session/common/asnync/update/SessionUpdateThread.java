/*
 * Carries one session to a pool thread; when run, it casts the session to RemoteSession and calls
 * doSynAndSid, and does nothing if the session is null.
 */
package com.ralvira.session.common.asnync.update;

import com.ralvira.session.common.Session;
import com.ralvira.session.remote.RemoteSession;

public class SessionUpdateThread implements Runnable{
	private Session session=null;
	
	public SessionUpdateThread(){
		
	}
	public SessionUpdateThread(Session session){
		this.session=session;
	}
	public Session getSession(){
		return this.session;
		
	}
	
	public void run() {
		if(session!=null){
			RemoteSession remoteSession=(RemoteSession)session;
			remoteSession.doSynAndSid();
		}

	}

}
