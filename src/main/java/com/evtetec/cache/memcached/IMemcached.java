/*
 * Extends ICache with operations declared here by signature only: puts and gets by string key with
 * an expiration and a lock flag that pairs with unLock, element put, poll and remove within a
 * named group, and maps and counters of active versus total entries.
 */
package com.evtetec.cache.memcached;

import com.evtetec.cache.ICache;

import java.util.Map;

public interface IMemcached extends ICache {
	
	public boolean pollElement(String group, Object key);
	
	public boolean putElement(String group, Object key, int expiry);
	
	public boolean put(String group, Object key, int expiration, boolean lock);
	
	public boolean put(String key, Object value, int expiration);
	
	public boolean removeAll();
	
	public Object get(String key);
	
	public Object get(String key, boolean lock);
	
	public void removeElement(String group, Object key);
	
	public Map<String, Object> getActiveMap();
	
	public Map<String, Object> getTotleMap();
	
	public int getActiveCounter();
	
	public int getTotleCounter();
	
	public void unLock(String key);
	
	public boolean activeKeyExists(String group);
	
	
}
