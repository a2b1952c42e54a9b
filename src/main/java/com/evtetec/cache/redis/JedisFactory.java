/*
 * Builds one sharded Redis connection pool when the class loads and hands out RedisCacheImpl
 * caches that all share it. Pool limits and comma-separated host, port, name and password lists
 * are read through CacheFactory.propertiesLoader. Bad settings surface as an exception from static
 * initialisation, so the first use of the class fails rather than some later call.
 */
package com.evtetec.cache.redis;

import com.evtetec.cache.CacheFactory;
import com.evtetec.cache.IFlowCache;
import com.evtetec.cache.redis.impl.RedisCacheImpl;
import com.evtetec.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedisPool;

public class JedisFactory {
	
	//不允许初始化
	private JedisFactory(){};
	
	private static final Logger LOGGER = LoggerFactory.getLogger(JedisFactory.class);
	private static final JedisPoolConfig jedisPoolConfig ;
	
	private static ConcurrentMap<String,IFlowCache> cacheMap = new ConcurrentHashMap<String,IFlowCache>();
	/**
	 * Created once in the static block and passed to every cache this class returns, so those
	 * caches borrow connections from the same pool.
	 */
	private static final ShardedJedisPool shardedJedisPool;
	
	static {
		jedisPoolConfig = new JedisPoolConfig();
		jedisPoolConfig.setMaxActive(CacheFactory.propertiesLoader.getInteger("redis.pool.maxActive"));
		jedisPoolConfig.setMaxIdle(CacheFactory.propertiesLoader.getInteger("redis.pool.maxIdle"));
		jedisPoolConfig.setMinIdle(CacheFactory.propertiesLoader.getInteger("redis.pool.minIdle"));
		jedisPoolConfig.setMaxWait(CacheFactory.propertiesLoader.getInteger("redis.pool.maxWait"));
		jedisPoolConfig.setTestOnBorrow(CacheFactory.propertiesLoader.getBoolean("redis.pool.testOnBorrow"));
		jedisPoolConfig.setTestOnReturn(CacheFactory.propertiesLoader.getBoolean("redis.pool.testOnReturn"));
		
		
		// The four lists are matched by index. Only host and port are checked for equal length, so
		// fewer names than hosts throws ArrayIndexOutOfBoundsException in the loop; a host past the
		// end of the password list has no password.
		String[] redisHosts = CacheFactory.propertiesLoader.getProperty("redis.host").split(",");
		String[] redisPorts = CacheFactory.propertiesLoader.getProperty("redis.port").split(",");
		String[] redisNames = CacheFactory.propertiesLoader.getProperty("redis.name").split(",");
		String[] redisPassword = CacheFactory.propertiesLoader.getProperty("redis.passWord").split(",");
		// A mismatch stops class loading here, before any shard is built.
		if (redisHosts.length != redisPorts.length) {
			LOGGER.error("redis host 与 port 长度不匹配");
			throw new IllegalArgumentException("redis host 与 port 长度不匹配");
		}

		List<JedisShardInfo> jedisShardInfoList = new ArrayList<JedisShardInfo>();
		// Each index i becomes one shard: hosts "h1,h2" with ports "6379,6380" give two shards,
		// h1:6379 and h2:6380, each named from the same index of redis.name.
		for (int i=0;i<redisHosts.length;i++) {
			JedisShardInfo jedisShardInfo = new JedisShardInfo(redisHosts[i],
					Integer.parseInt(redisPorts[i]), redisNames[i]);
			if (i < redisPassword.length && StringUtil.hasValue(redisPassword[i])) {
				jedisShardInfo.setPassword(redisPassword[i]);
			}
			jedisShardInfoList.add(jedisShardInfo);
		}
		
		shardedJedisPool = new ShardedJedisPool(jedisPoolConfig,jedisShardInfoList);
	}
	
	/**
	 * Only the first name, if any, becomes the key prefix of the returned cache; with no argument
	 * or a null array the cache keeps its own default prefix. Synchronized on the class, so
	 * concurrent callers enter one at a time.
	 */
	public static synchronized IFlowCache getIFlowCache(String... name){
		if(cacheMap.containsKey(name)) return cacheMap.get(name);
		return new RedisCacheImpl(shardedJedisPool,name==null || name.length==0?null : name[0]);
	}
}
