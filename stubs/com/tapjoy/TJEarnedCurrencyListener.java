// Stand-in for the Tapjoy SDK (ad service): told of currency the player earned.
package com.tapjoy;

public interface TJEarnedCurrencyListener {
    void onEarnedCurrency(String currencyName, int amount);
}
