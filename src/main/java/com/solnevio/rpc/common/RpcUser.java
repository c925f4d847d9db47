package com.solnevio.rpc.common;

import java.io.Serializable;

public class RpcUser implements Serializable {
    private Long userid;
    private String rid;
    private String username;
    private Integer ztmobileid = 0;
    private Integer msgCount = 0;

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public Long getUserid() {
        return userid;
    }

    public void setUserid(Long userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Integer getMsgCount() {
        return msgCount;
    }

    public void setMsgCount(Integer msgCount) {
        this.msgCount = msgCount;
    }

    public Integer getZtmobileid() {
        return ztmobileid;
    }

    public void setZtmobileid(Integer ztmobileid) {
        this.ztmobileid = ztmobileid;
    }

    public String getNickName() {
        if (this.username == null || this.username.equals(""))
            return userid + "";
        return username;
    }
}
