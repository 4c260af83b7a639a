/*
 * Stand-in for TokenCallback of the Stripe Android SDK (1.x API): the answer to Stripe.createToken.
 */
package com.stripe.android;

import com.stripe.android.model.Token;

public abstract class TokenCallback {
	public abstract void onSuccess(Token token);

	public abstract void onError(Exception error);
}
