/*
 * Holds an amount as a BigDecimal with an optional currency and date. The double constructor sets
 * the amount and date, and the BigDecimal constructor sets the amount and currency.
 * toLocalizedString builds the display text by hand, choosing separators from the site in
 * GlobalVariables and the currency symbol. equals and hashCode use amount and currency.
 */
package com.valterio.android.objects;

import com.valterio.android.data.GlobalVariables;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

//The PriceData class defines price with currency and date of the price
public class PriceData implements Serializable {

	private static final long serialVersionUID = -6561456525972955685L;

	public BigDecimal amount;
	public Currency currency;
	public Date date;
	
	public PriceData() {
	}
	
	public PriceData(double price, String dateString) {
		// valueOf keeps the double's shortest decimal form, so 19.99 stays 19.99.
		amount = BigDecimal.valueOf(price);
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		try {
			date = df.parse(dateString);
		} catch (ParseException e) {
			// An unparsable date leaves date null.
			e.printStackTrace();
		}
	}
	
	public PriceData(BigDecimal value, String currencyCode) {
		amount = value;
		// An unknown currency code makes Currency.getInstance throw IllegalArgumentException.
		currency = Currency.getInstance(currencyCode);
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public Currency getCurrency() {
		return currency;
	}

	public String getAmountWithoughDecimals() {
		// ROUND_UP rounds away from zero, so 19.01 gives "20" and -19.01 gives "-20".
		return amount.setScale(0, BigDecimal.ROUND_UP).toPlainString();
	}

	public String toLocalizedString(Locale locale, boolean allowDecimals) {

		NumberFormat nf = NumberFormat.getCurrencyInstance(locale);
		// A missing currency is filled from the global currency and kept on this object, so this
		// call changes the instance.
		if (currency==null && GlobalVariables.globalCurrency!=null) {
			currency = Currency.getInstance(GlobalVariables.globalCurrency);
		}
		nf.setCurrency(currency);
		nf.setGroupingUsed(true);
		
		String curSym = nf.getCurrency().getSymbol();
		String prettyDot = ".";
		String prettyComma = ",";
		
		if (GlobalVariables.globalSite != null) {
			// For ".se" sites, grouping uses a space and decimals use a comma. ".dk" sites keep
			// dot grouping and comma decimals but show kr. Elsewhere, a pound symbol swaps to
			// comma grouping and dot decimals.
			if (GlobalVariables.globalSite.indexOf(".se") != -1) {
				// Sweden
				curSym = "kr"; // Force krona in Sweden
				prettyDot = " ";
				prettyComma = ",";
			} else if (GlobalVariables.globalSite.indexOf(".dk") != -1) {
				// Denmark
				curSym = "kr"; // Force krone in Denmark
			} else {
				// Base on curency
				if (curSym.equals("\u00A3")) {
					prettyDot = ",";
					prettyComma = ".";
				}
			}
		} else {
			// Base on curency
			if (curSym.equals("\u00A3")) {
				prettyDot = ",";
				prettyComma = ".";
			}
		}

		BigDecimal number = amount;
		// Without decimals the amount is rounded to whole units, e.g. 169.15 becomes 169.
		if (!allowDecimals) {
			number = number.setScale(0, RoundingMode.HALF_UP);
		}
		// Amounts of 1000 or more are rounded to whole units and then given two zero decimals, so
		// 1234.56 becomes 1235.00.
		if (number.compareTo(new BigDecimal("1000")) >= 0) {
			number = number.setScale(0, RoundingMode.HALF_UP);
			number = number.setScale(2, RoundingMode.HALF_UP);
		}
		// With the default separators, 1235.00 becomes "1235,00" here.
		String display = number.toString().replace(".", prettyComma);

		String out = "";
		int length = display.length();
		// Walks the characters from the right. A group separator goes before positions 7, 10, 13
		// and so on, counting the decimals and the decimal mark, so "1234567,00" becomes
		// "1.234.567,00".
		for (int i = 1; i <= length; i++) {
			String tmpstr = display.substring((length - i), ((length - i) + 1));

			if ((i > 6) && ((i - 4) % 3 == 0)) {
				out = tmpstr + prettyDot + out;
			} else {
				out = tmpstr + out;
			}
		}
		// Strings longer than six characters lose the decimal mark followed by "00", so "1.235,00"
		// becomes "1.235" before the symbol is appended.
		if (length > 6) {
			out = out.replace(prettyComma + "00", "");
		}
		return out + " " + curSym;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PriceData)) {
			return false;
		}
		PriceData priceData = (PriceData) o;
		// BigDecimal.equals is scale-sensitive, so amounts of 1.0 and 1.00 are not equal here.
		if (!priceData.amount.equals(this.amount)
				|| !Objects.equals(priceData.currency, this.currency)) {
			return false;
		}
		return true;
	}

	/** Kept consistent with equals, which compares amount and currency. */
	@Override
	public int hashCode() {
		return Objects.hash(amount, currency);
	}
}
