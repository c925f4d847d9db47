/*
 * Runnable that saves one session through the remote session manager; the pool manager reads the
 * session back through getSession when the pool rejects the task.
 */
package com.ralvira.session.common.asnync.save;

import com.ralvira.modules.spring.ServiceLocator;
import com.ralvira.session.common.Session;
import com.ralvira.session.remote.RemoteSession;
import com.ralvira.session.remote.service.RemoteSessionManager;

public class SessionSaveThread implements Runnable {
    private Session session = null;

    public SessionSaveThread() {
    }

    public SessionSaveThread(Session session) {
        this.session = session;
    }

    /**
     * @return the session
     */
    public Session getSession() {
        return session;
    }

    @Override
    public void run() {
        try {
            if (session != null) {
                RemoteSessionManager remoteSessionManager=(RemoteSessionManager)ServiceLocator.getService("remoteSessionManager");
                // The session is cast to RemoteSession; any other type throws, and that error,
                // like a save failure, is only printed.
                remoteSessionManager.save((RemoteSession)session);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
