/*
 * Pins the text Utility.formatDecimal produces for two callers. The four-argument form with 7 and
 * 2 keeps values of up to seven digits in full and truncates larger ones to two decimals. The
 * two-argument form abbreviates from a million with rounding, and false writes the full number.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;

import ata.core.util.Utility;

import org.junit.Test;

/**
 * The balance texts: the nav bar's count (AnimatedTextView) and the notifications' chips.
 */
public class BalanceFormatTest {
	@Test
	public void theNavBarShowsBalancesInFullBelowTenMillionThenCutToTwoDecimals() {
		assertEquals("0", Utility.formatDecimal(0, true, 7, 2));
		assertEquals("1,234,567", Utility.formatDecimal(1234567, true, 7, 2));
		// Truncated, not rounded: 12,345,678 would round to 12.35M. The same holds for 999.99B.
		assertEquals("12.34M", Utility.formatDecimal(12345678, true, 7, 2));
		assertEquals("999.99B", Utility.formatDecimal(999999999999L, true, 7, 2));
	}

	@Test
	public void chipsAreAbbreviatedFromAMillionWithFewerDecimalsAsTheyGrow() {
		assertEquals("999,999", Utility.formatDecimal(999999L, true));
		// Rounded here: 2,345,678 gives 2.35M, and trailing zeros go, as in 15M and 1.5B.
		assertEquals("2.35M", Utility.formatDecimal(2345678L, true));
		assertEquals("15M", Utility.formatDecimal(15000000L, true));
		assertEquals("1.5B", Utility.formatDecimal(1500000000L, true));
		assertEquals("2,345,678", Utility.formatDecimal(2345678L, false));
	}
}
