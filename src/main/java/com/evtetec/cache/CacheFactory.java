package com.evtetec.cache;

import com.evtetec.utils.PropertiesLoader;

/**
 * Holds the cache settings, read once from cache.properties on the classpath.
 */
public class CacheFactory {

	/**
	 * Shared and mutable: setProperty here changes what later factory calls read.
	 */
	public static final PropertiesLoader propertiesLoader = new PropertiesLoader("cache.properties");

	private CacheFactory() {
	}
}
