package com.evtetec.cache.guava;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evtetec.cache.ICache;
import com.google.common.cache.Cache;
import com.evtetec.utils.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements ICache on a Guava cache of strings by storing every value as JSON. put serializes
 * with Gson, with nulls included. get with a class deserializes back to that type, while plain get
 * returns the raw JSON string. Entries count as present only when StringUtil.hasValue accepts the
 * stored text.
 */
public class GuavaCacheImpl implements ICache{

	private static final Logger LOGGER = LoggerFactory.getLogger(GuavaCacheImpl.class);
	
	/**
	 * 缓存实现
	 */
	private Cache<String, String> cache;
	
	/**
	 * Leaves cache unset; the constructor that takes a cache is the one that supplies the backing
	 * store.
	 */
	public GuavaCacheImpl() {
		
	}
	
	public GuavaCacheImpl(Cache<String, String> cache) {
		this.cache = cache;
	}
	@Override
	public <T> T get(String key, Class<T> classZ) {
		String value =  cache.getIfPresent(key);
		// A missing or value-less entry yields null rather than an exception. The condition is
		// logged at error level.
		if(!StringUtil.hasValue(value)) {
			LOGGER.error("从缓存中获取到数据, key = {}, value = {}", key, value);
			return null;
		}
		// Round trip example: put("k", 5) stores "5", and get("k", Integer.class) parses it back
		// to 5.
		return convertObjFromJSON(value, classZ);
	}

	@Override
	public Object get(String key) {
		return cache.getIfPresent(key);
	}

	@Override
	public boolean put(String key, Object obj) {
		try {
			// Gson turns a null obj into the text "null", so a null value still produces a stored
			// entry.
			String value = convertObjToJSON(obj);
			if(!StringUtil.hasValue(value)) {
				LOGGER.warn("存入缓存数据, key = {}, value = {}", key, value);
			}
			// The value is stored even when hasValue rejects it; the warning is the only side
			// effect.
			cache.put(key, value);
			return true;
		} catch (Exception e) {
			LOGGER.error("guava保存失败,key : "+key+"value"+obj, e);
			return false;
		}
	}

	@Override
	public boolean remove(String key) {
		try {
			// invalidate is a no-op for an absent key, so remove returns true whether or not
			// anything was cached.
			cache.invalidate(key);
			LOGGER.debug("从缓存中移除数据, key = {}", key);
			return true;
		} catch (Exception e) {
			LOGGER.error("guava异常缓存失败, key : "+key, e);
			return false;
		}
	}
	
	public boolean keyExists(String key) {
		 String result = cache.getIfPresent(key);
		 LOGGER.debug("判断缓存中关于key = {}是否存在，result = {}", key, result);
		 if (StringUtil.hasValue(result)) {
			 return true;
		 }
		 return false;
	}
	
	/**
	 * 将JSON格式转换成Class对象
	 * 
	 * @param json
	 *            数据
	 * @param cls
	 *            class
	 * @return 实体类型
	 */
	private <T> T convertObjFromJSON(String json, Class<T> cls) {
		// A new Gson instance is built per call; no serializer state is shared between calls.
		return new GsonBuilder().create().fromJson(json, cls);
	}
	
	/**
     * 将对象转化成字符串
     * @param obj 数据对象
     * @return json格式的数据
     */
    private String convertObjToJSON(Object obj){
    	Gson gson = new GsonBuilder().serializeNulls().create();
    	return gson.toJson(obj);
    }
}
