/*
 * Serializable holder for a key/value string pair, with a parent reference to another pair that
 * callers set directly.
 */
package com.valtebex.yfhybus.entity;

import java.io.Serializable;

/**
 * 键值对实体类
 */
public class KeyValueEntity implements Serializable
{

    private static final long serialVersionUID = -1643544544654L;

    public String key;

    public String value;

    /** 父实体 */
    public KeyValueEntity parent;

    public KeyValueEntity()
    {

    }

    public KeyValueEntity(String mkey, String mvalue)
    {
        this.key = mkey;
        this.value = mvalue;
    }
}
