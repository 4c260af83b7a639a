/*
 * Stand-in for Token of the Stripe Android SDK (1.x API): a one-time payment token.
 */
package com.stripe.android.model;

public class Token {
	private final String id;

	public Token(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
