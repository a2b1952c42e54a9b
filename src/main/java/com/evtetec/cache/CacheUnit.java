/*
 * Builds the string keys that callers use to scope cache entries by a name. Each constant joins
 * the name and the key with its own separator: GENERAL gives "aa-aa" and "aa_lock-aa", and QUEUE
 * gives "aa_queue-aa" and "aa_queue_lock-aa". The base methods throw AbstractMethodError, so
 * calling a method that a constant does not override fails at runtime.
 */
package com.evtetec.cache;

public enum CacheUnit {
	GENERAL {
		public String key(String name, String key) {
            return name + "-" + key;
        }

        public String lockKey(String name, String key) {
            return name + "_lock-" + key;
        }

    },
    QUEUE{
		public String key(String name, String key) {
            return name + "_queue-" + key;
        }

        public String lockKey(String name, String key) {
            return name + "_queue_lock-" + key;
        }

    },
    /**
     * ACTIVE overrides only key, so ACTIVE.lockKey reaches the base method and throws.
     */
    ACTIVE{
		public String key(String name, String key) {
            return name + "_active-" + key;
        }

    };

	public String key(String name, String key) {
        throw new AbstractMethodError();
    }

    public String lockKey(String name, String key) {
		throw new AbstractMethodError();
	}
    
    /**
     * 描述：测试命名空间方法
     * @param args
     */
    public static void main(String[] args){
    	// Prints the four GENERAL and QUEUE keys for the sample name and key "aa".
    	System.out.println(CacheUnit.GENERAL.key("aa", "aa"));
    	System.out.println(CacheUnit.GENERAL.lockKey("aa", "aa"));
    	System.out.println(CacheUnit.QUEUE.key("aa", "aa"));
    	System.out.println(CacheUnit.QUEUE.lockKey("aa", "aa"));
    }

}
