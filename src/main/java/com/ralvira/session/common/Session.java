package com.ralvira.session.common;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.WriteAbortedException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base session state shared by local and remote sessions. Attributes live in a ConcurrentHashMap,
 * so neither a null name nor a null value can be stored.
 */
public abstract class Session {
    //id
    protected String id;
    //当前用户id
    protected Long userId = 0L;
    //当前用户名
    protected String username;
    //外部缓存数据
    protected byte[] data;
    //创建、最后访问时间
    protected Date creationTime;
    protected Date accessedTime = creationTime;
    // 模块名
    protected String module;
    // 跨域标识
    protected String rid;
    //用于返回字符串
    protected static final String[] EMPTY_ARRAY = new String[0];
    //用于存储内部数据
    protected Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
    //会话标识的参数名
    public static final String SID_NAME = "rid";
    //长度，存储与客户端之间唯一标识的cookie中
    public final static int SID_LENGTH = 32;
    
    public final static String CHECK_COOKIE_NAME = "CookieSupported";

    /**
     * Marker written in place of a value that fails to serialize; readObject drops any pair
     * carrying it.
     */
    protected final static String NOT_SERIALIZED = "___NOT_SERIALIZABLE_EXCEPTION___";

    /**
     * Reads the layout written by writeObject: an Integer count, then that many key, value pairs.
     * Pairs are added to the existing map, and pairs holding the NOT_SERIALIZED marker are
     * skipped, so those attributes are not restored.
     */
    @SuppressWarnings("unchecked")
	public void readObject(ObjectInputStream stream)
            throws ClassNotFoundException, IOException {
        Object obj = null;
        int size, i;
        String key = null;
        // A count of zero or less reads no pairs.
        size = ((Integer) stream.readObject()).intValue();
        if (size > 0) {
            for (i = 0; i < size; i++) {
                key = (String) stream.readObject();
                try {
                    obj = stream.readObject();
                } catch (WriteAbortedException e) {
                    // writeObject failed on this value and wrote the marker after it
                    obj = stream.readObject();
                }
                if (obj instanceof String && obj.equals(NOT_SERIALIZED))
                    continue;
                attributes.put(key, obj);
            }
        }
    }

    /**
     * Writes an Integer count followed by key, value pairs. Null values are skipped, and values
     * that are not Serializable are removed from this session, so writing also changes the live
     * attribute map.
     */
    @SuppressWarnings("unchecked")
	public void writeObject(ObjectOutputStream stream)
            throws IOException {
        String key = null;
        Object obj = null;
        String[] keys = keys();
        ArrayList keptKeys = new ArrayList();
        ArrayList keptValues = new ArrayList();
        for (int i = 0; i < keys.length; i++) {
            obj = attributes.get(keys[i]);
            if (obj == null)
                continue;
            if (!(obj instanceof Serializable))
                removeAttribute(keys[i]);
            else {
                keptKeys.add(keys[i]);
                keptValues.add(obj);
            }
        }
        // The count covers only the kept keys, so it matches the number of pairs written below.
        int size = keptKeys.size();
        stream.writeObject(new Integer(size));
        for (int i = 0; i < size; i++) {
            key = (String) keptKeys.get(i);
            stream.writeObject(key);
            // If a value still fails to serialize, the stream records the aborted write and the
            // marker string follows it, so each key keeps a value slot that readObject skips.
            try {
                stream.writeObject(keptValues.get(i));
            } catch (NotSerializableException e) {
                stream.writeObject(NOT_SERIALIZED);
            }
        }
    }


    //获得存储的键值
    public String[] keys() {
        // Snapshot of the current keys; later map changes do not alter the returned array.
        return attributes.keySet().toArray(EMPTY_ARRAY);
    }


    /**
     * A null name returns null here, because ConcurrentHashMap.get throws on a null key.
     */
    public Object getAttribute(String name) {
        if (name == null)
            return null;
        else
            return attributes.get(name);
    }

    /**
     * Live view backed by the map, not a copy.
     */
    public Set getAttributeNames() {
        return attributes.keySet();
    }

    public Object getValue(String name) {
        return getAttribute(name);
    }

    public String[] getValueNames() {
        return keys();
    }

    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public void removeValue(String name) {
        removeAttribute(name);
    }

    /**
     * ConcurrentHashMap throws NullPointerException for a null name or value.
     */
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    /**
     * Getter for property id
     *
     * @return Value of property id.
     */
    public String getId() {
        return id;
    }

    /**
     * Setter for property id.
     *
     * @param id New value of property id.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Getter for property userId.
     *
     * @return Value of property userId.
     */
    public Long getUserId() {
        return userId;
    }

    /**
     * Setter for property userId.
     *
     * @param userId New value of property userId.
     */
    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * Getter for property username.
     *
     * @return Value of property username.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Setter for property username.
     *
     * @param username New value of property username.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Getter for property data.
     *
     * @return Value of property data.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Setter for property data.
     *
     * @param data New value of property data.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Getter for property module.
     *
     * @return Value of property module.
     */
    public String getModule() {
        return module;
    }

    /**
     * Setter for property module.
     *
     * @param module New value of property module.
     */
    public void setModule(String module) {
        this.module = module;
    }

    /**
     * Getter for property creationTime.
     *
     * @return Value of property creationTime.
     */
    public Date getCreationTime() {
        return creationTime;
    }

    /**
     * Setter for property creationTime.
     *
     * @param creationTime New value of property creationTime.
     */
    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * Getter for property accessedTime.
     *
     * @return Value of property accessedTime.
     */
    public Date getAccessedTime() {
        return accessedTime;
    }

    /**
     * Setter for property accessedTime.
     *
     * @param accessedTime New value of property accessedTime.
     */
    public void setAccessedTime(Date accessedTime) {
        this.accessedTime = accessedTime;
    }

    /**
     * Getter for property rid.
     *
     * @return Value of property rid.
     */
    public String getRid() {
        return rid;
    }

    /**
     * Setter for property rid.
     *
     * @param rid New value of property rid.
     */
    public void setRid(String rid) {
        this.rid = rid;
    }
}
