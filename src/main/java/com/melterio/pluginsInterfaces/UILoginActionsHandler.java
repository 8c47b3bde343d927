/*
 * Single UI hook that returns a boolean decision when an SSL error occurs.
 */
package com.melterio.pluginsInterfaces;

public interface UILoginActionsHandler {
	boolean handleSslError();
}
