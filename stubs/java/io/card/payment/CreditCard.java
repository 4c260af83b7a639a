/*
 * Stand-in for CreditCard of the card.io SDK: the card a camera scan read.
 */
package io.card.payment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class CreditCard implements Parcelable {
	public String cardNumber;
	public int expiryMonth;
	public int expiryYear;
	public String cvv;

	public CreditCard(String cardNumber, int expiryMonth, int expiryYear, String cvv) {
		this.cardNumber = cardNumber;
		this.expiryMonth = expiryMonth;
		this.expiryYear = expiryYear;
		this.cvv = cvv;
	}

	/** The number in groups of four digits, e.g. "4242 4242 4242 4242". */
	public String getFormattedCardNumber() {
		if (cardNumber == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cardNumber.length(); i++) {
			if (i > 0 && i % 4 == 0)
				sb.append(' ');
			sb.append(cardNumber.charAt(i));
		}
		return sb.toString();
	}

	/** True when the expiry month is a real month and has not passed. */
	public boolean isExpiryValid() {
		if (expiryMonth < 1 || expiryMonth > 12)
			return false;
		Calendar now = Calendar.getInstance();
		int thisYear = now.get(Calendar.YEAR);
		return expiryYear > thisYear || (expiryYear == thisYear && expiryMonth >= now.get(Calendar.MONTH) + 1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(cardNumber);
		out.writeInt(expiryMonth);
		out.writeInt(expiryYear);
		out.writeString(cvv);
	}

	public static final Parcelable.Creator<CreditCard> CREATOR = new Parcelable.Creator<CreditCard>() {
		@Override
		public CreditCard createFromParcel(Parcel in) {
			return new CreditCard(in.readString(), in.readInt(), in.readInt(), in.readString());
		}

		@Override
		public CreditCard[] newArray(int size) {
			return new CreditCard[size];
		}
	};
}
