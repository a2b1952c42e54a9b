/*
 * Unchecked exception carrying a message; MemcachedFactory throws it when settings refuse a cache.
 */
package com.evtetec.exception;

public class HorizonException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public HorizonException(String message) {
		super(message);
	}
}
