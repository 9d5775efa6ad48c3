// Stand-in for the Sina Weibo SDK's Oauth2AccessToken: a token and its expiry time (epoch ms),
// computed from the lifetime in seconds given when it is made.
package com.weibo.sdk.android;

public class Oauth2AccessToken {

	private final String token;
	private final long expiresTime;

	/** expiresIn: seconds from now, as a string; an unreadable value gives an expired token. */
	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token;
		long seconds = 0;
		try {
			seconds = Long.parseLong(expiresIn);
		} catch (NumberFormatException e) {
		}
		this.expiresTime = System.currentTimeMillis() + seconds * 1000;
	}

	public String getToken() {
		return token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public boolean isSessionValid() {
		return token != null && token.length() > 0 && System.currentTimeMillis() < expiresTime;
	}
}
