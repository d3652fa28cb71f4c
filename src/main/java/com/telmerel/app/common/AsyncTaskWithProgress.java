/*
 * Lets background work check for cancellation and publish integer progress from any thread.
 */
package com.telmerel.app.common;

public interface AsyncTaskWithProgress {

	boolean isCancelled();

	void publishProgressFromThread(Integer... values);
}
