package com.evtetec.cache;

import java.util.Map;

public interface IFlowCache extends ICache
{
    /**
     * Returns the element stored under key, typed as cls; the key-existence checks below are split
     * into keyExists (inherited from ICache) and elementKeyExists.
     */
    public abstract <T> T getElement(String key, Class<T> cls);

    public abstract boolean putElement(String key, Object obj, int expiryTime, boolean option);

    public abstract boolean putElement(String key, Object obj);

    public abstract boolean putElement(String key, Object obj, int expiryTime);

    public abstract boolean removeElement(String key);

    public abstract boolean removeAllElement();

    public abstract boolean removeAll();

    @Override
    public abstract boolean keyExists(String key);

    public abstract boolean elementKeyExists(String key);

    public abstract <T> Map<String, T> getActiveMapIgnoreName(Class<T> cls);

    public abstract <T> Map<String, T> getTotalMapIgnoreName(Class<T> cls);

    /**
     * The IgnoreName and ByName variants each come as an active and a total form, both as a map
     * and as a count.
     */
    public abstract int getActiveCounterIgnoreName();

    public abstract int getTotleCounterIgnoreName();

    public abstract <T> Map<String, T> getActiveMapByName(Class<T> cls);

    public abstract <T> Map<String, T> getTotalMapByName(Class<T> cls);

    public abstract int getActiveCounterByName();

    public abstract int getTotleCounterByName();
}
