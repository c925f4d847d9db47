/*
 * A session that can push itself to the session store: each sync path looks up the bean named
 * "remoteSessionManager" at call time and hands it the whole session. That bean rewrites the row
 * under the current id, or, with doSynAndSid, also moves it to the rid.
 */
package com.ralvira.session.remote;

import com.ralvira.modules.spring.ServiceLocator;
import com.ralvira.session.common.Session;
import com.ralvira.session.remote.service.RemoteSessionManager;

public class RemoteSession extends Session {

    public void setAttribute(String name, Object value, boolean sync) {
        super.setAttribute(name, value);
        if (sync){
            RemoteSessionManager remoteSessionManager = (RemoteSessionManager) ServiceLocator.getService("remoteSessionManager");
            remoteSessionManager.update(this);
        }

    }

    public void doSyn(){
        RemoteSessionManager remoteSessionManager = (RemoteSessionManager) ServiceLocator.getService("remoteSessionManager");
        remoteSessionManager.update(this);
    }

    public void doSynAndSid(){
        RemoteSessionManager remoteSessionManager = (RemoteSessionManager) ServiceLocator.getService("remoteSessionManager");
        remoteSessionManager.updateAndSid(this);
    }
}
