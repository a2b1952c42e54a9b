/*
 * Stores and reads values in a memcached cluster under keys that CacheUnit scopes by region name,
 * and builds a cross-process waiting queue on top of it. Construction reads pool settings from
 * CacheFactory.propertiesLoader, starts a named socket pool and binds a client to it, so init must
 * finish before any other call. Plain entries go through get and put, and a separate active marker
 * per key is set or cleared alongside them. The queue methods keep a LinkedBlockingQueue of
 * QueueItem as a single cached value and change it with gets/cas rounds, so concurrent writers
 * retry instead of overwriting each other. Monitoring methods list keys by walking slab statistics
 * and cache dumps and filtering them on a prefix.
 */
package com.evtetec.cache.memcached.impl;

import com.whalin.MemCached.MemCachedClient;
import com.evtetec.cache.CacheFactory;
import com.evtetec.cache.CacheUnit;
import com.evtetec.cache.memcached.IMemcached;
import com.evtetec.cache.memcached.QueueItem;
import com.google.common.base.Splitter;
import com.schooner.MemCached.MemcachedItem;
import com.schooner.MemCached.SchoonerSockIOPool;

import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Description : 内存缓存实现类
 * </p>
 */
public class MemoryCacheImpl implements IMemcached{
	
	private static Logger logger = LoggerFactory.getLogger(MemoryCacheImpl.class);
	
	/**
	 * memcached 客户端
	 */
	private MemCachedClient client;
	
	/**
	 * 区域缓存
	 */
	private String name;
	
	/**
	 * 默认超时时间   
	 */
	private int DEFAULT_TIMEOUT;
	
	/**
	 * 内存存在时间
	 */
	private int DEFAULT_EXPIRY_TIME;
	
	/**
	 * 初始化内存
	 */
	private void init(String name){
		logger.info("初始化Memcache连接池设置");
		// The server list is one property split on semicolons. Each numeric property is parsed
		// with Integer.parseInt, so a missing or non-numeric value throws NumberFormatException
		// and construction fails.
		String[] servers = CacheFactory.propertiesLoader.getProperty("memcached.servers").split(";");
		SchoonerSockIOPool pool = SchoonerSockIOPool.getInstance(name);
		pool.setServers(servers);
		pool.setHashingAlg(32);
		// Boolean settings are on only when the property is exactly "1"; any other value, or none,
		// turns the option off.
		pool.setFailover("1".equals(CacheFactory.propertiesLoader.getProperty("memcached.failover")));
		pool.setInitConn(Integer.parseInt(CacheFactory.propertiesLoader.getProperty("memcached.initConn")));
		pool.setMinConn(Integer.parseInt(CacheFactory.propertiesLoader.getProperty("memcached.minConn")));
		pool.setMaxConn(Integer.parseInt(CacheFactory.propertiesLoader.getProperty("memcached.maxConn")));
		pool.setMaintSleep(30);
		pool.setNagle("1".equals(CacheFactory.propertiesLoader.getProperty("memcached.nagle")));
		pool.setSocketTO(Integer.parseInt(CacheFactory.propertiesLoader.getProperty("memcached.socketTO")));
		pool.setAliveCheck("1".equals(CacheFactory.propertiesLoader.getProperty("memcached.aliveCheck")));
		// The pool must be initialized before the client is created, because MemCachedClient(name)
		// attaches to the pool registered under the same name.
		pool.initialize();
		client = new MemCachedClient(name);
		// DEFAULT_TIMEOUT becomes the timeout of each new QueueItem, and DEFAULT_EXPIRY_TIME is
		// the queue lifetime in minutes that pollElement passes on.
		DEFAULT_TIMEOUT = Integer.parseInt(CacheFactory.propertiesLoader.getProperty("memcached.timeOut"));
		DEFAULT_EXPIRY_TIME = Integer.parseInt(CacheFactory.propertiesLoader.getProperty("memcached.expiryTime"));
	}
	
