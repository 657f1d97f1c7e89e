// Stand-in for the PlayHaven SDK (ad service): a purchase that a content unit asks the game to make.
package com.playhaven.src.publishersdk.content;

public class PHPurchase {
    public final String product;

    public PHPurchase(String product) {
        this.product = product;
    }
}
