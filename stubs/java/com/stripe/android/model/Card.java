/*
 * Stand-in for Card of the Stripe Android SDK (1.x API): card details and their client-side
 * checks (card number length by brand and Luhn checksum, expiry month/year not passed, CVC digits).
 */
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
	private final String number;
	private final Integer expMonth;
	private final Integer expYear;
	private final String cvc;

	public Card(String number, Integer expMonth, Integer expYear, String cvc) {
		this.number = number == null ? null : number.replace(" ", "").replace("-", "");
		this.expMonth = expMonth;
		this.expYear = expYear;
		this.cvc = cvc == null ? null : cvc.trim();
	}

	public boolean validateCard() {
		return validateNumber() && validateExpiryDate() && (cvc == null || validateCVC());
	}

	public boolean validateNumber() {
		if (number == null || !number.matches("[0-9]+"))
			return false;
		int length = isAmericanExpress() ? 15 : isDinersClub() ? 14 : 16;
		if (number.length() != length)
			return false;
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int digit = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				digit *= 2;
				if (digit > 9)
					digit -= 9;
			}
			sum += digit;
		}
		return sum % 10 == 0;
	}

	public boolean validateExpiryDate() {
		if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12 || expYear < 0)
			return false;
		int year = expYear < 100 ? 2000 + expYear : expYear;
		Calendar now = Calendar.getInstance();
		int thisYear = now.get(Calendar.YEAR);
		return year > thisYear || (year == thisYear && expMonth >= now.get(Calendar.MONTH) + 1);
	}

	public boolean validateCVC() {
		if (cvc == null || !cvc.matches("[0-9]+"))
			return false;
		if (number != null && validateNumber())
			return cvc.length() == (isAmericanExpress() ? 4 : 3);
		return cvc.length() == 3 || cvc.length() == 4;
	}

	private boolean isAmericanExpress() {
		return number != null && (number.startsWith("34") || number.startsWith("37"));
	}

	private boolean isDinersClub() {
		return number != null && (number.startsWith("36") || number.startsWith("38")
				|| number.matches("30[0-5].*"));
	}
}