	private MemoryCacheImpl(String name){
		this.name = name;
		init(name);
	}
	
	
	/**
	 * The returned client takes raw keys, so callers that use it directly bypass the region
	 * scoping added by CacheUnit.
	 */
	public MemCachedClient getMemCachedClient(){
		return this.client;
	}
	
	/**
	 * Each call runs init again for the given name, which configures and initializes the pool
	 * registered under that name.
	 */
	public static MemoryCacheImpl newInstance(String name){
		return new MemoryCacheImpl(name);
	}
	

	/*
	 * 内存存取
	 */
	
	@Override
	public Object get(String key) {
		// The caller's key is scoped by region name through CacheUnit.GENERAL before the lookup; a
		// missing entry comes back from the client as null.
		String genkey = CacheUnit.GENERAL.key(name, key);
		if (logger.isDebugEnabled()) {
			logger.debug(name + "  :  " + "获取内存 key {" + genkey + "} 值对象 "
					+ " == " + Thread.currentThread().getName());
		}
		return client.get(genkey);
	}

	/**
	 * With lock, the entry comes as a MemcachedItem whose CAS token put(key, obj, expiryTime, casNo)
	 * takes.
	 */
	@Override
	public Object get(String key, boolean lock) {
		return lock ? client.gets(CacheUnit.GENERAL.key(name, key)) : get(key);
	}

	@Override
	public <T> T get(String key, Class<T> cls) {
		String genkey = CacheUnit.GENERAL.key(name, key);
		if (logger.isDebugEnabled()) {
			logger.debug("获取内存 key {" + genkey + "} 值对象");
		}
		// The cast is unchecked, so a stored value of another type fails with ClassCastException
		// only where the caller assigns the result.
		return (T)client.get(genkey);
	}

	@Override
	public boolean put(String key, Object obj) {
		String genkey = CacheUnit.GENERAL.key(name, key);
		if (logger.isDebugEnabled()) {
			logger.debug("key {" + genkey + "} 存入内存");
		}
		return client.set(genkey, obj);
	}
	

	@Override
	public boolean put(String key, Object obj, int expiryTime) {
		// expiryTime is in minutes and is turned into a Date of that many milliseconds, so 5 gives
		// 300000 ms. The product uses int arithmetic, so values above 35791 wrap around.
		String genkey = CacheUnit.GENERAL.key(name, key);
		// 将分钟转换为毫秒
		Date expiryDate = new Date(expiryTime * 60 * 1000);
		if (logger.isDebugEnabled()) {
			logger.debug("key {" + genkey + "} 存入内存,有效时间 {" + expiryDate + "}");
		}
		return client.set(genkey, obj, expiryDate);
	}

	/**
	 * 更新缓存，修改前获取CAS码，与更新时对比CAS是否一致
	 * 
	 * @param key
	 * @param obj
	 * @param expiryTime
	 * @param casNo
	 * @return
	 */
	public boolean put(String key, Object obj, int expiryTime, long casNo) {
		// Succeeds only when casNo still matches the token memcached holds for the key, as
		// returned by get(key, true). A write by anyone in between makes the call return false
		// without storing.
		String genkey = CacheUnit.GENERAL.key(name, key);
		// 将分钟转换为毫秒
		Date expiryDate = new Date(expiryTime * 60 * 1000);
		boolean isCas = client.cas(genkey, obj, expiryDate, casNo);
		if (logger.isDebugEnabled()) {
			logger.debug("key {" + genkey + "} 存入内存,有效时间 {" + expiryDate + "} srcCas {"+casNo+"}");
		}
		return isCas;
	}

	@Override
	public boolean put(String key, Object obj, int expiryTime, boolean isActive) {
		String generlKey = CacheUnit.GENERAL.key(name, key);
		// The value and its active marker get the same lifetime, so the marker lapses together
		// with the entry. Only the result of the value write is returned; the marker write or
		// delete is not checked.
		String activeKey = CacheUnit.ACTIVE.key(name, key);
		// 将分钟转换为毫秒
		Date expiryDate = new Date(expiryTime * 60 * 1000);
		//内存存入
		boolean generlOk = client.set(generlKey, obj, expiryDate);
		logger.info("key 为 {"+generlKey+"} 存入内存,有效时间 {"+expiryTime+"} 状态 {"+isActive+"} ");
		//认证时才放进活动列表
		if(isActive){
			// The marker holds an empty string, and only its presence matters to activeKeyExists
			// and the active counters.
			client.set(activeKey, "", expiryDate);
		}else{
			client.delete(activeKey);
			logger.info("key 为 {"+activeKey+"} 从活动列表中删除 ");
		}
		
		return generlOk;
	}
	
