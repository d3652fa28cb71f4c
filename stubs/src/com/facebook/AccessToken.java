// Stand-in for the Facebook login SDK: the token of a logged-in account; it holds the account's id, name and e-mail.
package com.facebook;

public final class AccessToken {

	private final String mUserId;
	private final String mName;
	private final String mEmail;

	public AccessToken(String userId, String name, String email) {
		mUserId = userId;
		mName = name;
		mEmail = email;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getName() {
		return mName;
	}

	public String getEmail() {
		return mEmail;
	}
}
