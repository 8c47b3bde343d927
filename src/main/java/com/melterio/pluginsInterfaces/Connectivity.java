/*
 * Declares one query that answers whether internet connectivity is currently available.
 */
package com.melterio.pluginsInterfaces;

public interface Connectivity {
	boolean haveInternetConnectivity();
}