	//===============================================================
	
	/**
	 * 1：锁只能由申请者释放，锁的拥有者挂了之后，其他人也不能释放，这时就需要每个进程加入一个唯一标识，然后在释放锁得时候判断是否一致。
	 * 2: 过期时间对应的是内存队列中超时的时间，业务并不存在此类型等待。
	 * 3: 业务等待超时时间，暂定设置为30s =============================================================
	 */

	@Override
	public boolean pollElement(String key, Object object) {
		

		/*
		 * 存入内存队列，并绑定滞留时间（timeOut）
		 */
		putElement(key, object, DEFAULT_EXPIRY_TIME);

		// 获取队头操作标识对比，一致则返回
		boolean isOK = false;
		
		//当前时间
		long begin = System.currentTimeMillis();

		// The caller's item is appended first, then the loop waits until it reaches the head of
		// the queue, matching object.toString() against item ids. Timed-out heads are removed and
		// the queue is read again. A live head that belongs to someone else makes the loop read
		// again at once, until 30 s have passed since begin, when it returns false.
		String queueLockKey = CacheUnit.QUEUE.lockKey(name, key);
		do {
			//TODO 唯一拥有者
			@SuppressWarnings("unchecked")
			BlockingQueue<QueueItem> queue = (LinkedBlockingQueue<QueueItem>) client.get(queueLockKey);
			// The shared queue is re-read from the cache on every pass, so each pass sees items
			// other processes added or removed since the last one; an empty or missing queue
			// gives false.
			if (null == queue || queue.isEmpty()) {
				return false;
			}
			QueueItem item = queue.element();
			// The 30 s check runs only in the live-head branch, so a run of expired heads is
			// cleared before any timeout return can happen.
			if (item.isTimeOut()) {
				logger.info("队列 {"+queueLockKey+"} 元素 {"+item.getItemId()+"} 超时，请求移除队列");
				removeTimeOutElement(key,item.getItemId());
			} else {
				isOK = item.getItemId().equals(object.toString());
				//队列等待时间超时，30s
				long end = System.currentTimeMillis();
				if((end - begin) >= 30000L){
					//上期业务举手未得到回应，请重新回到举手等待区举手...
					logger.info("判断 key {" + key + "} 值对象 Object {" + object	+ "}  队列头元素超时 30s");
					return false;
				}
			}

		} while (!isOK);

		return isOK;
	}

	@Override
	public boolean putElement(String key, Object object, int expiryTime) {

		String queueLockKey = CacheUnit.QUEUE.lockKey(name, key);
		// The queue lives as one cached value. add succeeds only when the key is absent, so the
		// first writer creates the queue holding its own item, and every later writer falls
		// through to a CAS append.
		MemcachedItem item = client.gets(queueLockKey);
		BlockingQueue<QueueItem> queue = null;
		QueueItem queueItem = new QueueItem(object.toString(), DEFAULT_TIMEOUT);
		// An existing queue read here is not changed locally; it only makes the following add
		// fail, so the append path runs.
		if (item != null) {
			queue = (LinkedBlockingQueue<QueueItem>) item.getValue();
		} else {
			queue = new LinkedBlockingQueue<QueueItem>();
			putItem(queueItem, queue);
		}

		Date queueDate = new Date(expiryTime * 60 * 1000);
		boolean isOK = client.add(queueLockKey, queue, queueDate);
		// 只初始化一次，后续执行增加队列中的元素
		if (!isOK) {
			// The token is read again because the earlier gets may have run before another process
			// created the queue.
			MemcachedItem itemTmp = client.gets(queueLockKey);
			long casUnique = itemTmp.getCasUnique();
			isOK = queueAddItem(queueLockKey, queueItem, casUnique, isOK);
		} else {
			logger.info("初始化 key 为 {"+queueLockKey+"} 内存队列 ");
		}
		return isOK;
	}
	
