// Stand-in for the PlayHaven SDK (ad service): the publisher's credentials.
package com.playhaven.src.common;

public class PHConfig {
    public static String token;
    public static String secret;
}
