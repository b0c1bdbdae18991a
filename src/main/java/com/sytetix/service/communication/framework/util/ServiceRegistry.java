/*
 * Static lookup table mapping a class to one instance of it. Registering the same class again
 * replaces the earlier instance, and unregister returns the removed instance or null.
 */
package com.sytetix.service.communication.framework.util;

import java.util.HashMap;
import java.util.Map;

public class ServiceRegistry {

	private static Map<Class, Object> mapServices = new HashMap<Class, Object>();

	public static <T> void register(Class<T> serviceClass, T service) {
		mapServices.put(serviceClass, service);
	}

	/**
	 * Throws RuntimeException instead of returning null when nothing is registered, so
	 * registration must come first.
	 */
	public static <T> T getService(Class<T> serviceKlass) {
		Object service = mapServices.get(serviceKlass);

		if (service == null) {
			throw new RuntimeException(
					"Could not get an implementation for:" + serviceKlass);
		}

		return (T)service;
	}

	public static <T> T unregister(Class<T> serviceClass) {
		return (T)mapServices.remove(serviceClass);

	}

	public static void unregisterAll() {
		mapServices.clear();
	}
}
