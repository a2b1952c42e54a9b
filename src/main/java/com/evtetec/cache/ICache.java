/*
 * Common key-value cache contract: typed and untyped get, put, remove and key check.
 */
package com.evtetec.cache;

/**
 * 缓存通用接口
 */
public interface ICache
{
    public <T> T get(String key, Class<T> cls);

    public Object get(String key);

    public boolean put(String key, Object obj);

    public boolean remove(String key);

    public boolean keyExists(String key);
}
