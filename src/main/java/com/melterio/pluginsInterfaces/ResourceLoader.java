/*
 * Loads something by relative path and returns it as an untyped Object.
 */
package com.melterio.pluginsInterfaces;

public interface ResourceLoader {
	Object load(String relativePath);
}
