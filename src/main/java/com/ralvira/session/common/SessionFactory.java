/*
 * Creates local and remote sessions the same way: a rejected sid is replaced by a newly made one,
 * and both timestamps are set to the same current instant.
 */
package com.ralvira.session.common;

import com.ralvira.session.common.helper.SessionHelper;
import com.ralvira.session.local.LocalSession;
import com.ralvira.session.remote.RemoteSession;

import java.util.Calendar;

public class SessionFactory {

    //缺省session的建立方法
    public static LocalSession createLocalSession(){
        return createLocalSession(SessionHelper.makeSid());
    }

    //根据sid，建立session
    public static LocalSession createLocalSession(String sid){
        // A sid that SessionHelper.isValidateSid rejects is swapped for a fresh one instead of
        // causing a failure.
        if(!SessionHelper.isValidateSid(sid)){
            sid = SessionHelper.makeSid();
        }
        LocalSession session=new LocalSession();
        session.setId(sid);
        session.creationTime = Calendar.getInstance().getTime();
        // Session initializes accessedTime from creationTime while creationTime is still null, so
        // accessedTime has to be set again here.
        session.accessedTime = session.creationTime;
        return session;
    }
    //缺省session的建立方法
    public static RemoteSession createRemoteSession(){
        return createRemoteSession(SessionHelper.makeSid());
    }

    //根据sid，建立session
    public static RemoteSession createRemoteSession(String sid){
        if(!SessionHelper.isValidateSid(sid)){
            sid = SessionHelper.makeSid();
        }
        RemoteSession session=new RemoteSession();
        session.setId(sid);
        session.creationTime = Calendar.getInstance().getTime();
        session.accessedTime = session.creationTime;
        return session;
    }
}
