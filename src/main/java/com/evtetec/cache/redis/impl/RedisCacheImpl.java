/*
 * Stores JSON-encoded values in sharded Redis through a pool, under keys built from the instance's
 * name prefix. Plain put, get, remove and keyExists use the simple key name_key. The element
 * methods use the general key and, for active entries, a second active key, both derived through
 * CacheUnit. Every operation borrows a connection and returns it in finally; on a JedisException
 * it hands the connection back as broken and yields false, null or zero instead of throwing. The
 * map and counter methods scan every shard with KEYS, either across all names or for this name
 * only.
 */
package com.evtetec.cache.redis.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evtetec.cache.CacheUnit;
import com.evtetec.cache.IFlowCache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.exceptions.JedisException;

public class RedisCacheImpl implements IFlowCache{
	
	

	private static Logger LOGGER = LoggerFactory.getLogger(RedisCacheImpl.class);
	//KEY模式
	private String ACTIVE_KEY_PATTERN = "*"+CacheUnit.ACTIVE.key("", "")+"*"; 
	private String GENERAL_KEY_PATTERN = "*"+CacheUnit.GENERAL.key("", "")+"*"; 
	/**
	 * Used by removeAllElement to pick which keys to delete on every shard, regardless of name.
	 */
	private final String ABOUT_FLOW_PATTERN = "*_FLOW*";
	/**
	 * Reply Redis gives for a successful SET or SETEX.
	 */
	private final String OPERATE_SUCCESS_CODE = "OK";
	
	private ShardedJedisPool shardedJedisPool;
	
	public RedisCacheImpl(ShardedJedisPool shardedJedisPool) {
		this.shardedJedisPool = shardedJedisPool;
	}
	
	
	/**
	 * Prefix for every key this instance builds; setName changes it for all later calls.
	 */
	private String name="DEFAULT";
	
public RedisCacheImpl(ShardedJedisPool shardedJedisPool,String name) {
		
		this.shardedJedisPool = shardedJedisPool;
		// A null name keeps the DEFAULT prefix, which is what JedisFactory passes when no name is
		// given.
		if(name!=null){
			this.name=name;
		}
		
	}

	/**
	 * A missing key and a Redis failure both leave val null, which decodes to null, so callers
	 * cannot tell the two apart.
	 */
	private <T> T getByKey(String key,Class<T> cls){
		ShardedJedis shardedJedis = null;
		String val = null;
		try {
			shardedJedis = shardedJedisPool.getResource();
			
			val = shardedJedis.get(key);
			LOGGER.debug("从缓存中获取到数据, key = {}, value = {}",key,val);
		} catch (JedisException e) {
			LOGGER.error("redis 获取value值失败,key:"+key,e);
			// Cleared so that the finally block does not return the broken connection again.
			returnBrokenResource(shardedJedisPool, shardedJedis);
			shardedJedis = null;
		} finally{
			returnResource(shardedJedisPool, shardedJedis);
		}
		
		return convertObjFromJSON(val,cls);
	}
	
	@Override
	public <T> T get(String key, Class<T> cls) {
		return getByKey(simpleKey(key),cls);
	}

	@Override
	public <T> T getElement(String key, Class<T> cls) {
		return getByKey(generalKey(key),cls);
	}

	@Override
	public boolean put(String key, Object obj) {
		return putCommon(simpleKey(key),obj,null);
	}
	
	public boolean put(String key, Object obj, int timeOut) {
		return putCommon(simpleKey(key),obj,timeOut);
	}
	
