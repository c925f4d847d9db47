/*
 * Stores ShareUser objects in memcached under the session id with a 30-minute expiry, and keeps a
 * message count on each. The count methods read the user, change its count, then write the whole
 * object back, which renews the 30-minute expiry. Every method catches exceptions, prints them and
 * does not rethrow, so callers see only a missing or default result.
 */
package com.ralvira.session.local.service;

import com.ralvira.session.common.model.ShareUser;

import net.rubyeye.xmemcached.MemcachedClient;

public class ShareUserManager {
    /**
     * Filled by setter injection and used by every method.
     */
    private MemcachedClient memcachedClient;

    public void setMemcachedClient(MemcachedClient memcachedClient) {
        this.memcachedClient = memcachedClient;
    }

    public void resetUser(String sessionId,ShareUser user){
        try{
            if(user!=null){
                // memcached takes the expiry in seconds: 30*60 is 30 minutes. A null user is ignored
                // and leaves the existing entry untouched.
                memcachedClient.set(sessionId, 30*60, user);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void addUser(String sessionId,ShareUser user){
        try{
            if(user!=null){
                // Behaves the same as resetUser, including the overwrite and the 30-minute expiry.
                memcachedClient.set(sessionId, 30*60, user);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public ShareUser getUser(String sessionId){
        try{
            // Waits up to 1000 ms for the reply. A timeout or other failure returns null, the same
            // as a missing key.
            return memcachedClient.get(sessionId,1000L);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public void addMsgCount(String sessionId,int count){
        try{
            ShareUser user = this.getUser(sessionId);
            if(user!=null){
                // Example: a count of 3 plus -5 gives -2, which the check below stores as 0.
                Integer msgCount = user.getMsgCount() + count;
                if(msgCount<0){
                    msgCount = 0;
                }
                user.setMsgCount(msgCount);
                memcachedClient.set(sessionId, 30*60, user);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void subMsgCount(String sessionId,int count){
        try{
            ShareUser user = this.getUser(sessionId);
            if(user!=null){
                // Example: 2 minus 5 gives -3, stored as 0, so the count never goes negative.
                Integer msgCount = user.getMsgCount() - count;
                if(msgCount<0){
                    msgCount = 0;
                }
                user.setMsgCount(msgCount);
                memcachedClient.set(sessionId, 30*60, user);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void clearMsgCount(String sessionId,int count){
        try{
            ShareUser user = this.getUser(sessionId);
            if(user!=null){
                // Resets the count to 0 and renews the 30-minute expiry.
                user.setMsgCount(0);
                memcachedClient.set(sessionId, 30*60, user);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public Integer getMsgCount(String sessionId){
        try{
            ShareUser user = memcachedClient.get(sessionId,1000L);
            if(user!=null){
                return user.getMsgCount().intValue();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // A missing user, or a failed read, reports 0 messages.
        return 0;
    }
}
