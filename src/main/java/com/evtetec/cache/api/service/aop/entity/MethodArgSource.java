package com.evtetec.cache.api.service.aop.entity;

/**
 * One argument of an intercepted call: its declared type, parameter name and value.
 */
public class MethodArgSource {

	/**
	 * This is the declared type, so an int parameter keeps int.class while value holds a boxed
	 * Integer.
	 */
	private final Class<?> type;
	private final String name;
	private final Object value;

	public MethodArgSource(Class<?> type, String name, Object value) {
		this.type = type;
		this.name = name;
		this.value = value;
	}

	public Class<?> getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
