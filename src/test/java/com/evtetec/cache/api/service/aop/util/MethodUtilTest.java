/*
 * Checks MethodUtil against a real Spring AOP proxy. Config proxies the Greeter bean with the
 * Recorder around-advice, which stores what MethodUtil extracts from each join point and then
 * proceeds. The test calls through the proxy and reads the stored fields; each advised call
 * overwrites them.
 */
package com.evtetec.cache.api.service.aop.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evtetec.cache.api.service.aop.entity.MethodArgSource;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

public class MethodUtilTest {

	public interface Greeter {
		String greet(String name, int times);

		String hello();
	}

	public static class FriendlyGreeter implements Greeter {
		public String greet(String name, int times) {
			return name + times;
		}

		public String hello() {
			return "hello";
		}
	}

	@Aspect
	public static class Recorder {
		/**
		 * Package-private fields, replaced on every advised call and read by the test right after
		 * it.
		 */
		Method method;
		MethodArgSource[] sources;

		/**
		 * Matches every Greeter method, so hello is recorded too and replaces greet's record.
		 */
		@Around("execution(* com.evtetec.cache.api.service.aop.util.MethodUtilTest.Greeter.*(..))")
		public Object record(ProceedingJoinPoint joinPoint) throws Throwable {
			method = MethodUtil.getMethod(joinPoint);
			sources = MethodUtil.getJoinPointSource(joinPoint, null);
			return joinPoint.proceed();
		}
	}

	@Configuration
	@EnableAspectJAutoProxy
	static class Config {
		@Bean
		Greeter greeter() {
			// Declared as the Greeter interface, so getBean(Greeter.class) gives the interface
			// proxy that carries the advice.
			return new FriendlyGreeter();
		}

		@Bean
		Recorder recorder() {
			return new Recorder();
		}
	}

	@Test
	public void joinPointGivesTheTargetMethodAndArguments() throws Exception {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class)) {
			Greeter greeter = context.getBean(Greeter.class);
			Recorder recorder = context.getBean(Recorder.class);

			assertEquals("ann2", greeter.greet("ann", 2));
			// MethodUtil is expected to resolve the implementing class's method, not the interface
			// method the proxy was called through.
			assertEquals(FriendlyGreeter.class.getMethod("greet", String.class, int.class), recorder.method);
			assertEquals(2, recorder.sources.length);
			assertEquals("name", recorder.sources[0].getName());
			assertEquals(String.class, recorder.sources[0].getType());
			assertEquals("ann", recorder.sources[0].getValue());
			assertEquals("times", recorder.sources[1].getName());
			assertEquals(int.class, recorder.sources[1].getType());
			// The int argument is expected to come back as its primitive type with the value boxed
			// as Integer 2.
			assertEquals(2, recorder.sources[1].getValue());

			assertEquals("hello", greeter.hello());
			// A method with no parameters is expected to give null, not an empty array.
			assertNull(recorder.sources);
		}
	}
}
