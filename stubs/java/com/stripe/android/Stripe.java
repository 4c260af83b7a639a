/*
 * Stand-in for Stripe of the Stripe Android SDK (1.x API), which turns card details into a
 * payment token. There is no Stripe connection here: createToken answers through
 * TokenCallback.onError on the main thread, never with a token, unless a test has set one with
 * setTestToken (then a valid card and a non-empty key get that token).
 */
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

public class Stripe {
	private static Token testToken = null;

	/** For tests only: the token that createToken hands out; null restores the default (no token). */
	public static void setTestToken(Token token) {
		testToken = token;
	}

	public void createToken(final Card card, final String publishableKey, final TokenCallback callback) {
		final Token token = testToken;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (publishableKey == null || publishableKey.trim().length() == 0)
					callback.onError(new IllegalArgumentException("Invalid Publishable Key"));
				else if (token == null)
					callback.onError(new Exception("Card payments are not available"));
				else if (card == null || !card.validateCard())
					callback.onError(new Exception("Your card's details are invalid"));
				else
					callback.onSuccess(token);
			}
		});
	}
}
