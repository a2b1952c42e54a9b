/*
 * Declares a cache contract on top of ICache. It adds element-level get, put and remove calls,
 * putElement overloads that can also take an expiry time and a boolean flag, and queries that
 * return maps and counts of entries, either scoped by name or ignoring it.
 */
package com.evtetec.cache;

import java.util.Map;

public interface IFlowCache extends ICache
{
    public <T> T getElement(String key, Class<T> cls);

    public boolean putElement(String key, Object obj, int expiryTime, boolean option);

    public boolean putElement(String key, Object obj);

    public boolean putElement(String key, Object obj, int expiryTime);

    public boolean removeElement(String key);

    public boolean removeAllElement();

    public boolean removeAll();

    /**
     * keyExists is redeclared with the ICache signature, and elementKeyExists is declared as a
     * separate check for element entries.
     */
    @Override
    public boolean keyExists(String key);

    public boolean elementKeyExists(String key);

    public <T> Map<String, T> getActiveMapIgnoreName(Class<T> cls);

    public <T> Map<String, T> getTotalMapIgnoreName(Class<T> cls);

    public int getActiveCounterIgnoreName();

    public int getTotleCounterIgnoreName();

    public <T> Map<String, T> getActiveMapByName(Class<T> cls);

    public <T> Map<String, T> getTotalMapByName(Class<T> cls);

    public int getActiveCounterByName();

    public int getTotleCounterByName();
}
