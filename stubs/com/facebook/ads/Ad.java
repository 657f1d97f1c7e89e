// Stand-in for Facebook Audience Network (ad service): an ad, as the listeners see it.
package com.facebook.ads;

public interface Ad {
}
