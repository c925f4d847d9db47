/*
 * Syncs one session message with the remote store. When the local ehcache holds a session for the
 * message's sid, it either refreshes the remote access time or creates and saves a remote session
 * from the message's user fields if the remote side has none. Beans are fetched by name through
 * ServiceLocator on each run, and failures are printed rather than thrown.
 */
package com.ralvira.session.common.asnync;

import com.ralvira.modules.spring.ServiceLocator;
import com.ralvira.session.local.LocalSession;
import com.ralvira.session.local.service.LocalSessionManager;
import com.ralvira.session.remote.RemoteSession;
import com.ralvira.session.remote.service.RemoteSessionManager;

import net.sf.ehcache.Element;

public class MessageThread implements Runnable {
	private SessionMessage message;
	public MessageThread(){
	}
	public MessageThread(SessionMessage message){
		this.message = message;
	}
	/**
	 * @return the message
	 */
	public SessionMessage getMessage() {
		return message;
	}
	/**
	 * @param message the message to set
	 */
	public void setMessage(SessionMessage message) {
		this.message = message;
	}
	@Override
	public void run() {
        // The message must be set, by the constructor or setMessage, before run is called, because
        // its fields are read here outside the try block.
        String sid= getMessage().getSid();
        long userId=getMessage().getUserid();
        String username=getMessage().getUsername();
        String module=getMessage().getModule();
        LocalSessionManager localSessionManager=(LocalSessionManager)ServiceLocator.getService("localSessionManager");
        try {
            Element element = localSessionManager.getCache().get(sid);
            if (element != null) {
                Object o = element.getObjectValue();
                if (o != null) {
                    RemoteSessionManager remoteSessionManager=(RemoteSessionManager)ServiceLocator.getService("remoteSessionManager");
                    // Defaults to true, so if checkExist throws, the remote session is assumed to
                    // exist and only its access time is updated, instead of a new session being
                    // saved.
                    boolean check=true;
                    try{
                        check=remoteSessionManager.checkExist(sid);
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }                    
                    if(check){
                        LocalSession session = (LocalSession) o;
                        long nowTime=System.currentTimeMillis();
                        remoteSessionManager.updateSessionAccessTime(sid,module);
                        session.setLastSynTime(nowTime);
                        // The session, now stamped with the sync time, is put back under the same
                        // sid so the cache entry carries the new lastSynTime.
                        Element ele = new Element(sid, session);
                        localSessionManager.getCache().put(ele);
                    }  else{
                        RemoteSession newSession=(RemoteSession)remoteSessionManager.createEmptySession(sid);
                        newSession.setUserId(userId);
                        newSession.setUsername(username);
                        newSession.setModule(module);
                        try{
                            remoteSessionManager.save(newSession);
                        } catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

}
