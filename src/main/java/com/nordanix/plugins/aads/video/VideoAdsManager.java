/*
 * Base for one video-ad network, or a composite of several, with a small state machine that turns
 * preload and show requests into calls to the subclass and fans the results out to the registered
 * callbacks. preload moves INITIAL to PRELOADING and calls preloadCore. show does the same but
 * also sets mShow, so the preloaded event then starts the video through showCore. Subclasses
 * report results through the protected onVideo methods, which update the state before notifying
 * the callbacks; a failure or a finish returns the state to INITIAL. Builder collects the chosen
 * networks into a CompositeVideoAdsManager and calls init on it.
 */
package com.nordanix.plugins.aads.video;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.Reward;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.ext.XLogger;

public abstract class VideoAdsManager
{
   public interface Callbacks
   {
      void onVideoFailed(String source, String placement, Throwable t);

      void onVideoFinished(String source, String placement, boolean completed);

      void onVideoPreloaded(String source, String placement);

      void onVideoRewardReceived(String source, String placement, Reward reward);

      void onVideoStarted(String source, String placement);
   }

   private enum State
   {
      INITIAL,
      PRELOADING,
      PRELOADED,
      SHOWING;
   }

   public static class Builder
   {
      private final AAdsPlatformEnvironment mPlatformEnvironment;

      /**
       * Nulled by build, so a later init call or a second build on the same builder throws
       * NullPointerException.
       */
      private CompositeVideoAdsManager mVideoAdsManagers;

      public Builder(final AAdsPlatformEnvironment platformEnvironment)
      {
         mPlatformEnvironment = Preconditions.checkNotNull(platformEnvironment, "platformEnvironment == null");
         mVideoAdsManagers = new CompositeVideoAdsManager();
      }

      public VideoAdsManager build()
      {
         final CompositeVideoAdsManager videoAdsManager = mVideoAdsManagers;
         mVideoAdsManagers = null;
         videoAdsManager.init();
         return videoAdsManager;
      }

      public Builder initAdColony(final String appId, final String zoneId, final String customId)
      {
         Preconditions.checkNotNull(appId, "appId == null");
         // customId is not checked and may be null.
         Preconditions.checkNotNull(zoneId, "zone == null");

         mVideoAdsManagers.add(new AdColonyManager(mPlatformEnvironment, appId, zoneId, customId));
         return this;
      }

      public Builder initFlurry(final String adSpaceName, final int rewardAmount)
      {
         Preconditions.checkNotNull(adSpaceName, "adSpace == null");
         Preconditions.checkArgument(rewardAmount >= 0, "rewardAmount < 0");

         mVideoAdsManagers.add(new FlurryClipsManager(mPlatformEnvironment, adSpaceName, rewardAmount));
         return this;
      }

      public Builder initTapjoy()
      {
         mVideoAdsManagers.add(new TapjoyVideoManager());
         return this;
      }
   }

   private final XLogger mLog;
   /**
    * Set by show and cleared by resetState; when true, a preload result starts playback at once.
    */
   private boolean mShow;
   /**
    * Source of the last preload result; it is reused when a cached result is announced again or
    * when a Core call fails.
    */
   private String mSource;
   private State mState;

   /**
    * A set: adding the same instance twice registers it once. Notification runs over a snapshot,
    * so a callback may add or remove callbacks while it is being notified.
    */
   private final Collection<Callbacks> mCallbacks;

   protected VideoAdsManager(final XLogger log)
   {
      mLog = log;
      mState = State.INITIAL;

      mCallbacks = new CopyOnWriteArraySet<Callbacks>();
   }

   private void preloadImpl(final String placement)
   {
      mState = State.PRELOADING;
      try
      {
         // An exception from preloadCore is reported like a network failure, which also resets the
         // state to INITIAL.
         preloadCore(placement);
      }
      catch (Exception e)
      {
         mLog.error("Failed to preload", e);

         onVideoFailed(mSource, placement, e);
      }
   }

   private void resetState()
   {
      mState = State.INITIAL;
      mSource = null;
      mShow = false;
   }