	/**
	 * 增加元素核心处理方法，确保线程安全
	 * @param queueLockKey
	 * @param item
	 * @param casUnique
	 * @param isOK
	 */
	private synchronized boolean queueAddItem(String queueLockKey, QueueItem item,long casUnique, boolean isOK) {
		// synchronized only orders appends within this instance; other processes are held off by
		// the CAS token. Each retry re-reads the queue and its token and calls the method again
		// with the newer token.
		MemcachedItem itemTmp = client.gets(queueLockKey);
		@SuppressWarnings("unchecked")
		BlockingQueue<QueueItem> queue = (LinkedBlockingQueue<QueueItem>) itemTmp.getValue();
		long newCasUnique = itemTmp.getCasUnique();
		// The CAS token is compared before writing so a queue changed by another writer is not
		// overwritten; on a mismatch, or when the write loses to another writer, the method retries
		// with the newer token.
		if (casUnique == newCasUnique) {
			putItem(item, queue);
			isOK = client.cas(queueLockKey, queue, newCasUnique) || queueAddItem(queueLockKey, item, newCasUnique, isOK);
			logger.info("key 为 {"+queueLockKey+"} 队列元素 {"+item.getItemId()+"} 存入队列 size "+queue.size());
		}else{
			 isOK = queueAddItem(queueLockKey,item,newCasUnique,isOK);
		}
		return isOK;
	}

