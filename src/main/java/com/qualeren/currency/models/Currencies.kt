/*
 * Three fixed currencies, each pairing a display title and symbol with a Float base price.
 */
package com.qualeren.currency.models

enum class Currencies(val title: String, val symbol: String, val basePrice: Float) {
    DOLLAR(title = "dollar", symbol = "$", basePrice = 0.70f),
    EURO(title = "euro", symbol = "€", basePrice = 0.75f),
    POUND(title = "pound", symbol = "£", basePrice = 0.89f);
}
