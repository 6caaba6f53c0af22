/*
 * Checks CurrencyFormatter's rupee output: whole rupees by default, rounded (1250.75 gives
 * ₹1,251), and two decimals only when requested and the fraction is nonzero.
 */
package com.example.util

import org.junit.Assert.assertEquals
import org.junit.Test

class CurrencyFormatterTest {
    @Test
    fun formatsRupeesWithDecimalsOnlyWhenAsked() {
        assertEquals("₹1,234", CurrencyFormatter.format(1234.0))
        assertEquals("₹1,250.50", CurrencyFormatter.format(1250.5, showDecimalsIfAny = true))
        assertEquals("₹1,251", CurrencyFormatter.format(1250.75))
        assertEquals("₹500", CurrencyFormatter.format(500.0, showDecimalsIfAny = true))
    }
}
