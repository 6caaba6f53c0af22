/*
 * Holds the two category strings stored in each product's category column.
 */
package com.example.data.local

object ProductCategories {
    const val RECOMMENDED = "RECOMMENDED"
    const val WITH_ME = "WITH_ME"
}
