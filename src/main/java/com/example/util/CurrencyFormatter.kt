/*
 * Formats rupee amounts as text with a ₹ sign, using the JDK currency format for the en-IN locale
 * and replacing whatever symbol it yields, with a String.format fallback if formatting throws.
 */
package com.example.util

import java.text.NumberFormat
import java.util.Locale

object CurrencyFormatter {
    private val inrLocale = Locale("en", "IN")

    fun format(amount: Double, showDecimalsIfAny: Boolean = false): String {
        return try {
            val format = NumberFormat.getCurrencyInstance(inrLocale)
            
            // Show decimals only when requested and the amount is not a whole number
            if (showDecimalsIfAny && amount % 1.0 != 0.0) {
                // For example, 12.5 with the flag set keeps up to two fraction digits, while 12.0
                // or a cleared flag shows none and rounds any fraction away.
                format.maximumFractionDigits = 2
            } else {
                format.maximumFractionDigits = 0
            }
            
            var formatted = format.format(amount)
            
            // Replace currency codes with the rupee sign
            if (formatted.contains("INR")) {
                formatted = formatted.replace("INR", "₹").trim()
            }
            // "Rs." is tested before "Rs" so the period is replaced too instead of being left
            // after the sign.
            if (formatted.contains("Rs.")) {
                formatted = formatted.replace("Rs.", "₹").trim()
            } else if (formatted.contains("Rs")) {
                formatted = formatted.replace("Rs", "₹").trim()
            }
            
            // If it doesn't contain ₹, explicitly add it
            if (!formatted.contains("₹")) {
                formatted = "₹$formatted"
            }
            // Drops a space the locale may put after the symbol.
            formatted.replace("₹ ", "₹").trim()
        } catch (e: Exception) {
            val decimalStr = if (showDecimalsIfAny && amount % 1.0 != 0.0) {
                String.format(inrLocale, "%,.2f", amount)
            } else {
                String.format(inrLocale, "%,.0f", amount)
            }
            "₹$decimalStr"
        }
    }
}