	/**
	 * 阻塞以自增元素
	 * 
	 * @param item
	 * @param queue
	 */
	private void putItem(QueueItem item, BlockingQueue<QueueItem> queue) {
		try {
			// An interrupt leaves the item out of the queue and sets the thread's interrupt flag
			// again. Queues created here have no capacity bound, so put does not wait.
			queue.put(item);
		} catch (InterruptedException e) {
			// TODO 日志改进
			logger.info("内存队列增加元素异常");
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		
	}

	@Override
	public void removeElement(String key, Object obj) {

		String queueLockKey = CacheUnit.QUEUE.lockKey(name, key);
		// A QueueItem built from the id alone serves as the match for contains and remove. The
		// loop keeps deleting by CAS until the queue no longer contains the item, is empty or
		// null, or the key is gone, so a delete that loses a CAS race is tried again on the next
		// pass.
		QueueItem queueItem = new QueueItem(obj.toString());
		
		while(true){
			MemcachedItem memItem = client.gets(queueLockKey);
			if(null == memItem){
				break;
			}
			@SuppressWarnings("unchecked")
			BlockingQueue<QueueItem> queue = (LinkedBlockingQueue<QueueItem>) memItem.getValue();
			long casUnique = memItem.getCasUnique();
			if (null == queue || queue.isEmpty()) {
				break;
			} else {
				if (!queue.contains(queueItem)) {
					break;
				} else {
					queueDeleteItem(queueLockKey, queueItem, casUnique);
				}
			}
		}
	}
	
	/**
	 * 删除超时元素
	 * 
	 * @param key
	 * @param obj
	 */
	private void removeTimeOutElement(String key, Object obj) {

		// Makes a single attempt with no contains check; queueDeleteItem then removes the item by
		// id if it is present.
		String queueLockKey = CacheUnit.QUEUE.lockKey(name, key);
		
		MemcachedItem memItem = client.gets(queueLockKey);
		if (memItem != null) {

			long casUnique = memItem.getCasUnique();
			@SuppressWarnings("unchecked")
			BlockingQueue<QueueItem> queue = (LinkedBlockingQueue<QueueItem>) memItem.getValue();
			if (null != queue && !queue.isEmpty()) {
				QueueItem queueItem = new QueueItem(obj.toString());
				queueDeleteItem(queueLockKey, queueItem, casUnique);
			}
		}
	}

	/**
	 * 删除元素核心处理方法，确保线程安全
	 * 
	 * @param queueLockKey
	 * @param item
	 * @param casUnique
	 */
	private synchronized void queueDeleteItem(String queueLockKey, QueueItem item,
			long casUnique) {
		// On a token mismatch it re-reads and calls itself with the newer token. Once the tokens
		// match it removes the item and writes with cas, but ignores the cas result, leaving
		// retries to callers such as the loop in removeElement.
		MemcachedItem memItem = client.gets(queueLockKey);
		@SuppressWarnings("unchecked")
		BlockingQueue<QueueItem> queue = (LinkedBlockingQueue<QueueItem>) memItem.getValue();
		long newCasUnique = memItem.getCasUnique();
		if (casUnique == newCasUnique) {
			queue.remove(item);
			client.cas(queueLockKey, queue, newCasUnique);
			logger.info("key 为 {"+queueLockKey+"} 内存队列 {"+item.getItemId()+"} 元素移除 size "+queue.size());
		}else{
			queueDeleteItem(queueLockKey,item,newCasUnique);
		}
	}
	
	@Override
	public void unLock(String key) {
		// Forced unlock is never done here; it only logs the refusal.
		logger.error("内存中 key {"+key+"} 进行强制解锁,结果： false");
	}
	//====================================================================

	/*
	 *  内存移除另一面操作
	 */
	
	@Override
	public boolean remove(String key) {
		String genkey = CacheUnit.GENERAL.key(name, key);
		// Deletes the value, its general lock key, the active marker, the queue key and the queue
		// lock key. Each delete result is ignored and true is always returned.
		client.delete(genkey);
		
		String genLockKey = CacheUnit.GENERAL.lockKey(name, key);
		client.delete(genLockKey);

		client.delete(CacheUnit.ACTIVE.key(name, key));

		String queueKey = CacheUnit.QUEUE.key(name, key);
		client.delete(queueKey);

		String queueLockKey = CacheUnit.QUEUE.lockKey(name, key);
		client.delete(queueLockKey);
		return true;
	}
	
	@Override
	public boolean removeAll(){
		// flushAll empties every server the client reaches, not only this region's keys.
		return client.flushAll();
	}

	@Override
	public boolean keyExists(String key) {
		return client.keyExists(CacheUnit.GENERAL.key(name, key));
	}
	
	@Override
	public boolean activeKeyExists(String key) {
		// The active marker holds an empty value, which get and keyExists report as absent.
		return client.gets(CacheUnit.ACTIVE.key(name, key)) != null;
	}
	
	//========================================================================
	
	
	/*
	 * 监控KEY模块
	 */

	@Override
	public int getActiveCounter() {
		// An empty key passed through CacheUnit gives the region's active prefix. keySet returns a
		// set in every case, so the count is the number of dumped keys that start with this
		// prefix.
		String activeKey = CacheUnit.ACTIVE.key(name, "");
		Set<String> keySet = keySet(-1, activeKey);
		int i = 0;
		if(null == keySet){
			i = 0;
		}else{
			i = keySet.size();
		}
		return i;
	}

	@Override
	public int getTotleCounter() {
		String generalKey = CacheUnit.GENERAL.key(name, "");
		Set<String> keySet = keySet(-1, generalKey);
		int i = 0;
		if(null == keySet){
			i = 0;
		}else{
			i = keySet.size();
		}
		return i;
	}

	@Override
	public Map<String, Object> getActiveMap() {
		// For each active marker key, the caller-facing key is recovered with getActiveKey and its
		// general value is read. A value that has already expired maps to null.
		Set<String> keySet = keySet(-1, CacheUnit.ACTIVE.key(name, ""));
		if (null != keySet) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (Iterator<String> iterator = keySet.iterator(); iterator
					.hasNext();) {
				String key = iterator.next();
				//生成加活动前缀即原KEY
				String activeKey = getActiveKey(key);
				//生成全局缓存KEY
				String generlKey = CacheUnit.GENERAL.key(name, activeKey);
				//取出内存实体
				Object obj = client.get(generlKey);
				map.put(activeKey, obj);

			}
			return map;
		}
		return null;
	}