	private boolean putCommon(String key,Object obj,Integer timeOut){
		ShardedJedis shardedJedis = null;
		boolean isOk = Boolean.FALSE;
		try {
			shardedJedis = shardedJedisPool.getResource();
			Jedis jedis = shardedJedis.getShard(key);
			String returnCode = "";
			String value = convertObjToJSON(obj);
			// A null or negative timeOut stores without expiry; zero or more goes to SETEX with
			// that many seconds.
			if(null==timeOut || timeOut<0){
				returnCode = jedis.set(key, value);
			}else{
				returnCode = jedis.setex(key,  timeOut, value);
			}
			LOGGER.debug("存入缓存数据, key = {}, value = {}",key,value);
			// Any reply other than OK leaves the result false even though no exception was thrown.
			if(OPERATE_SUCCESS_CODE.equals(returnCode)){
				isOk = Boolean.TRUE;
			}
		} catch (JedisException e) {
			LOGGER.error("redis保存缓存错误,key="+key+",value="+obj,e);
			returnBrokenResource(shardedJedisPool, shardedJedis);
			shardedJedis = null;
		} finally{
			returnResource(shardedJedisPool, shardedJedis);
		}
		return isOk;
	}
	
	private boolean putElementCommon(String key,Object obj,Integer timeOut){
		ShardedJedis shardedJedis = null;
		boolean isOk = Boolean.FALSE;
		try {
			shardedJedis = shardedJedisPool.getResource();
			Jedis jedis = shardedJedis.getShard(key);
			// Optimistic WATCH/MULTI/EXEC loop. A null or empty exec result means the key changed
			// during the transaction, so the write is retried. Otherwise the write succeeded only if
			// the queued command replied OK.
			while(OPERATE_SUCCESS_CODE.equals(jedis.watch(key))){
				Transaction tx = jedis.multi();
				String value = convertObjToJSON(obj);
				if(null==timeOut||timeOut<0){
					tx.set(key, value);
				}else{
					tx.setex(key, timeOut, value);
				}
				LOGGER.debug("存入缓存数据, key = {}, value = {}",key,value);
				List<Object> result = tx.exec();
				if(null!=result&&!result.isEmpty()){
					// Only the first reply is checked because just one command was queued.
					isOk = OPERATE_SUCCESS_CODE.equals(result.get(0));
					break;
				}else{
					jedis.unwatch();
				}
			}
		} catch (JedisException e) {
			LOGGER.error("redis保存缓存错误,key="+key+",value="+obj,e);
			returnBrokenResource(shardedJedisPool, shardedJedis);
			shardedJedis = null;
		} finally{
			returnResource(shardedJedisPool, shardedJedis);
		}
		return isOk;
	}
	

	
	@Override
	public boolean putElement(String key, Object obj) {
		return putElementCommon(generalKey(key),obj, null);
	}

	@Override
	public boolean putElement(String key, Object obj, int timeOut) {
		return putElementCommon(generalKey(key),obj, timeOut);
	}

