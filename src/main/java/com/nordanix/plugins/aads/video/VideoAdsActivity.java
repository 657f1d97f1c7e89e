/*
 * Shows a choice screen with up to two offer-wall buttons and a watch-video button, and reports
 * video results to the user as toasts. onCreate reads the icon names from the intent that
 * VideoAds.launchScreen builds, resolves them to resources by name, builds image getters for the
 * currency icons, labels the buttons, then registers its own callbacks on the shared manager and
 * starts a preload. A timer throttles button presses, and the video callbacks and onResume cancel
 * it early. onDestroy unregisters the callbacks and tells the VideoAds callbacks that the screen
 * closed.
 */
package com.nordanix.plugins.aads.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.util.KitchenTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class VideoAdsActivity extends Activity
{
   /**
    * Registered on the shared manager only while this activity exists; it turns video results into
    * toasts and unlocks the buttons.
    */
   private class VideoAdsManagerCallbacks implements VideoAdsManager.Callbacks
   {
      @Override
      public void onVideoFailed(final String source, final String placement, final Throwable t)
      {
         // The flag starts false, so a failure before any press or finished video, such as the
         // first preload from onCreate, shows no toast; each failure sets the flag, so later ones
         // do.
         if (mShowNoMoreVideosToast)
         {
            Toast.makeText(VideoAdsActivity.this, getResourceString("video_ads_no_videos_available"),
                  Toast.LENGTH_LONG).show();
         }
         mShowNoMoreVideosToast = true;

         // Cancelling the timer lets the user press a button again at once instead of waiting out
         // the full lock period.
         buttonsTimer.cancel();
      }

      @Override
      public void onVideoFinished(final String source, final String placement, final boolean completed)
      {
         mShowNoMoreVideosToast = true;

         buttonsTimer.cancel();

         // Preloading the next video right after one ends keeps the watch button ready for another
         // show.
         VideoAds.getVideoAdsManager().preload("videoads");
      }

      @Override
      public void onVideoPreloaded(final String source, final String placement)
      {
      }

      @Override
      public void onVideoRewardReceived(final String source, final String placement, final Reward reward)
      {
         if (reward.getAmount() >= 0) // don't count negative awards
         {
            final String message = String.format(getResourceString("video_ads_award_received"), reward.getAmount());
            // The formatted award text may embed the currency image, which is drawn through the
            // small icon getter.
            final Spanned strippedText = prepareText(message, mHtmlImageGetterSmall);
            Toast.makeText(VideoAdsActivity.this, strippedText, Toast.LENGTH_LONG).show();
         }
      }

      @Override
      public void onVideoStarted(final String source, final String placement)
      {
      }
   }

   public static final String ARGUMENT_CURRENCY_ICON_MEDIUM = "ARGUMENT_CURRENCY_ICON_MEDIUM";

   public static final String ARGUMENT_CURRENCY_ICON_SMALL = "ARGUMENT_CURRENCY_ICON_SMALL";

   public static final String ARGUMENT_OFFERWALL_ICONS = "ARGUMENT_OFFERWALL_ICONS";

   /**
    * Lock period passed to buttonsTimer.start on each press; a video event or onResume cancels it
    * earlier.
    */
   private static final long BUTTONS_TIMEOUT = 3000L;

   private static final String HIGHLIGHT_END = "</font>";

   /**
    * Filled with an RGB value in hex by highlightStart.
    */
   private static final String HIGHLIGHT_START = "<font color=#%x>";

   private static Spanned prepareButtonText(final String htmlText, final Html.ImageGetter imageGetter)
   {
      final Spanned spanned = prepareText(htmlText, imageGetter);
      // Upper-cases the plain text, then copies the original spans, such as colors and images,
      // onto it at the same offsets.
      final SpannableString buttonText = new SpannableString(spanned.toString().toUpperCase(Locale.getDefault()));
      TextUtils.copySpansFrom(spanned, 0, spanned.length(), null, buttonText, 0);
      return buttonText;
   }

   private static Spanned prepareText(final String htmlText, final Html.ImageGetter imageGetter)
   {
      // For each img element in the text, Html.fromHtml asks imageGetter for the drawable; no tag
      // handler is supplied.
      return Html.fromHtml(htmlText, imageGetter, null);
   }

   private KitchenTimer buttonsTimer;
   private VideoAdsManager.Callbacks mCallbacks;
   private Html.ImageGetter mHtmlImageGetter;
   private Html.ImageGetter mHtmlImageGetterSmall;
   /**
    * Arms the no-videos toast in onVideoFailed; set by a watch press, a finished video or an
    * earlier failure.
    */
   private boolean mShowNoMoreVideosToast;
   /**
    * Resource ids looked up by name in initUI; onButtonPressed compares the pressed view's id
    * against them.
    */
   private int offerWall0ButtonID;
   private int offerWall1ButtonID;
   private final XLogger log;
   private int watchVideoButtonID;

   public VideoAdsActivity()
   {
      super();
      log = XLoggerFactory.getXLogger(this.getClass());
   }

   private Html.ImageGetter createImageGetter(final String icon)
   {
      // A missing icon name gives 0, and then the getter returns null for every image source.
      final int iconId = icon != null ? getResourceId(icon, "drawable") : 0;

      final Html.ImageGetter imGetter = new Html.ImageGetter()
      {
         @Override
         public Drawable getDrawable(final String id)
         {
            Drawable d = null;
            if (id != null)
            {
               if (iconId != 0)
               {
                  // Only an image whose source is exactly currency is resolved; any other source
                  // yields null.
                  if (id.equals("currency"))
                  {
                     d = getResources().getDrawable(iconId);
                     d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                  }
               }
            }
            return d;
         }
      };
      return imGetter;

   }

   private VideoAds.Callbacks getCallbacks()
   {
      return VideoAds.getCallbacks();
   }

   private int getResourceId(final String name, final String resourceType)
   {
      // Resources are found by name in the app's own package; getIdentifier returns 0 when no such
      // resource exists.
      return getResources().getIdentifier(name, resourceType, getPackageName());
   }

   private String getResourceString(final String stringResource)
   {
      return getResources().getString(getResourceId(stringResource, "string"));
   }

   private String highlightStart()
   {
      final int textColor = getResources().getColor(getResourceId("video_ads_font_highlighted", "color"));
      // Masks off the alpha byte so the font tag gets an RGB value; for example, 0xFF336699
      // becomes #336699.
      return String.format(VideoAdsActivity.HIGHLIGHT_START, textColor & 0x00FFFFFF);
   }

   private void initUI(final List<Integer> offerWallIcons)
   {
      // The layout has exactly two offer-wall buttons. Icons beyond two are ignored, and a button
      // without an icon, or whose icon names no drawable, is hidden.
      final List<Integer> offerWallButtons = new ArrayList<Integer>();
      offerWall0ButtonID = getResourceId("video_ads_button_offerwall_0", "id");
      offerWall1ButtonID = getResourceId("video_ads_button_offerwall_1", "id");
      watchVideoButtonID = getResourceId("video_ads_button_watch_video", "id");

      offerWallButtons.add(offerWall0ButtonID);
      offerWallButtons.add(offerWall1ButtonID);

      for (int i = 0; i < offerWallButtons.size(); i++)
      {
         final Button button = (Button)findViewById(offerWallButtons.get(i));
         // Both offer-wall buttons get the same title; only their icons differ.
         if (i < offerWallIcons.size() && offerWallIcons.get(i) != 0)
         {
            String offerWallTitle = getResourceString("video_ads_tapjoy_offer_wall");
            // The two placeholders receive the opening and closing highlight tags around the
            // highlighted words.
            offerWallTitle = String.format(offerWallTitle, highlightStart(), HIGHLIGHT_END);

            final Spanned offerWallText = prepareButtonText(offerWallTitle, mHtmlImageGetter);
            button.setText(offerWallText);

            final int iconId = offerWallIcons.get(i);
            setButtonIcon(button, iconId);
         }
         else
         {
            button.setVisibility(View.GONE);
         }
      }

      final Button button = (Button)findViewById(watchVideoButtonID);

      String videoText = getResourceString("video_ads_watch_video_ad_for_award");
      videoText = String.format(videoText, highlightStart(), HIGHLIGHT_END);

      final Spanned text = prepareButtonText(videoText, mHtmlImageGetter);
      button.setText(text);

      final int tvIconId = getResourceId("video_ads_tv", "drawable");
      setButtonIcon(button, tvIconId);

      // The watch button is labelled first and then hidden when there is no manager, because
      // pressing it calls show on the manager.
      if (VideoAds.getVideoAdsManager() == null)
      {
         button.setVisibility(View.GONE);
      }
   }

   private void setButtonIcon(final Button button, final int iconId)
   {
      Drawable icon = getResources().getDrawable(iconId);
      icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
      button.setCompoundDrawables(icon, null, null, null);
   }

   public void onButtonPressed(final View button)
   {
      log.entry(button);

      // While the timer runs every press is ignored, so a double tap cannot launch twice.
      if (buttonsTimer.isRunning())
      {
         log.debug("Ignore button");
         return;
      }

      final int id = button.getId();
      if (id == offerWall0ButtonID)
      {
         buttonsTimer.start(BUTTONS_TIMEOUT);
         VideoAds.launchOfferWall(0);
      }
      else if (id == offerWall1ButtonID)
      {
         buttonsTimer.start(BUTTONS_TIMEOUT);
         VideoAds.launchOfferWall(1);
      }
      else if (id == watchVideoButtonID)
      {
         buttonsTimer.start(BUTTONS_TIMEOUT);
         // The press arms the failure toast, so if this show fails the user is told that no videos
         // are available.
         mShowNoMoreVideosToast = true;
         VideoAds.getVideoAdsManager().show("videoads");
      }
   }

   @Override
   public void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView(getResourceId("activity_video_ads", "layout"));

      // Created before the callbacks are registered and before onResume, both of which use it.
      buttonsTimer = new KitchenTimer();

      final Intent intent = getIntent();

      final String currencyIconMedium = intent.getStringExtra(ARGUMENT_CURRENCY_ICON_MEDIUM);
      final String currencyIconSmall = intent.getStringExtra(ARGUMENT_CURRENCY_ICON_SMALL);
      final List<String> offerWallIcons = intent.getStringArrayListExtra(ARGUMENT_OFFERWALL_ICONS);
      List<Integer> offerWallResources = new ArrayList<Integer>();

      if (offerWallIcons != null)
      {
         for (final String offerWallIcon : offerWallIcons)
         {
            // A name with no matching drawable becomes 0, which initUI treats as no icon and hides
            // that button.
            offerWallResources.add(getResourceId(offerWallIcon, "drawable"));
         }
      }

      mHtmlImageGetter = createImageGetter(currencyIconMedium);
      mHtmlImageGetterSmall = createImageGetter(currencyIconSmall);

      initUI(offerWallResources);

      // Registered after the image getters exist, because onVideoRewardReceived uses the small
      // one.
      if (VideoAds.getVideoAdsManager() != null)
      {
         mCallbacks = new VideoAdsManagerCallbacks();
         VideoAds.getVideoAdsManager().addCallbacks(mCallbacks);
         VideoAds.getVideoAdsManager().preload("videoads");
      }
   }

   @Override
   public void onDestroy()
   {
      log.entry();
      super.onDestroy();

      if (VideoAds.getVideoAdsManager() != null && mCallbacks != null)
      {
         VideoAds.getVideoAdsManager().removeCallbacks(mCallbacks);
      }

      // Reports the closed screen to the VideoAds owner whether or not a manager existed.
      getCallbacks().onCloseVideoAds();
   }

   @Override
   public void onPause()
   {
      super.onPause();

      if (VideoAds.getVideoAdsManager() != null)
      {
         // Forwards to pauseCore, which subclasses may override; the base version does nothing.
         VideoAds.getVideoAdsManager().pause();
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();

      if (VideoAds.getVideoAdsManager() != null)
      {
         VideoAds.getVideoAdsManager().resume();
      }

      // Returning to the screen, for example from an offer wall or a video, unlocks the buttons
      // right away.
      buttonsTimer.cancel();
   }
}
