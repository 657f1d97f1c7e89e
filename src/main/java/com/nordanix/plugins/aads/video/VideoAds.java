/*
 * Static entry point that holds the video-ad setup for the process and decides what the user sees.
 * init stores the environment, the callbacks, an optional VideoAdsManager, the offer walls and the
 * currency icon names, and registers the callbacks on the manager; destroy unregisters them and
 * clears that state. launchScreen either opens VideoAdsActivity with the icons as intent extras or
 * goes straight to the single available option. VideoAdsActivity reads the manager and the
 * callbacks back through the package-private getters, so init has to come first.
 */
package com.nordanix.plugins.aads.video;

import android.app.Activity;
import android.content.Intent;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.OfferWallData;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class VideoAds
{
   public interface Callbacks extends VideoAdsManager.Callbacks
   {
      void onCloseVideoAds();

      void onLaunchingOfferWall(int offerwallIndex);
   }

   private static final XLogger sLog = XLoggerFactory.getXLogger(VideoAds.class);

   /**
    * Set only between init and reset; VideoAdsActivity reaches it through getCallbacks.
    */
   private static Callbacks sCallbacks;
   private static boolean sInitialized;

   private static List<OfferWallData> sOfferWalls;

   private static AAdsPlatformEnvironment sPlatformEnvironment;

   private static String sVideoAdsCurrencyIconMedium;

   private static String sVideoAdsCurrencyIconSmall;

   /**
    * May be null, meaning no video network is configured; preload and show then report a failure
    * instead of calling it.
    */
   private static VideoAdsManager sVideoAdsManager;

   private static void assertInitialized()
   {
      if (!sInitialized)
      {
         throw new IllegalStateException(String.format("%s is not initialized", VideoAds.class.getSimpleName()));
      }
   }

   public static void destroy()
   {
      sLog.entry();

      if (sVideoAdsManager != null)
      {
         // The callbacks are removed before reset nulls both references, because afterwards
         // neither would be reachable.
         sVideoAdsManager.removeCallbacks(sCallbacks);
      }

      if (!sInitialized)
      {
         sLog.debug("Not initialized - ignore");
      }
      else
      {
         reset();
      }
   }

   static Callbacks getCallbacks()
   {
      return sCallbacks;
   }

   static VideoAdsManager getVideoAdsManager()
   {
      return sVideoAdsManager;
   }

   public static void init(final AAdsPlatformEnvironment platformEnvironment,
                           final Callbacks callbacks,
                           final boolean destroyOnPause,
                           final VideoAdsManager videoAdsManager,
                           final List<OfferWallData> offerWalls,
                           final String videoAdsCurrencyIconMedium,
                           final String videoAdsCurrencyIconSmall)
   {
      sLog.entry(platformEnvironment, callbacks, destroyOnPause, videoAdsManager, offerWalls,
            videoAdsCurrencyIconMedium, videoAdsCurrencyIconSmall);

      if (sInitialized)
      {
         sLog.warn("Already initialized - ignore");
         return;
      }

      // Clears any partial state before the new values are stored.
      reset();

      // A null environment or null callbacks throws NullPointerException here, after reset, so the
      // class stays uninitialized.
      sPlatformEnvironment = Preconditions.checkNotNull(platformEnvironment, "platformEnvironment == null");
      sCallbacks = Preconditions.checkNotNull(callbacks, "callbacks == null");

      sVideoAdsCurrencyIconMedium = videoAdsCurrencyIconMedium;
      sVideoAdsCurrencyIconSmall = videoAdsCurrencyIconSmall;

      sVideoAdsManager = videoAdsManager;
      if (sVideoAdsManager != null)
      {
         sVideoAdsManager.addCallbacks(sCallbacks);
      }

      // The list is copied, so later changes to the caller's list do not affect it.
      sOfferWalls = new ArrayList<OfferWallData>(offerWalls);

      sInitialized = true;
   }

   /**
    * index must be valid in sOfferWalls; the callbacks hear about the launch before the offer wall
    * opens.
    */
   static void launchOfferWall(final int index)
   {
      getCallbacks().onLaunchingOfferWall(index);
      sOfferWalls.get(index).getOfferWall().launchOfferWall();
   }

   public static void launchScreen()
   {
      sLog.entry();
      assertInitialized();

      int buttonCount = 0;

      if (getVideoAdsManager() != null)
      {
         ++buttonCount;
      }

      // Example: a manager and two offer walls give 3, so the choice screen opens; no manager and
      // one offer wall give 1, so that offer wall opens directly.
      buttonCount += sOfferWalls.size();

      // The choice screen appears only when there is more than one option. Otherwise the only
      // option opens directly: the first offer wall, or without one the video.
      if (buttonCount > 1)
      {
         final Activity currentActivity = sPlatformEnvironment.getCurrentActivity();
         final Intent intent = new Intent(currentActivity, VideoAdsActivity.class);

         // Icon names are added in offer-wall order, so the activity's button i maps to index i in
         // launchOfferWall.
         final ArrayList<String> icons = new ArrayList<String>();
         for (final OfferWallData offerWall : sOfferWalls)
         {
            icons.add(offerWall.getIcon());
         }
         intent.putStringArrayListExtra(VideoAdsActivity.ARGUMENT_OFFERWALL_ICONS, icons);

         intent.putExtra(VideoAdsActivity.ARGUMENT_CURRENCY_ICON_MEDIUM, sVideoAdsCurrencyIconMedium);
         intent.putExtra(VideoAdsActivity.ARGUMENT_CURRENCY_ICON_SMALL, sVideoAdsCurrencyIconSmall);

         currentActivity.startActivity(intent);
      }
      else if (sOfferWalls.isEmpty())
      {
         // With zero options this branch also runs, and show reports a failure through the
         // callbacks because there is no manager.
         show();
      }
      else
      {
         launchOfferWall(0);
      }
   }

   public static void preload()
   {
      sLog.entry();
      assertInitialized();

      if (getVideoAdsManager() == null)
      {
         // Without a manager the failure goes straight to the registered callbacks, with a null
         // source.
         getCallbacks().onVideoFailed(null, "hc", new IllegalStateException("No video ads"));
      }
      else
      {
         getVideoAdsManager().preload("hc");
      }
   }

   /**
    * Called by init before it stores new values and by destroy; it leaves the manager's own state
    * untouched.
    */
   private static void reset()
   {
      sInitialized = false;

      sPlatformEnvironment = null;

      sCallbacks = null;
      sVideoAdsManager = null;
      sVideoAdsCurrencyIconMedium = null;
      sVideoAdsCurrencyIconSmall = null;
   }

   public static void show()
   {
      sLog.entry();
      assertInitialized();

      if (getVideoAdsManager() == null)
      {
         getCallbacks().onVideoFailed(null, "hc", new IllegalStateException("No video ads"));
      }
      else
      {
         getVideoAdsManager().show("hc");
      }
   }
}
