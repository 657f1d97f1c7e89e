/*
 * Adapts the Tapjoy integration to VideoAdsManager. It registers itself as the Tapjoy video
 * callback in initCore and clears it in destroyCore, and it starts preloads and shows through
 * TapjoyGlu. Incoming events are forwarded to the base class with the fixed source name in place
 * of the incoming one. Two flags, set by preloadCore and showCore, decide which events pass, so an
 * event that arrives while no matching request is active is dropped.
 */
package com.nordanix.plugins.aads.video;

import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.tapjoy.TapjoyGlu;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class TapjoyVideoManager extends VideoAdsManager implements
   VideoAdsManager.Callbacks
{
   private static final String SOURCE = "tapjoy";

   private static XLogger getLogger()
   {
      return XLoggerFactory.getXLogger(TapjoyVideoManager.class);
   }

   /**
    * Set by preloadCore and cleared by showCore, failure or finish; while set, preload results and
    * failures are forwarded.
    */
   private boolean mPreloading;
   /**
    * Set by showCore and cleared by failure or finish; while set, start, finish and failure events
    * are forwarded.
    */
   private boolean mShowing;

   protected TapjoyVideoManager()
   {
      super(getLogger());
   }

   @Override
   protected void destroyCore()
   {
      // Reset our callback instance from Tapjoy callbacks
      TapjoyGlu.setVideoAdsCallbacks(null);
   }

   @Override
   protected void initCore()
   {
      // Register as the Tapjoy callback
      TapjoyGlu.setVideoAdsCallbacks(this);
   }

   @Override
   public void onVideoFailed(final String ignore, final String placement, final Throwable t)
   {
      // A failure in either phase clears both flags, so later stray events are dropped until the
      // next preload or show.
      if (mPreloading || mShowing)
      {
         mPreloading = false;
         mShowing = false;

         super.onVideoFailed(SOURCE, placement, t);
      }
   }

   @Override
   public void onVideoFinished(final String ignore, final String placement, final boolean completed)
   {
      if (mShowing)
      {
         mPreloading = false;
         mShowing = false;

         super.onVideoFinished(SOURCE, placement, completed);
      }
   }

   @Override
   public void onVideoPreloaded(final String ignore, final String placement)
   {
      // mPreloading is not cleared here, so a repeated preload event is forwarded again, and the
      // base class decides what to do with it.
      if (mPreloading)
      {
         super.onVideoPreloaded(SOURCE, placement);
      }
   }

   @Override
   public void onVideoRewardReceived(final String ignore, final String placement, final Reward reward)
   {
      // Rewards are forwarded regardless of the preload/show state
      super.onVideoRewardReceived(SOURCE, placement, reward);
   }

   @Override
   public void onVideoStarted(final String ignore, final String placement)
   {
      if (mShowing)
      {
         super.onVideoStarted(SOURCE, placement);
      }
   }

   @Override
   protected void preloadCore(final String placement)
   {
      mPreloading = true;

      TapjoyGlu.preloadVideoAd(placement);
   }

   @Override
   protected void showCore(final String placement)
   {
      // Clearing mPreloading means a preload event that arrives during the show is no longer
      // forwarded.
      mPreloading = false;
      mShowing = true;

      TapjoyGlu.showVideoAd(placement);
   }
}
