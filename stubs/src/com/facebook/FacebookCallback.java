// Stand-in for the Facebook login SDK: the callback that receives a login's outcome.
package com.facebook;

public interface FacebookCallback<RESULT> {

	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
