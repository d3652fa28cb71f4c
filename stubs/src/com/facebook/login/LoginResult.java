// Stand-in for the Facebook login SDK: a successful login, carrying its access token.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {

	private final AccessToken mAccessToken;

	public LoginResult(AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}
}
