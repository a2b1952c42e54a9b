package com.evtetec.core.common.service;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Keeps the Spring context that registers this bean, for code that is not a bean itself.
 */
@Component
public class SpringContextHolder implements ApplicationContextAware {

	/**
	 * Static, so the context that most recently created this bean is the one kept.
	 */
	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) {
		applicationContext = context;
	}

	/**
	 * Returns null until some context has created this bean.
	 */
	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}
}
