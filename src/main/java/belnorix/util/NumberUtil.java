/*
 * Lenient number parsing and euro price formatting. The tryParse methods return null, or a caller
 * default, instead of throwing. The csl2 methods split on commas and drop tokens that fail to
 * parse without trimming them, so "1, 2,x" gives [1], because " 2" does not parse.
 */
package belnorix.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class NumberUtil {

	protected static final DecimalFormat dfNumber = new DecimalFormat("###,###,###,##0.00");

	public static Integer tryParseInt(Object v, Integer defaultVal) {
		if (v==null)
			return defaultVal;
		if (v instanceof Integer)
			return (Integer)v;
		
		Integer val = tryParseInt(v.toString());
		if (val == null)
			return defaultVal;
		return val;
	}
	
	public static Integer tryParseInt(String v) {
		if (v == null)
			return null;
		
		try {
			return Integer.parseInt(v);
		} catch (Exception ex) {
		}
		return null;
	}

	public static Long tryParseLong(String v) {
		if (v == null)
			return null;
		
		try {
			return Long.parseLong(v);
		} catch (Exception ex) {
		}
		return null;
	}

	public static Double tryParseDouble(String v) {
		if (v == null)
			return null;
		// Commas are treated as thousands separators and removed, so "1,234.5" parses as 1234.5.
		v = v.replace(",","");
		try {
			return Double.parseDouble(v);
		} catch (Exception ex) {
		}
		return null;
	}

	
	public static Double tryCurrencyToDouble(String v) {
		// Keeps only digits, commas and dots, then turns commas into dots: "€ 12,50" becomes
		// "12.50" and yields 12.5, while "1.234,50" becomes "1.234.50", which fails and yields
		// null. A null argument throws.
		v = v.replaceAll("[^0-9,\\.]", "");
		v = v.replaceAll(",", ".");

		return tryParseDouble(v);
	}
	
	public static List<Integer> csl2int(String line) {
		if (line == null)
			return new ArrayList<>();
		String[] toks = line.split(",");
		List<Integer> ints = new ArrayList<>();
		for (String t: toks) {
			Integer parsed = tryParseInt(t);
			if (parsed != null)
				ints.add(parsed);
		}
		return ints;
	}
	
	public static List<Long> csl2long(String line) {
		if (line == null)
			return new ArrayList<>();
		String[] toks = line.split(",");
		List<Long> longs = new ArrayList<>();
		for (String t: toks) {
			Long parsed = tryParseLong(t);
			if (parsed != null)
				longs.add(parsed);
		}
		return longs;
	}
	
	public static synchronized String formatPrice(Double p) {
		if (p == null)
			p = 0.0;
		String r = dfNumber.format(p);
		// The separators come from the default locale the format was built with. In the
		// dot-decimal case 1234.5 formats as "1,234.50" and ends as "€ 1 234,50". Otherwise dots
		// are taken as grouping marks and turned into spaces.
		final char ds = dfNumber.getDecimalFormatSymbols().getDecimalSeparator();
		if (ds == '.') {
			// from US format to European format
			r = r.replace(',', ' ');
			r = r.replace('.', ',');
		} else {
			r = r.replace('.', ' ');
		}
		return "\u20ac " + r;
	}

	public static Double roundPrice(Double p) {
		// new BigDecimal(double) keeps the exact binary value, so 1.005, stored slightly below
		// that, rounds to 1.0. A null argument throws on unboxing.
		BigDecimal d = new BigDecimal(p);
		d = d.setScale(2, RoundingMode.HALF_UP);
		return d.doubleValue();
	}
	
	public static boolean isNumeric(String s) {
		if (s == null)
			return false;
		// Accepts only unsigned digits, optionally followed by a dot and more digits: "1234."
		// passes, while "-1", ".5" and "1,000" do not.
		if (s.matches("^\\d+$"))
			return true;
		if (s.matches("^\\d+\\.\\d*$"))
			return true;
		return false;
	}

	
	public static void main(String[] args) {
		try {
			System.out.println("Test: " + isNumeric("1234."));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