	@Override
	public boolean putElement(String key, Object obj, int timeOut,
			boolean isActive) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = shardedJedisPool.getResource();
			Jedis jedis = shardedJedis.getShard(generalKey(key));
			// WATCH covers both the general and the active key, so a change to either makes EXEC
			// come back empty and the write is retried.
			while(OPERATE_SUCCESS_CODE.equals(jedis.watch(generalKey(key),activeKey(key)))){
				Transaction tx = jedis.multi();
				String value = convertObjToJSON(obj);
				// Always SETEX, with the same timeOut for both keys, so the active copy expires
				// together with the general one.
				tx.setex(generalKey(key),timeOut, value);
				if(isActive)tx.setex(activeKey(key), timeOut, value);
				LOGGER.debug("存入缓存数据, key = {}, value = {}",key,value);
				List<Object> result = tx.exec();
				if(null!=result&&!result.isEmpty()){
					int okCount = 0;
					for(Object val:result){
						if(val!=null&&val.equals(OPERATE_SUCCESS_CODE)){
							okCount++;
						}
					}
					// Succeeds only when every queued SETEX replied OK: two replies with isActive,
					// one without. A refused SETEX ends the loop with false.
					if(isActive){
						if(okCount == 2){
							return Boolean.TRUE;
						}
					}else if(okCount == 1){
						return Boolean.TRUE;
					}
					break;
				}else{
					jedis.unwatch();
				}
			}
		} catch (JedisException e) {
			LOGGER.error("redis保存缓存错误,key="+key+",value="+obj,e);
			returnBrokenResource(shardedJedisPool, shardedJedis);
			shardedJedis = null;
		} finally{
			returnResource(shardedJedisPool, shardedJedis);
		}
		return Boolean.FALSE;
	}
	@Override
	public boolean remove(String key) {
		boolean isOk = Boolean.FALSE;
		// A null key counts as already removed and touches no connection.
		if(key == null)return Boolean.TRUE;
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = shardedJedisPool.getResource();
			// The inner catch handles every exception from del, including JedisException, and
			// returns the connection as broken.
			try {
				// Success means the DEL ran, whether or not the key existed.
				shardedJedis.del(simpleKey(key));
				LOGGER.debug("从缓存中删除数据, key = {}",key);
				isOk=Boolean.TRUE;
			} catch (Exception e) {
				LOGGER.error("删除jedis缓存失败, key="+key,e );
				returnBrokenResource(shardedJedisPool, shardedJedis);
				shardedJedis = null;
			}
		} catch (JedisException e) {
			LOGGER.error("redis删除keys失败, key"+key,e);
			returnBrokenResource(shardedJedisPool, shardedJedis);
			shardedJedis = null;
		} finally{
			returnResource(shardedJedisPool, shardedJedis);
		}
		return isOk;
	}
	@Override
	public boolean removeAll() {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = shardedJedisPool.getResource();
			Collection<Jedis> jedisC = shardedJedis.getAllShards();
			Iterator<Jedis>iter = jedisC.iterator();
			while(iter.hasNext()) {
				Jedis jedis = iter.next();
				// KEYS * matches every key on each shard, not only keys under this instance's
				// name.
				Set<String> keys = jedis.keys("*");
				if(keys.size()>0) {
					jedis.del(keys.toArray(new String[keys.size()]));
				}
			}
			LOGGER.debug("清空缓存!!!");
			// A failure on a later shard still leaves keys already deleted on earlier shards.
			return Boolean.TRUE;
		} catch (JedisException e) {
			LOGGER.error("redis删除全部缓存错误",e);
			returnBrokenResource(shardedJedisPool, shardedJedis);
			shardedJedis = null;
		} finally{
			returnResource(shardedJedisPool, shardedJedis);
		}
		return Boolean.FALSE;
	}
	
	@Override
	public boolean removeElement(String key) {
		boolean isOK = Boolean.FALSE;
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = shardedJedisPool.getResource();
			// Both the general and the active key are deleted; DEL of a missing key is not an
			// error, so true is returned either way.
			shardedJedis.del(generalKey(key));
			shardedJedis.del(activeKey(key));
			LOGGER.debug("清除流程缓存, key = {}",key);
			return Boolean.TRUE;
		} catch (JedisException e) {
			LOGGER.error("redis删除流程缓存错误,key="+key,e);
			returnBrokenResource(shardedJedisPool, shardedJedis);
			shardedJedis = null;
		} finally{
			returnResource(shardedJedisPool, shardedJedis);
		}
		return isOK;
	}
	
	@Override
	public boolean removeAllElement() {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = shardedJedisPool.getResource();
			Collection<Jedis> jedisC = shardedJedis.getAllShards();
			Iterator<Jedis>iter = jedisC.iterator();
			while(iter.hasNext()) {
				Jedis jedis = iter.next();
				// The name prefix plays no part here, so flow entries of every name are removed.
				Set<String> keys = jedis.keys(ABOUT_FLOW_PATTERN);
				if(keys.size()>0) {
					jedis.del(keys.toArray(new String[keys.size()]));
				}
			}
			LOGGER.debug("清空流程缓存!!!");
			return Boolean.TRUE;
		} catch (JedisException e) {
			LOGGER.error("redis删除全部流程缓存错误",e);
			returnBrokenResource(shardedJedisPool, shardedJedis);
			shardedJedis = null;
		} finally{
			returnResource(shardedJedisPool, shardedJedis);
		}
		return Boolean.FALSE;
	}

	@Override
	public boolean keyExists(String key) {
		return commonKeyExists(simpleKey(key));
	}
	
	private boolean commonKeyExists(String key){
		Boolean exists = Boolean.FALSE;
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = shardedJedisPool.getResource();
			// On failure exists stays FALSE, so a Redis error reads as a missing key.
			exists = shardedJedis.exists(key);
			LOGGER.debug("检查关于key = {}的缓存是否存在, result = {}", key,exists);
		} catch (JedisException e) {
			LOGGER.error("redis判断检查key是否存在错误, key:"+key,e);
			returnBrokenResource(shardedJedisPool, shardedJedis);
			shardedJedis = null;
		} finally{
			returnResource(shardedJedisPool, shardedJedis);
		}
		return exists;
	}

	@Override
	public boolean elementKeyExists(String key) {
		return commonKeyExists(generalKey(key));
	}
	
	public void setName(String name){
		
		this.name=name;
	}

	@Override
	public <T> Map<String, T> getActiveMapIgnoreName(Class<T> cls) {
		return getFlowMapCommon(cls,ACTIVE_KEY_PATTERN,CacheUnit.ACTIVE.key("", ""));
	}
	
	private <T> Map<String, T> getFlowMapCommon(Class<T> cls,String keyPattern,String preReplace){
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = shardedJedisPool.getResource();
			Collection<Jedis> jedisC = shardedJedis.getAllShards();
			Iterator<Jedis>iter = jedisC.iterator();
			Map<String, T> map = new HashMap<String, T>();
			
			while(iter.hasNext()) {	
				Jedis jedis = iter.next();
				Set<String> keySet = jedis.keys(keyPattern);
				if(keySet.size()>0) {
					Iterator<String> iterator = keySet.iterator();
					while(iterator.hasNext()) {
						String elementKey = iterator.next();
						// Strips everything up to and including the prefix part: with preReplace
						// "_A_" and key "x_A_42" the result is "42". Every matched key contains
						// preReplace because the pattern wraps it in wildcards.
						String key = elementKey.substring(elementKey.indexOf(preReplace)).replace(preReplace, "");
						map.put(key, convertObjFromJSON(shardedJedis.get(elementKey),cls));
					}
				}
			}
			return map;
		} catch (JedisException e) {
			LOGGER.error("redis获取活动流程失败",e);
			returnBrokenResource(shardedJedisPool, shardedJedis);
			shardedJedis = null;
		}finally{
			returnResource(shardedJedisPool, shardedJedis);
		}
		// null, not an empty map, signals a Redis failure; an empty map means no key matched.
		return null;
	}

	@Override
	public <T> Map<String, T> getTotalMapIgnoreName(Class<T> cls) {
		return getFlowMapCommon(cls,GENERAL_KEY_PATTERN,CacheUnit.GENERAL.key("", ""));
	}

	@Override
	public int getActiveCounterIgnoreName() {
		return getFlowCounter(ACTIVE_KEY_PATTERN);
	}

	@Override
	public int getTotleCounterIgnoreName() {
		// GENERAL_KEY_PATTERN also matches the active keys, which are not counted twice.
		return getFlowCounter(GENERAL_KEY_PATTERN) - getFlowCounter(ACTIVE_KEY_PATTERN);
	}
	
	/**
	 * Sums the KEYS match count of every shard; on failure the sum reached so far is returned.
	 */
	private int getFlowCounter(String pattern){
		ShardedJedis shardedJedis = null;
		int count = 0;
		try { 
			shardedJedis = shardedJedisPool.getResource();
			Collection<Jedis> jedisC = shardedJedis.getAllShards();
			Iterator<Jedis>iter = jedisC.iterator();
			while(iter.hasNext()) {
				Jedis jedis = iter.next();
				Set<String> keySet = jedis.keys(pattern);
				count += keySet.size();
			}
		} catch (JedisException e) {
			LOGGER.error("redis获取流程总数错误",e);
			returnBrokenResource(shardedJedisPool, shardedJedis);
			shardedJedis = null;
		}finally{
			returnResource(shardedJedisPool, shardedJedis);
		}
		return count;
	}
	
	/**
	 * key值前缀
	 */
	private String simpleKey(String key){
		// For example, name "order" and key "42" give "order_42".
		return name + "_" + key;
	}
	
	/**
	 * 通用key值
	 */
	private String generalKey(String key){
		return CacheUnit.GENERAL.key(name, key);
	}
	
	private String activeKey(String key){
		return CacheUnit.ACTIVE.key(name, key);
	}
	
	private <T> T convertObjFromJSON(String json,Class<T> cls){
		// A null value decodes to null.
		return new GsonBuilder().create().fromJson(json, cls);
	}
	
	private String convertObjToJSON(Object obj){
		// serializeNulls writes null fields as JSON null instead of leaving them out.
		Gson gson = new GsonBuilder().serializeNulls().create();
		return gson.toJson(obj);
	}
	private void returnBrokenResource(ShardedJedisPool pool, ShardedJedis jedis) {
        // Null when getResource itself failed or the caller already handed the connection back;
        // errors from the pool are only logged.
        if (jedis != null) {
            try {
                pool.returnBrokenResource(jedis);
            } catch (Exception e) {
            	LOGGER.error("jedis pool回收断开的连接失败",e);
            }
        }
    }

    private void returnResource(ShardedJedisPool pool, ShardedJedis jedis) {
        if (jedis != null) {
            try {
                pool.returnResource(jedis);
            } catch (Exception e) {
            	LOGGER.error("jedis pool回收使用完成的连接失败",e);
            }
        }
    }

	@Override
	public <T> Map<String, T> getActiveMapByName(Class<T> cls) {
		
		// Unlike the IgnoreName methods, the pattern includes this instance's name, so only its
		// entries are listed.
		return getFlowMapCommon(cls,"*"+CacheUnit.ACTIVE.key(name,"") +"*",CacheUnit.ACTIVE.key(name,""));
	}

	@Override
	public <T> Map<String, T> getTotalMapByName(Class<T> cls) {
		
		return getFlowMapCommon(cls,"*"+CacheUnit.GENERAL.key(name,"")+"*",CacheUnit.GENERAL.key(name,""));
	}

	@Override
	public int getActiveCounterByName() {
		
		// No leading wildcard here, so only keys that start with the active part for this name are
		// counted.
		return getFlowCounter(CacheUnit.ACTIVE.key(name,"")+"*");
	}

	@Override
	public int getTotleCounterByName() {
		// Counts keys starting with the general part for this name; the result is not reduced by
		// active keys as in getTotleCounterIgnoreName.
		return getFlowCounter(CacheUnit.GENERAL.key(name,"")+"*");
	}


	/**
	 * Reads the simple key that put writes, with no JSON decoding, and returns the stored string.
	 */
	@Override
	public Object get(String key) {
		
		ShardedJedis shardedJedis = null;
		String val = null;
		try {
			shardedJedis = shardedJedisPool.getResource();
			
			val = shardedJedis.get(simpleKey(key));
			LOGGER.debug("从缓存中获取到数据, key = {}, value = {}",key,val);
		} catch (JedisException e) {
			LOGGER.error("redis 获取value值失败,key:"+key,e);
			returnBrokenResource(shardedJedisPool, shardedJedis);
			shardedJedis = null;
			// Returning from the catch still runs finally, which does nothing because the
			// connection was cleared above.
			return val;
		} finally{
			returnResource(shardedJedisPool, shardedJedis);
		}
		
		return val;
	}

}
