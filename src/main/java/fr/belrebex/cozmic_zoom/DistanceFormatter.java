/*
 * Turns a distance in meters into display text: a value in a unit picked by magnitude, followed by
 * the same distance in scientific notation in parentheses. formatDistance checks thresholds from
 * largest to smallest and returns at the first match. formatScientific writes the exponent as an
 * HTML superscript, and describeDistance joins both parts and parses the result with Html.fromHtml
 * into styled text.
 */
package fr.belrebex.cozmic_zoom;

import android.content.res.Resources;
import android.text.Html;

import fr.belrebex.cozmic_zoom.lite.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class DistanceFormatter {

	/**
	 * Uses the default locale's grouping and decimal symbols, so 12345 prints with that locale's
	 * thousands separator.
	 */
	private static NumberFormat wholeNumberFormat = new DecimalFormat("###,##0");
	private static NumberFormat oneDecimalFormat = new DecimalFormat("###,##0.0");
	/**
	 * Fixed to US symbols so the mantissa always uses '.' and the exponent marker is 'E', which
	 * formatScientific depends on when it splits the string.
	 */
	private static NumberFormat scientificFormat = new DecimalFormat("0.00E0", DecimalFormatSymbols.getInstance(Locale.US));
	/**
	 * Read once when the class loads; it puts the locale's decimal mark back into the US-formatted
	 * mantissa.
	 */
	private static final char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();

	public static CharSequence describeDistance(Resources resources, float distance) {
		return Html.fromHtml(formatDistance(resources, distance) + " (" + formatScientific(distance) + ")");
	}

	/**
	 * Each unit has two bands: above 10 units it prints whole numbers, and between 1 and 10 units
	 * it prints one decimal. For example, 25000 gives "25" km and 2500 gives "2.5" km. Every unit
	 * name is requested with quantity 2, so the plural form is always used.
	 */
	private static String formatDistance(Resources resources, float distance) {
		// Light-year bands: the divisor used with unit_ly is 9.460731e15.
		if (distance > 1e16f * 9.460731f) {
			return wholeNumberFormat.format(distance / (1e15f * 9.460731f)) + " " + resources.getQuantityString(R.plurals.unit_ly, 2);
		} else if (distance > 1e15f * 9.460731f) {
			return oneDecimalFormat.format(distance / (1e15f * 9.460731f)) + " " + resources.getQuantityString(R.plurals.unit_ly, 2);
		} else if (distance > 1e12f * 1.4959786f) {
			return wholeNumberFormat.format(distance / (1e11f * 1.4959786f)) + " " + resources.getQuantityString(R.plurals.unit_au, 2);
		} else if (distance > 1e11f * 1.4959786f) {
			return oneDecimalFormat.format(distance / (1e11f * 1.4959786f)) + " " + resources.getQuantityString(R.plurals.unit_au, 2);
		} else if (distance > 10e3f) {
			return wholeNumberFormat.format(distance / 1e3) + " " + resources.getQuantityString(R.plurals.unit_km, 2);
		} else if (distance > 1e3f) {
			return oneDecimalFormat.format(distance / 1e3) + " " + resources.getQuantityString(R.plurals.unit_km, 2);
		} else if (distance > 10f) {
			return wholeNumberFormat.format(distance) + " " + resources.getQuantityString(R.plurals.unit_m, 2);
		} else if (distance > 1f) {
			return oneDecimalFormat.format(distance) + " " + resources.getQuantityString(R.plurals.unit_m, 2);
		} else if (distance > 1e-1) {
			return wholeNumberFormat.format(distance * 1e2) + " " + resources.getQuantityString(R.plurals.unit_cm, 2);
		} else if (distance > 1e-2) {
			return oneDecimalFormat.format(distance * 1e2) + " " + resources.getQuantityString(R.plurals.unit_cm, 2);
		} else if (distance > 1e-3) {
			return oneDecimalFormat.format(distance * 1e3) + " " + resources.getQuantityString(R.plurals.unit_mm, 2);
		} else if (distance > 1e-5) {
			return wholeNumberFormat.format(distance * 1e6) + " " + resources.getQuantityString(R.plurals.unit_µm, 2);
		} else if (distance > 1e-6) {
			return oneDecimalFormat.format(distance * 1e6) + " " + resources.getQuantityString(R.plurals.unit_µm, 2);
		} else if (distance > 1e-8) {
			return wholeNumberFormat.format(distance * 1e9) + " " + resources.getQuantityString(R.plurals.unit_nm, 2);
		} else if (distance > 1e-9) {
			return oneDecimalFormat.format(distance * 1e9) + " " + resources.getQuantityString(R.plurals.unit_nm, 2);
		} else if (distance > 1e-11) {
			return wholeNumberFormat.format(distance * 1e12) + " " + resources.getQuantityString(R.plurals.unit_pm, 2);
		} else if (distance > 1e-12) {
			return oneDecimalFormat.format(distance * 1e12) + " " + resources.getQuantityString(R.plurals.unit_pm, 2);
		} else if (distance > 1e-14) {
			return wholeNumberFormat.format(distance * 1e15) + " " + resources.getQuantityString(R.plurals.unit_fm, 2);
		} else {
			return oneDecimalFormat.format(distance * 1e15) + " " + resources.getQuantityString(R.plurals.unit_fm, 2);
		}
	}

	/**
	 * For example, 1500 formats as "1.50E3" and becomes "1.50×10<sup><small>3</small></sup>m". A
	 * negative exponent keeps its minus sign, as in "-3".
	 */
	private static CharSequence formatScientific(float distance) {
		String str = scientificFormat.format(distance);
		int ex = str.indexOf('E');
		return str.substring(0, ex).replace('.', decimalSeparator) + "×10<sup><small>" + str.substring(ex + 1) + "</small></sup>m";
	}
}
