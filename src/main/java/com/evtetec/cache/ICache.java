package com.evtetec.cache;

/**
 * 缓存通用接口
 */
public interface ICache
{
    public abstract <T> T get(String key, Class<T> cls);

    public abstract Object get(String key);

    public abstract boolean put(String key, Object obj);

    public abstract boolean remove(String key);

    public abstract boolean keyExists(String key);
}
