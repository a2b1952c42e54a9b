/*
 * Loads a classpath resource as UTF-8 properties when constructed, and throws
 * IllegalStateException when it is absent or unreadable.
 */
package com.evtetec.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Properties read from a classpath resource; each getter answers null for a missing key.
 */
public class PropertiesLoader extends Properties {

	private static final long serialVersionUID = 1L;

	public PropertiesLoader(String resource) {
		try (InputStream in = PropertiesLoader.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null) {
				throw new IllegalStateException(resource + " not found on the classpath");
			}
			// A UTF-8 reader, because Properties.load on a raw stream would read ISO-8859-1.
			load(new InputStreamReader(in, "UTF-8"));
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + resource, e);
		}
	}

	public Integer getInteger(String key) {
		String value = getProperty(key);
		// Spaces are trimmed, so " 8 " gives 8; a non-numeric value throws NumberFormatException.
		return value == null ? null : Integer.valueOf(value.trim());
	}

	public Boolean getBoolean(String key) {
		String value = getProperty(key);
		// Anything but true, in any case, gives false, so "yes" gives false.
		return value == null ? null : Boolean.valueOf(value.trim());
	}
}
