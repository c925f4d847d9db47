/*
 * Runs two periodic jobs over the session store, each feeding users to the user service in batches
 * of ten. cleanup updates the users of expired registered sessions, deletes those users' rows and
 * then purges expired guest rows. synOnline marks all users offline, then marks again those with
 * any session row. Both managers must be injected through the setters first.
 */
package com.ralvira.session.remote.schedule;

import com.ralvira.session.remote.service.RemoteSessionManager;
import com.ralvira.session.remote.service.UserManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionSchedule {

    private static final Logger logger = LoggerFactory.getLogger(SessionSchedule.class);

    private RemoteSessionManager remoteSessionManager;

    private UserManager userManager;

    public void cleanup() {
        try{
            // At most 5000 rows come back per run, so a larger backlog is worked off over several
            // runs.
            List list = remoteSessionManager.getExpiredSessions();
            logger.info("cleanup: " + list.size() + " expired sessions of users");
            if (!list.isEmpty()){
                // process the expired sessions in batches
                int eachsize = 10;
                int totalsize = list.size();
                // times counts the full batches, and the loop makes one more pass for the
                // remainder: 25 rows give batches 0–10, 10–20 and 20–25, while 20 rows end with an
                // empty subList(20, 20).
                int times = totalsize / eachsize;
                for(int i=0;i<=times;i++) {
                    int start = i*eachsize;
                    int end = i*eachsize + eachsize;
                    if (end > totalsize){
                        end = totalsize;
                    }
                    List batch = list.subList(start, end);
                    // A failed user update is only printed; the rows of that batch are still
                    // deleted.
                    try{
                        userManager.updateExpiredSessionUsers(batch);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    remoteSessionManager.deleteExpiredSessionUsers(batch);
                }
            }
            remoteSessionManager.expireGuests();
        }catch (Exception e){
            logger.error(e.getMessage());
        }
    }

    public void synOnline() {
        // This reset must run before the re-marking below, or users whose sessions are gone would
        // stay online; exceptions here reach the caller.
        userManager.updateUserOffline();
        List list = remoteSessionManager.getOnlineSessionUsers();
        logger.info("synOnline: " + list.size() + " users online");
        if (!list.isEmpty()){
            int eachsize = 10;
            int totalsize = list.size();
            int times = totalsize / eachsize;
            for(int i=0;i<=times;i++) {
                int start = i*eachsize;
                int end = i*eachsize + eachsize;
                if (end > totalsize){
                    end = totalsize;
                }
                List batch = list.subList(start, end);
                userManager.updateOnlineSessionUsers(batch);
            }
        }
    }

    public void setRemoteSessionManager(RemoteSessionManager remoteSessionManager) {
        this.remoteSessionManager = remoteSessionManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }
}