   private void showImpl(final String placement)
   {
      // The state is set before showCore, so any event that showCore triggers synchronously
      // already sees SHOWING.
      mState = State.SHOWING;

      try
      {
         showCore(placement);
      }
      catch (Exception e)
      {
         mLog.error("Failed to show", e);

         onVideoFailed(mSource, placement, e);
      }
   }

   public void addCallbacks(final Callbacks callbacks)
   {
      Preconditions.checkNotNull(callbacks, "callbacks == null");

      mCallbacks.add(callbacks);
   }

   /**
    * destroyCore runs first, then every callback is dropped; the preload and show state is not
    * reset.
    */
   public final void destroy()
   {
      destroyCore();
      mCallbacks.clear();
   }

   protected void destroyCore()
   {
   }

   public final void init()
   {
      initCore();
   }

   protected void initCore()
   {
   }

   protected void onVideoFailed(final String source, final String placement, final Throwable t)
   {
      // The state is reset before notifying, so a callback can request a new preload or show
      // straight away.
      resetState();

      for (final Callbacks callbacks : mCallbacks)
      {
         callbacks.onVideoFailed(source, placement, t);
      }
   }

   protected void onVideoFinished(final String source, final String placement, final boolean completed)
   {
      // A finish is forwarded only if a show was in progress, but the state is reset either way.
      final State oldState = mState;

      resetState();

      if (oldState == State.SHOWING)
      {
         for (final Callbacks callbacks : mCallbacks)
         {
            callbacks.onVideoFinished(source, placement, completed);
         }
      }
   }

   protected void onVideoPreloaded(final String source, final String placement)
   {
      if (mState != State.SHOWING) // ignore preload results while a video is showing
      {
         mState = State.PRELOADED;
         mSource = source;

         for (final Callbacks callbacks : mCallbacks)
         {
            callbacks.onVideoPreloaded(source, placement);
         }

         // Example: show in INITIAL sets mShow and preloads; when the result arrives here the
         // state becomes PRELOADED, the callbacks run, then showImpl starts playback.
         if (mShow)
         {
            if (mState == State.PRELOADED) // a callback may already have
                                           // changed the state; do not start
                                           // the video twice.
            {
               showImpl(placement);
            }
         }
      }
   }

   protected void onVideoRewardReceived(final String source, final String placement, final Reward reward)
   {
      for (final Callbacks callbacks : mCallbacks)
      {
         callbacks.onVideoRewardReceived(source, placement, reward);
      }
   }

   protected void onVideoStarted(final String source, final String placement)
   {
      for (final Callbacks callbacks : mCallbacks)
      {
         callbacks.onVideoStarted(source, placement);
      }
   }

   public final void pause()
   {
      pauseCore();
   }

   protected void pauseCore()
   {
   }

   public final void preload(final String placement)
   {
      mLog.entry(placement);
      switch (mState)
      {
         case INITIAL:
            preloadImpl(placement);
            break;
         case PRELOADING:
            mLog.debug("Already preloading - ignore");
            break;
         case PRELOADED:
            // A cached video is announced again instead of being loaded a second time.
            onVideoPreloaded(mSource, placement);
            break;
         case SHOWING:
            mLog.debug("Already showing - ignore");
            break;
         default:
            mLog.warn("Unknown state {}", mState);
            resetState();
            break;
      }
   }

   protected abstract void preloadCore(final String placement);

   /**
    * Removing an instance that was never registered does nothing.
    */
   public void removeCallbacks(final Callbacks callbacks)
   {
      Preconditions.checkNotNull(callbacks, "callbacks == null");

      mCallbacks.remove(callbacks);
   }

   public final void resume()
   {
      resumeCore();
   }

   protected void resumeCore()
   {
   }

   public final void show(final String placement)
   {
      mLog.entry(placement);

      mShow = true;

      switch (mState)
      {
         case INITIAL:
         {
            preloadImpl(placement);
            break;
         }
         // A preload is already running; mShow, set above, makes its result start playback.
         case PRELOADING:
            break;
         case PRELOADED:
            // The video is ready, so it starts immediately.
            showImpl(placement);
            break;
         case SHOWING:
            mLog.debug("Already showing - ignore");
            break;
         default:
            mLog.warn("Unknown state {}", mState);
            resetState();
            break;
      }
   }

   protected abstract void showCore(final String placement);
}
