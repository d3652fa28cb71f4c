// Stand-in for the Facebook login SDK: the manager that takes the login activity's result and hands it to the registered callback.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

	/**
	 * Hands a login result to the callback registered for its request code.
	 * Returns false for request codes that are not this manager's.
	 */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManagerImpl();
		}
	}
}
