/*
 * Sets up gifting for Unity: after checking that the target game object is non-null, wraps it in
 * callbacks and passes them to Gifting.init, together with a new platform environment, the app id
 * and the shared key.
 */
package com.nordanix.plugins.aads.unity;

import com.nordanix.plugins.aads.gifting.Gifting;
import com.google.common.base.Preconditions;

public class UnityGifting
{
    //
    // METHODS
    //

    public static void init(
        final String gameObject,
        final String appId,
        final String sharedKey)
    {
        Preconditions.checkNotNull(gameObject, "gameObject == null");

        final UnityGiftingCallbacks callbacks = new UnityGiftingCallbacks(gameObject);
        Gifting.init(new UnityPlatformEnvironment(), callbacks, appId, sharedKey);
    }
}