	/**
	 * 生成活动缓存中的KEY
	 * @param key
	 * @return
	 */
	private String getActiveKey(String key) {
		// Returns the second non-empty segment between hyphens, so "a--b-c" gives "b". A key with
		// fewer than two segments throws IndexOutOfBoundsException.
		List<String> list = Splitter.on("-").omitEmptyStrings().splitToList(key);
		return list.get(1);
	}

	@Override
	public Map<String, Object> getTotleMap() {
		Set<String> keySet = keySet(-1, CacheUnit.GENERAL.key(name, ""));
		if(null != keySet){
			Map<String, Object> map = new HashMap<String,Object>();
			for (Iterator<String> iterator = keySet.iterator(); iterator
					.hasNext();) {
				String key = iterator.next();
				// Here the dumped key is already the full general key, so it is read directly. The
				// map key is its second hyphen segment, as in getActiveMap.
				Object obj = client.get(key);
				//生成加活动前缀即原KEY
				String mapKey = getActiveKey(key);
				map.put(mapKey, obj);
			}
			return map;
		}
		return null;
	}

	/**
	 * 根据前缀获取所有key
	 * @param pixReg
	 * @return
	 */
	private Set<String> keySet(int limit,String pixReg) {
		Set<String> keys = new HashSet<String>();
		// Lists keys by asking the servers for per-slab item stats, then dumping every key of each
		// slab with statsCacheDump. Keys come URL-encoded and are decoded before the prefix test;
		// a null prefix keeps every non-blank key. The result is a snapshot and may include
		// entries that expire before they are read.
		Map<String, Map<String, String>> statsItems = client.statsItems();
		if (null != statsItems && !statsItems.isEmpty()) {
			Map<String, Integer> dumps = getDumps(statsItems);
			if (dumps.isEmpty()) {
				return keys;
			}
			for (Map.Entry<String, Integer> dump : dumps.entrySet()) {
				int iDump = dump.getValue();
				Map<String, Map<String, String>> cacheDumps = client
						.statsCacheDump(iDump, Integer.MAX_VALUE);
				
				for (Map.Entry<String, Map<String, String>> cacheDump : cacheDumps.entrySet()) {
					Map<String, String> mapKeys = cacheDump.getValue();
					for (Map.Entry<String, String> key : mapKeys.entrySet()) {
						String k = key.getKey();
						k = decode(k);
						if (k != null && !k.trim().equals("")) {
							if (pixReg != null) {
								if (k.startsWith(pixReg)) {
									keys.add(k);
								}
							} else {
								keys.add(k);
							}
						}
					}
				}
			}
			return keys;
		}
		return keys;
	}

	private Map<String, Integer> getDumps(
			Map<String, Map<String, String>> statsItems) {
		Map<String, Integer> dumps = new HashMap<String, Integer>();
		for (Map.Entry<String, Map<String, String>> statsItem : statsItems
				.entrySet()) {
			Map<String, String> items = statsItem.getValue();
			for (Map.Entry<String, String> item : items.entrySet()) {
				String itemName = item.getKey();
				String[] itemAtt = itemName.split(":");
				// Stat names are split on colons, as in items:3:number, where the middle part is
				// the slab id. It is taken only from stats whose third part starts with "number".
				// The map is keyed by that id, so a slab reported by several servers is dumped
				// only once.
				if (itemAtt[2].startsWith("number"))
					dumps.put(itemAtt[1], Integer.parseInt(itemAtt[1]));
			}
		}
		return dumps;
	}

	private String decode(String k) {
		try {
			// If decoding throws, the exception is logged as a warning and the raw key is returned
			// unchanged.
			k = URLDecoder.decode(k, "UTF-8");
		} catch (Exception ex) {
			logger.warn("keySet(int, String) - exception ignored", ex);
		}
		return k;
	}
}
