/*
 * Adapts an IFlowCache to the IMemcached interface by forwarding each call to the wrapped cache.
 * The put, get, remove and existence calls map onto the element methods of IFlowCache, and the map
 * and counter calls map onto its by-name variants. Through this adapter every value is therefore
 * stored under element keys of the wrapped cache.
 */
package com.evtetec.cache.redis.impl;

import com.evtetec.cache.IFlowCache;
import com.evtetec.cache.memcached.IMemcached;

import java.util.Map;

public class RedisCacheConvertImpl implements IMemcached {

	private IFlowCache iFlowCache;
	
	public RedisCacheConvertImpl(){
	}
	
	public RedisCacheConvertImpl(IFlowCache iFlowCache){
		this.iFlowCache=iFlowCache;
	}
	
	@Override
	public boolean pollElement(String key, Object object) {
		
		// Forwards to putElement with no expiry time.
		return iFlowCache.putElement(key, object);
	}

	@Override
	public boolean putElement(String key, Object obj, int expiryTime) {
		
		return iFlowCache.putElement(key,obj,expiryTime);
	}

	@Override
	public boolean put(String key, Object obj, int expiryTime, boolean isActive) {
		
		return iFlowCache.putElement(key, obj,expiryTime,isActive);
	}

	@Override
	public boolean put(String key, Object obj, int expiryTime) {
		
		return iFlowCache.putElement(key, obj,expiryTime);
	}

	@Override
	public boolean removeAll() {
		
		return iFlowCache.removeAllElement();
	}

	@Override
	public Object get(String key) {
		
		// Asks the delegate to decode the value as Object, so the caller gets whatever type that
		// decoding yields.
		return iFlowCache.getElement(key,Object.class);
	}

	@Override
	public void removeElement(String key, Object obj) {
		// The obj argument is not used; only the key decides what is removed.
		iFlowCache.removeElement(key);
	}

	@Override
	public Map<String, Object> getActiveMap() {
		
		return iFlowCache.getActiveMapByName(Object.class);
	}

	@Override
	public Map<String, Object> getTotleMap() {
		
		return iFlowCache.getTotalMapByName(Object.class);
	}

	@Override
	public int getActiveCounter() {
		
		return iFlowCache.getActiveCounterByName();
	}

	@Override
	public int getTotleCounter() {
		
		return iFlowCache.getTotleCounterByName();
	}

	/**
	 * Redis keeps no CAS token here, so the lock flag gives the element as get(key) does.
	 */
	@Override
	public Object get(String key, boolean lock) {
		return get(key);
	}

	/**
	 * No lock is held on Redis, so there is nothing to release.
	 */
	@Override
	public void unLock(String key) {
	}

	@Override
	public boolean activeKeyExists(String key) {
		Map<String, Object> activeMap = getActiveMap();
		// Builds the whole active map for this name just to test one key; a null map counts as
		// absent.
		return activeMap != null && activeMap.containsKey(key);
	}

	@Override
	public <T> T get(String key, Class<T> cls) {
		
		return iFlowCache.getElement(key, cls);
	}

	@Override
	public boolean put(String key, Object obj) {
		
		return iFlowCache.putElement(key, obj);
	}

	@Override
	public boolean remove(String key) {
		
		return iFlowCache.removeElement(key);
	}

	@Override
	public boolean keyExists(String key) {
		return iFlowCache.elementKeyExists(key);
	}
	
	

}
