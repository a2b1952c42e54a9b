/*
 * Finds the concrete method behind an AspectJ join point and pairs each call argument with its
 * declared type and, when debug info allows, its parameter name. getJoinPointSource resolves the
 * method through getMethod when the caller passes none.
 */
package com.evtetec.cache.api.service.aop.util;

import com.evtetec.cache.api.service.aop.entity.MethodArgSource;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.LocalVariableTableParameterNameDiscoverer;

public class MethodUtil {
	
	private static LocalVariableTableParameterNameDiscoverer parameterNameDiscoverer = new LocalVariableTableParameterNameDiscoverer();

	public static Method getMethod(ProceedingJoinPoint thisJoinPoint) {
		MethodSignature s = (MethodSignature) thisJoinPoint.getSignature();
		Method method = s.getMethod();
		try{
			// The lookup runs on the target's runtime class by name and parameter types, so only a
			// public method is found; otherwise null is returned.
			return thisJoinPoint.getTarget().getClass().getMethod(method.getName(), method.getParameterTypes());
		} catch(NoSuchMethodException | SecurityException e) {
			return null;
		}
	}
	
	public static MethodArgSource[] getJoinPointSource(ProceedingJoinPoint thisJoinPoint, Method method) {
		Object[] values = thisJoinPoint.getArgs();
		// With a null or empty argument array the result is null, not an empty array.
		if (values != null && values.length > 0) {
			if (method == null) {
				method = MethodUtil.getMethod(thisJoinPoint);
			}
			// Names come from the class's debug info; if it is missing, the returned array is
			// null and each name is left null.
			String[] paraNames = parameterNameDiscoverer.getParameterNames(method);
			Class<?>[] clazz = method.getParameterTypes();
			
			MethodArgSource[] sources = new MethodArgSource[values.length];
			for (int i = 0; i<values.length; i++) {
				// Index i lines up arguments, declared types and names.
				sources[i] = new MethodArgSource(clazz[i], paraNames == null ? null : paraNames[i], values[i]);
			}
			return sources;
		}
		return null;
	}
	
}
