/*
 * Callback through which DataManager reports refreshed data to listeners.
 */
package com.jalviro.data;

public interface DataNotification {
	public void dataRefreshed(byte dataType, Object args, int status, boolean initialized);
}
