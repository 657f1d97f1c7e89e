// Stand-in for the Chartboost SDK (ad service): the delegate type, which the code passes as null.
package com.chartboost.sdk;

public interface ChartboostDelegate {
}
