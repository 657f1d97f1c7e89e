/*
 * Static bridge that forwards game-service requests from the host to one shared
 * PlayGameServicesImpl handle, with resource lookups and dialogs in front of it. The constructor
 * must run first, because it stores the platform environment that every resource lookup, dialog
 * and UI-thread post reads. Init() then creates the handle and initializes it on the UI thread.
 * Most methods check that the handle exists, and many also check for a live connection, returning
 * "", 0, false, null or an empty array when a check fails. Achievement, leaderboard and event
 * names are resolved through Android string resources into service IDs before use, and sign-in
 * state is kept in shared preferences.
 */
package com.nordanix.plugins.asocial.playgameservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * All state is static, so any instance only matters for its constructor, which fills in the
 * environment that every static method depends on.
 */
public class PlayGameServicesGlu
{

	private static final XLogger			sLog			= XLoggerFactory.getXLogger(PlayGameServicesGlu.class);
	/**
	 * Null until Init() runs, and never cleared again in this class, not even by OnDestroy(). Most
	 * methods read null as "not initialized" and return a neutral default.
	 */
	private static PlayGameServicesImpl		pgsHandle		= null;
	/**
	 * Set only by the constructor. Any static method that reads the current activity needs the
	 * constructor to have run first, or it dereferences null.
	 */
	private static ASocialPlatformEnvironment mPlatformEnvironment;

	/**
	 * Boolean flag stored in the ASocial.SHAREDPREF_NAME preferences file. SignIn() writes true
	 * and SignOut() writes false; nothing in this class reads it back.
	 */
	private static final String SHAREDPREF_KEY_PGS_LOGIN = "GGS_AutoLogin";

	/**
	 * 
	 * @param platformEnvironment
	 * @param pgsCallbacks
	 * 
	 *            ----------------------------------------------------------------------------------------------------================================================
	 *            Constructor
	 * 
	 *            Stores the platform environment and hands it, together with the callbacks, to PlayGameServicesImpl
	 * 
	 */
	public PlayGameServicesGlu(ASocialPlatformEnvironment platformEnvironment, PlayGameServicesCallbacks pgsCallbacks)
	{
		sLog.debug("GoogleGameServicesGlu.PlayGameServicesGlu()");
		// The field is static, so each new construction replaces the environment used by every
		// static method, and the most recently constructed instance wins.
		PlayGameServicesGlu.mPlatformEnvironment = platformEnvironment;
		// Handed to the implementation's static setter before any handle exists, so the handle
		// that Init() creates later already sees the environment and callbacks.
		PlayGameServicesImpl.setPlatformEnvironmentAndCallbacks(platformEnvironment, pgsCallbacks);
	}

	/**
	 * Forwarded only once Init() has created the handle; results that arrive earlier are logged
	 * and dropped.
	 */
	public static void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		sLog.debug("PlayGameServicesGlu.onActivityResult(" + requestCode + ", " + resultCode + "," + data + ")");

		if (pgsHandle != null)
			pgsHandle.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Resolves a string resource by name in the app's own package and returns its text.
	 * getIdentifier yields 0 when no string by that name exists. For example, "sign_in" maps to a
	 * nonzero id, and getString(id) returns the localized label. A missing name returns "" rather
	 * than null, so callers can use the result without a null check.
	 */
	public static String GetStringUsingResourceName(final String resourceName)
	{
		int resourceId = mPlatformEnvironment.getCurrentActivity().getResources()
				.getIdentifier(resourceName, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());
		// Zero is the value getIdentifier reserves for "not found", so any nonzero id can be
		// passed to getString.
		if (resourceId == 0)
		{
			sLog.error("Unable to find resourceID for resourceName = " + resourceName
					+ " Will not be updating this leaderboard at this point.");
			return "";
		}
		else
		{
			sLog.debug("PlayGameServicesGlu.GetStringUsingResourceName(), Found String:"
					+ mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(resourceId));
			// getString is called a second time here after the log line; both calls resolve the
			// same id, so the value returned matches the one logged.
			return mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(resourceId);
		}
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * Simple DisplaySignInMessage() Function
	 */
	public static void DisplaySignInMessage(final String strTitle, final String strMessage)
	{
		sLog.debug("GoogleGameServicesGlu.DisplaySignInMessage(" + strTitle + ", " + strMessage + ")");

		// Callers may be on any thread, so the dialog is built and shown inside a Runnable posted
		// to the activity's UI thread.
		mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
			public void run()
			{
				// The builder uses the activity current at the moment the Runnable runs, which may
				// differ from the one current when this method was called.
				AlertDialog.Builder builder = new AlertDialog.Builder(mPlatformEnvironment.getCurrentActivity());
				builder.setTitle(strTitle);
				builder.setMessage(strMessage);
				// The positive label comes from the "sign_in" string resource, and resolves to ""
				// if that resource is missing. Tapping it calls SignIn(), which posts again to the
				// UI thread and stores the auto-login flag.
				builder.setPositiveButton(PlayGameServicesGlu.GetStringUsingResourceName("sign_in"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								PlayGameServicesGlu.SignIn();
							}
						});
				// The negative button's listener does nothing, so tapping it only closes the
				// dialog.
				builder.setNegativeButton(PlayGameServicesGlu.GetStringUsingResourceName("notification_prompt_button_no"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{

							}
						});
				builder.show();
			}
		});
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * Simple DisplaySignInMessage() Function that calls the above
	 */
	public static void DisplaySignInMessage()
	{
		sLog.debug("GoogleGameServicesGlu.DisplaySignInMessage()");

		// Both title and message come from string resources; if either name is missing, the dialog
		// shows an empty string in its place.
		DisplaySignInMessage(GetStringUsingResourceName("gPlus_signedIn_title"), GetStringUsingResourceName("gPlus_signedIn_message"));

	}

	/**
	 * Returns true without checking anything; only the log line runs.
	 */
	public static boolean IsGooglePlusAppInstalled()
	{
		sLog.debug("PlayGameServicesGlu.IsGooglePlusAppInstalled()");

		return true;
	}

	/**
	 * Returns the status code from GooglePlayServicesUtil for the current activity, which is
	 * ConnectionResult.SUCCESS when Play services can be used. Other codes are passed through
	 * unchanged for the caller to interpret.
	 */
	public static int IsPlayGameServicesAvailable()
	{

		sLog.debug("PlayGameServicesGlu.IsPlayGameServicesAvailable()");

		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(mPlatformEnvironment.getCurrentActivity());
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================ Init() Function
	 * 
	 * This is the Initialization() function and must be called before most of the others can be accurately run
	 * @param clientsToUse 
	 */

	public static void Init(final int clientsToUse)
	{
		sLog.debug("GoogleGameServicesGlu.Init()");
		// The handle is created only once. A second Init() reuses it but still runs the handle's
		// Init again with the new clientsToUse value.
		if (pgsHandle == null)
			pgsHandle = new PlayGameServicesImpl();
		// The handle's own Init runs later on the UI thread, so pgsHandle is non-null as soon as
		// this returns even though initialization may not have finished. Calls made right after
		// Init() can therefore still see a disconnected client.
		mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
			public void run()
			{
				pgsHandle.Init(clientsToUse);
			}
		});		
	}

	/**
	 * The lifecycle forwarders here and below do nothing before Init(), so lifecycle events that
	 * arrive earlier are not replayed.
	 */
	public static void onPause()
	{
		sLog.debug("PlayGameServicesGlu.onPause()");
		if (pgsHandle != null)
			pgsHandle.onPause();
	}

	public static void onResume()
	{
		sLog.debug("PlayGameServicesGlu.onResume()");
		if (pgsHandle != null)
			pgsHandle.onResume();
	}

	public static void onStart()
	{
		sLog.debug("PlayGameServicesGlu.onStart()");
		if (pgsHandle != null)
			pgsHandle.onStart();
	}

	public static void onStop()
	{
		sLog.debug("PlayGameServicesGlu.onStop()");
		if (pgsHandle != null)
			pgsHandle.onStop();
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================ OnDestroy() Function
	 */

	public static void OnDestroy()
	{
		// Unlike the other lifecycle forwarders it writes no log line, and the handle stays
		// assigned afterwards.
		if (pgsHandle != null)
			pgsHandle.onDestroy();
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * onShowLeaderboardsRequested() Function
	 * 
	 * Does some basic checking and then calls pgsHandle.onShowLeaderboardsRequested()
	 * 
	 * 
	 */

	public static void onShowLeaderboardsRequested()
	{
		sLog.debug("GoogleGameServicesGlu.onShowLeaderboardsRequested()");

		// When connected this opens the leaderboards UI; otherwise the not-available prompt
		// appears on every call. This differs from SubmitScore, where the hasDisplayedWarning flag
		// limits the prompt.
		if (pgsHandle.isGoogleApiClientConnected())
		{
			pgsHandle.onShowLeaderboardsRequested();
		}
		else
		{
			DisplaySignInMessage(GetStringUsingResourceName("leaderboards_not_available_title"),
					GetStringUsingResourceName("leaderboards_not_available_message"));

		}

	}

	public static void onShowAchievementsRequested()
	{
		sLog.debug("GoogleGameServicesGlu.onShowAchievementsRequested()");

		// Same shape as the leaderboard request: show the achievements UI when connected, or else
		// the sign-in prompt, with no one-time limit.
		if (pgsHandle.isGoogleApiClientConnected())
		{
			pgsHandle.onShowAchievementsRequested();
		}
		else
		{
			DisplaySignInMessage(GetStringUsingResourceName("achievements_not_available_title"),
					GetStringUsingResourceName("achievements_not_available_message"));
		}

	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * SubmitScore(string, int) Function:
	 * 
	 * Uses the given leaderboardID and score to update the correct leaderboard online for the signed in user. If the given leaderboard ID is not found, or a score is not able to be submitted
	 * the function simply outputs an error and returns with no effect.
	 */

	public static void SubmitScore(String leaderboardId, final int score, boolean suppressWarning)
	{
		// Guards against use before Init(); the call is logged as an error and no score is sent.
		if (pgsHandle == null)
		{
			sLog.error("GoogleGameServicesGlu.SubmitScore(), called before Init()");
			return;
		}

		// A score is submitted only while the client is connected. When disconnected, the only
		// possible effect is the one-time warning dialog below.
		if (pgsHandle.isGoogleApiClientConnected())
		{
			sLog.debug("GoogleGameServicesGlu.SubmitScore(" + leaderboardId + "," + score + ")");

			// convert passed in leaderboardID to pgs leaderboardID
			int resourceId = mPlatformEnvironment.getCurrentActivity().getResources()
					.getIdentifier(leaderboardId, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());
			// Example: if leaderboardId is a resource name such as "lb_main", the string resource
			// with that name holds the service's leaderboard ID, and that value replaces
			// leaderboardId. A name with no resource stops here without submitting.
			if (resourceId == 0)
			{
				sLog.error("Unable to find resourceID for leaderboardID = " + leaderboardId
						+ " Will not be updating this leaderboard at this point.");
				return;
			}
			else
			{
				sLog.debug("Found ResourceID:" + resourceId);
				leaderboardId = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(resourceId);
				sLog.debug("ResourceIDStr:" + leaderboardId);

				// Sent through the API client owned by the handle's helper. No result is checked
				// here, so a failed submission leaves no trace in this method.
				Games.Leaderboards.submitScore(pgsHandle.mHelper.getApiClient(), leaderboardId, score);
			}
		}
		else if (pgsHandle.hasDisplayedWarning == false && !suppressWarning)
		{
			// The flag is set before the dialog is posted, so repeated calls made before the
			// dialog appears do not stack more prompts.
			pgsHandle.hasDisplayedWarning = true;

			DisplaySignInMessage(GetStringUsingResourceName("leaderboards_not_available_title"),
					GetStringUsingResourceName("leaderboards_not_available_message"));
		}
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================ UnlockAchievement(string)Function:
	 * 
	 * Uses the given achivementID to Unlock the given achievement for the signed in user. If the given achievement ID is not found, or is not able to be unlocked for some reason, the function
	 * simply outputs an error and returns with no effect.
	 */

	public static void UnlockAchievement(String achievementId, boolean suppressWarning)
	{
		// Returns early before Init(), logging an error rather than unlocking.
		if (pgsHandle == null)
		{
			sLog.error("GoogleGameServicesGlu.UnlockAchievement(), called before Init()");
			return;
		}

		// Unlocking needs a connected client; the resource lookup below is skipped entirely when
		// disconnected.
		if (pgsHandle.isGoogleApiClientConnected())
		{
			sLog.debug("GoogleGameServicesGlu.UnlockAchievement(" + achievementId + ")");

			// code to convert passed in achievementID to pgs achievementID

			int resourceId = mPlatformEnvironment.getCurrentActivity().getResources()
					.getIdentifier(achievementId, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());
			// A missing resource name ends the call with an error log; nothing is unlocked.
			if (resourceId == 0)
			{
				sLog.error("Unable to find resourceID for achievementID = " + achievementId
						+ " Will not be updating this achievement at this point.");
				return;
			}
			else
			{
				sLog.debug("Found ResourceID:" + resourceId);
				achievementId = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(resourceId);
				sLog.debug("ResourceIDStr:" + achievementId);
				// The resolved service ID is passed to Games.Achievements.unlock with the handle's
				// API client; nothing here waits for a result.
				Games.Achievements.unlock(pgsHandle.mHelper.getApiClient(), achievementId);
			}
		}
		else if (pgsHandle.hasDisplayedWarning == false && !suppressWarning)
		{
			pgsHandle.hasDisplayedWarning = true;

			DisplaySignInMessage(GetStringUsingResourceName("achievements_not_available_title"),
					GetStringUsingResourceName("achievements_not_available_message"));
		}
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * GetAchievementProgress(string) Function
	 * 
	 * Converts the given achievementID to the pgs achievementID and returns its progress from pgsHandle. If Init() has not been called or the given achievement ID is not found,
	 * the function outputs an error and returns 0.
	 */
	public static float GetAchievementProgress(String achievementId)
	{
		sLog.debug("GoogleGameServicesGlu.GetAchievementProgress(" + achievementId + ")");
		// 0.0f is the result for every failure path, so callers cannot tell "not initialized" or
		// "unknown name" apart from real zero progress.
		float returnValue = 0.0f;

		// Unlike the update methods, progress is read without checking the connection; only the
		// handle's existence is checked.
		if (pgsHandle == null)
		{
			sLog.error("GoogleGameServicesGlu.GetAchievementProgress(), called before Init()");
			return returnValue;
		}

		// code to convert passed in achievementID to pgs achievementID
		int resourceId = mPlatformEnvironment.getCurrentActivity().getResources()
				.getIdentifier(achievementId, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());
		if (resourceId == 0)
		{
			sLog.error("Unable to find resourceID for achievementID = " + achievementId
					+ " Will not be updating this achievement at this point.");
			return 0.0f;
		}
		else
		{
			sLog.debug("Found ResourceID:" + resourceId);
			achievementId = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(resourceId);
			sLog.debug("ResourceIDStr:" + achievementId);
			// The progress value comes from the handle's GetAchievementProgress using the resolved
			// service ID, not the resource name the caller passed.
			returnValue = pgsHandle.GetAchievementProgress(achievementId);
		}
		return returnValue;
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * UpdateAchievement(string, float)Function
	 * 
	 * Uses the given achievementID & percentComplete float to update the correct achievement for the signed in user. If the given achievement ID is not found,
	 * the function simply outputs an error and returns with no effect.
	 */
	public static void UpdateAchievement(String achievementId, final float percentComplete, boolean suppressWarning)
	{
		// Logs the call before the Init() guard, so even rejected calls show up in the debug log.
		sLog.debug("GoogleGameServicesGlu.UpdateAchievement(" + achievementId + "," + percentComplete + ")");

		if (pgsHandle == null)
		{
			sLog.error("GoogleGameServicesGlu.UpdateAchievement(), called before Init()");
			return;
		}

		if (pgsHandle.isGoogleApiClientConnected())
		{
			// code to convert passed in achievementID to pgs achievementID
			int resourceId = mPlatformEnvironment.getCurrentActivity().getResources()
					.getIdentifier(achievementId, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());
			// An unresolved achievement name returns with an error; the handle is never called
			// with the raw name.
			if (resourceId == 0)
			{
				sLog.error("Unable to find resourceID for achievementID = " + achievementId
						+ " Will not be updating this achievement at this point.");
				return;
			}
			else
			{
				sLog.debug("Found ResourceID:" + resourceId);
				achievementId = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(resourceId);
				sLog.debug("ResourceIDStr:" + achievementId);
				// percentComplete is forwarded unchanged; any clamping or conversion to steps is
				// left to the handle.
				pgsHandle.UpdateAchievement(achievementId, percentComplete);
			}
		}
		else if (pgsHandle.hasDisplayedWarning == false && !suppressWarning)
		{
			pgsHandle.hasDisplayedWarning = true;

			DisplaySignInMessage(GetStringUsingResourceName("achievements_not_available_title"),
					GetStringUsingResourceName("achievements_not_available_message"));
		}
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * 
	 * SignIn() Function
	 * 
	 * Calls pgsHandle.SignIn()
	 * 
	 */

	public static void SignIn()
	{
		sLog.debug("GoogleGameServicesGlu.SignIn()");

		// Before Init() this does nothing at all, so the preference flag is not written either.
		if (pgsHandle != null)
		{
			// The sign-in start and the preference write both run later on the UI thread, in that
			// order.
			mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					// The flag below is written right after sign-in is started, not when it
					// succeeds, so it records that sign-in was requested.
					pgsHandle.SignIn();
					SharedPreferences pref = mPlatformEnvironment.getCurrentActivity().getSharedPreferences(ASocial.SHAREDPREF_NAME, Activity.MODE_PRIVATE);
					SharedPreferences.Editor ed = pref.edit();
					ed.putBoolean(SHAREDPREF_KEY_PGS_LOGIN, true);
					// commit() writes synchronously on the UI thread before the Runnable ends.
					ed.commit();
				}
			});
		}
	}

	public static void SignOut()
	{
		sLog.debug("GoogleGameServicesGlu.SignOut()");

		if (pgsHandle != null)
		{
			// The flag is cleared before signOut() runs, the reverse of the order in SignIn().
			mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					SharedPreferences pref = mPlatformEnvironment.getCurrentActivity().getSharedPreferences(ASocial.SHAREDPREF_NAME, Activity.MODE_PRIVATE);
					SharedPreferences.Editor ed = pref.edit();
					ed.putBoolean(SHAREDPREF_KEY_PGS_LOGIN, false);
					ed.commit();
					// Sign-out happens after the preference commit within the same UI-thread
					// Runnable.
					pgsHandle.signOut();
				}
			});
		}
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * 
	 * SignedIn() Function
	 * 
	 * Checks that pgsHandle is not null (meaning that Init() has been called), and then returns result from pgsHandle.isGoogleApiClientConnected()
	 */
	public static boolean SignedIn()
	{
		sLog.debug("GoogleGameServicesGlu.SignedIn()");
		// Before Init() this returns false and logs an error, rather than throwing.
		if (pgsHandle == null)
		{
			sLog.error("GoogleGameServicesGlu.SignedIn(), called before Init()");
			return false;
		}
		// Being signed in means only that the handle reports its API client as connected.
		return pgsHandle.isGoogleApiClientConnected();
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * LoadAchievements() Function
	 * 
	 * Does some basic checking and then calls pgsHandle.LoadAchievements()
	 */

	public static void LoadAchievements(boolean suppressWarning)
	{
		sLog.debug("GoogleGameServicesGlu.LoadAchievement()");
		if (pgsHandle == null)
		{
			sLog.error("GoogleGameServicesGlu.LoadAchievement(), called before Init()");
			return;
		}

		// Loading happens only while connected. When disconnected, the same shared flag and
		// suppressWarning rule as SubmitScore decide whether the achievements prompt is shown.
		if (pgsHandle.isGoogleApiClientConnected())
		{
			pgsHandle.LoadAchievements();
		}
		else if (pgsHandle.hasDisplayedWarning == false && !suppressWarning)
		{
			pgsHandle.hasDisplayedWarning = true;
			DisplaySignInMessage(GetStringUsingResourceName("achievements_not_available_title"),
					GetStringUsingResourceName("achievements_not_available_message"));
		}
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * 
	 * GetParticipantsIdAtIndex(int) Function:
	 * 
	 * does some basic checking, and then calls pgsHandle.GetParticipantsIdAtIndex(int)
	 */

	public static String GetParticipantsIdAtIndex(int index)
	{
		sLog.debug("PlayGameServicesGlu.GetParticipantsIdAtIndex()");

		// The participant getters from here to GetParticipantsStatusAtIndex check only that Init()
		// has run, not the connection. Bounds handling for index is left to the handle.
		return pgsHandle != null ? pgsHandle.GetParticipantsIdAtIndex(index) : "";
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * GetRoomCreatorID() Function:
	 * 
	 * does some basic checking, and then calls pgsHandle.GetRoomCreatorID()
	 */

	public static String GetRoomCreatorID()
	{
		sLog.debug("PlayGameServicesGlu.GetRoomCreatorID()");

		return pgsHandle != null ? pgsHandle.GetRoomCreatorID() : "";
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * GetParticipantsDisplayNameAtIndex(int) Function:
	 * 
	 * does some basic checking, and then calls pgsHandle.GetParticipantsDisplayNameAtIndex()
	 */

	public static String GetParticipantsDisplayNameAtIndex(int index)
	{
		sLog.debug("PlayGameServicesGlu.GetParticipantsDisplayNameAtIndex()");

		return pgsHandle != null ? pgsHandle.GetParticipantsDisplayNameAtIndex(index) : "";
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * GetParticipantsHiResUriAtIndex(int) Function:
	 * 
	 * does some basic checking, and then calls GetParticipantsHiResUriAtIndex()
	 */

	public static String GetParticipantsHiResUriAtIndex(int index)
	{
		sLog.debug("PlayGameServicesGlu.GetParticipantsHiResUriAtIndex()");

		return pgsHandle != null ? pgsHandle.GetParticipantsHiResUriAtIndex(index) : "";
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * GetParticipantsIconImageUriAtIndex(int) Function:
	 * 
	 * does some basic checking, and then calls pgsHandle.GetParticipantsIconImageUriAtIndex()
	 */

	public static String GetParticipantsIconImageUriAtIndex(int index)
	{
		sLog.debug("PlayGameServicesGlu.GetParticipantsIconImageUriAtIndex()");

		return pgsHandle != null ? pgsHandle.GetParticipantsIconImageUriAtIndex(index) : "";
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * GetParticipantsPlacingAtIndex(int) Function:
	 * 
	 * does some basic checking, and then calls pgsHandle.GetParticipantsPlacingAtIndex()
	 */

	public static int GetParticipantsPlacingAtIndex(int index)
	{
		sLog.debug("PlayGameServicesGlu.GetParticipantsPlacingAtIndex()");

		// 0 is the fallback before Init(), and may also be a value the handle itself returns, so
		// callers cannot tell the two apart.
		return pgsHandle != null ? pgsHandle.GetParticipantsPlacingAtIndex(index) : 0;
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * GetParticipantsResultTypeAtIndex(int) Function:
	 * 
	 * does some basic checking, and then calls pgsHandle.GetParticipantsResultTypeAtIndex()
	 */

	public static int GetParticipantsResultTypeAtIndex(int index)
	{
		sLog.debug("PlayGameServicesGlu.GetParticipantsResultTypeAtIndex()");

		return pgsHandle != null ? pgsHandle.GetParticipantsResultTypeAtIndex(index) : 0;
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * GetParticipantsStatusAtIndex(int) Function:
	 * 
	 * does some basic checking, and then calls pgsHandle.GetParticipantsStatusAtIndex()
	 */

	public static int GetParticipantsStatusAtIndex(int index)
	{
		sLog.debug("PlayGameServicesGlu.GetParticipantsStatusAtIndex()");

		// The status fallback is also 0 before Init(), so it cannot be told apart from a real
		// status value.
		return pgsHandle != null ? pgsHandle.GetParticipantsStatusAtIndex(index) : 0;
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * GetDisplayName() Function:
	 * 
	 * does some basic checking, and then calls pgsHandle.GetDisplayName()
	 */

	public static String GetDisplayName()
	{
		sLog.debug("PlayGameServicesGlu.GetDisplayName()");

		// Unlike the participant getters, this needs both Init() and a connected client, and
		// otherwise returns "".
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.GetDisplayName() : "";
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * GetCurrentPlayerID() Function:
	 * 
	 * does some basic checking, and then calls pgsHandle.GetCurrentPlayerID()
	 */

	public static String GetCurrentPlayerID()
	{
		sLog.debug("GoogleGameServicesGlu.GetCurrentPlayerID()");

		// Returns "" when disconnected, so an empty player ID means "not signed in" as well as
		// "not initialized".
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.GetCurrentPlayerID() : "";
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * 
	 * GetParticipantsIdFromPlayerId(String)
	 * 
	 * does some basic checking, and then calls pgsHandle.GetParticipantsIdFromPlayerId(String)
	 */

	public static String GetParticipantsIdFromPlayerId(String playerID)
	{
		sLog.debug("GoogleGameServicesGlu.GetParticipantsIdFromPlayerId()");

		// The playerID is passed through unchanged, and the lookup runs only while connected.
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.GetParticipantsIdFromPlayerId(playerID) : "";
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================ MPInviteStart(int, int) Function:
	 * 
	 * does some basic checking, and then calls pgsHandle.MPInvite(int, int)
	 */

	public static void MPInviteStart(int minPlayers, int maxPlayers)
	{
		sLog.debug("PlayGameServicesGlu.MPInviteStart(" + minPlayers + ", " + maxPlayers + ")");

		// When not initialized or not connected, the invite request is dropped silently, with no
		// dialog and no callback from this method.
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
			pgsHandle.MPInvite(minPlayers, maxPlayers);
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * SendMessage(byte[], String, bool) Function: does some basic checking, and then calls pgsHandle.SendMessage(byte[], String, bool); for sending to a specific player
	 * 
	 */

	public static void SendMessage(byte[] message, String id, boolean reliable)
	{
		// Sends to the single participant named by id. The bytes and the reliable flag are
		// forwarded untouched and silently dropped when disconnected.
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
			pgsHandle.SendMessage(message, id, reliable);
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * SendMessage(byte[], bool) Function: does some basic checking, and then calls pgsHandle.SendMessage(byte[], bool); for sending to all connected players
	 * 
	 */

	public static void SendMessage(byte[] message, boolean reliable)
	{
		// The broadcast variant follows the same connection rule as the targeted one.
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
			pgsHandle.SendMessage(message, reliable);
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * GetReceivedMessage() Function: does some basic checking, and then calls pgsHandle.GetReceivedMessage()
	 * 
	 */

	public static byte[] GetReceivedMessage()
	{
		// Returns null before Init(); the connection is not checked, so the handle decides what to
		// return after a disconnect.
		return pgsHandle != null ? pgsHandle.GetReceivedMessage() : null;
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * IsParticipantAtIndexTheRoomCreator(int) Function: does some basic checking, and then calls pgsHandle.IsParticipantAtIndexTheRoomCreator(int)
	 * 
	 */

	public static boolean IsParticipantAtIndexTheRoomCreator(int index)
	{
		sLog.debug("PlayGameServicesGlu.IsParticipantAtIndexTheRoomCreator()");

		// false before Init(); no connection check.
		return pgsHandle != null ? pgsHandle.IsParticipantAtIndexTheRoomCreator(index) : false;
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * GetParticipantsHasPlacingAtIndex(int) Function: does some basic checking, and then calls pgsHandle.GetParticipantsHasPlacingAtIndex(int)
	 * 
	 */

	public static boolean GetParticipantsHasPlacingAtIndex(int index)
	{
		sLog.debug("PlayGameServicesGlu.GetParticipantsHasPlacingAtIndex()");

		return pgsHandle != null ? pgsHandle.GetParticipantsHasPlacingAtIndex(index) : false;
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * GetParticipantsHasResultAtIndex(int) Function: does some basic checking, and then calls pgsHandle.GetParticipantsHasResultAtIndex(int)
	 * 
	 */

	public static boolean GetParticipantsHasResultAtIndex(int index)
	{
		sLog.debug("PlayGameServicesGlu.GetParticipantsHasResultAtIndex()");

		return pgsHandle != null ? pgsHandle.GetParticipantsHasResultAtIndex(index) : false;
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * GetParticipantsCount() Function: does some basic checking, and then calls pgsHandle.GetParticipantsCount()
	 * 
	 */

	public static int GetParticipantsCount()
	{
		sLog.debug("PlayGameServicesGlu.GetParticipantsCount()");

		// 0 when disconnected, so a caller looping from 0 to this count over the index getters
		// runs no iterations.
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.GetParticipantsCount() : 0;
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * IsParticipantAtIndexConnectedToRoom(int) Function: does some basic checking, and then calls pgsHandle.IsParticipantAtIndexConnectedToRoom(int)
	 * 
	 */

	public static boolean IsParticipantAtIndexConnectedToRoom(int index)
	{
		sLog.debug("PlayGameServicesGlu.IsParticipantAtIndexConnectedToRoom()");

		return pgsHandle != null ? pgsHandle.IsParticipantAtIndexConnectedToRoom(index) : false;
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================ SetRoomVariant(int) Function: does some
	 * basic checking, and then calls pgsHandle.SetRoomVariant(int)
	 * 
	 */

	public static void SetRoomVariant(int id)
	{
		sLog.debug("GoogleGameServicesGlu.SetRoomVariant(" + id + ")");
		// The nested checks act the same as the combined guard used elsewhere: the variant is set
		// only when initialized and connected.
		if (pgsHandle != null)
		{
			if (pgsHandle.isGoogleApiClientConnected())
			{
				pgsHandle.SetRoomVariant(id);
			}
		}
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================ GetRoomVariant() Function: does some
	 * basic checking, and then calls pgsHandle.GetRoomVariant()
	 * 
	 */

	public static int GetRoomVariant()
	{
		sLog.debug("GoogleGameServicesGlu.GetRoomVariant()");
		if (pgsHandle != null)
		{
			if (pgsHandle.isGoogleApiClientConnected())
			{
				return pgsHandle.GetRoomVariant();
			}
		}
		// Reached both before Init() and while disconnected; 0 is returned in both cases.
		return 0;
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * isGoogleApiClientConnected() Function: example of a simple pass through call, available if needed
	 * 
	 */

	public static boolean isGoogleApiClientConnected()
	{
		// A null-safe pass-through. Before Init() it reports false instead of throwing.
		return pgsHandle != null ? pgsHandle.isGoogleApiClientConnected() : false;
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * LeaveMatch() Function: example of a simple pass through call, available if needed
	 * 
	 */

	public static void LeaveMatch()
	{
		// Leaving is requested only while connected; otherwise nothing happens.
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
			pgsHandle.LeaveMatch();
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * GetParticipantID() Function: does some basic checking, and then calls pgsHandle.GetParticipantID()
	 * 
	 */

	public static String GetParticipantID()
	{
		sLog.debug("GoogleGameServicesGlu.GetParticipantID()");

		// "" before Init() or while disconnected.
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.GetParticipantID() : "";
	}

	/**
	 * * ----------------------------------------------------------------------------------------------------================================================ * GetLeaderboardInfoForIndex(String, int) Function:
	 * * * @param leaderboardID 
	 * * 
	 * * 
	 * * does some basic checking, and then calls pgsHandle.GetLeaderboardInfoForIndex(String, int)
	 * 
	 */
	public static String GetLeaderboardInfoForIndex(String leaderboardID, int index)
	{
		sLog.debug("PlayGameServicesGlu.GetLeaderboardInfoForIndex(" + leaderboardID + ", " + index + ")");

		// The leaderboardID here is forwarded as given, without the resource-name lookup that
		// SubmitScore performs, so callers must pass whatever form the handle expects.
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.GetLeaderboardInfoForIndex(leaderboardID, index) : "";
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * 
	 * 
	 * GetCountForRetrievedLeaderboards()
	 * 
	 * does some basic checking, and then calls pgsHandle.GetCountForRetrievedLeaderboards()
	 */

	public static int GetCountForRetrievedLeaderboards(String leaderboardID)
	{
		sLog.debug("PlayGameServicesGlu.GetCountForRetrievedLeaderboards(" + leaderboardID + ")");

		// Same unresolved leaderboardID and connection rule as GetLeaderboardInfoForIndex; the
		// fallback is 0.
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.GetCountForRetrievedLeaderboards(leaderboardID) : 0;
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * 
	 * PlayerCenteredScores(String, int, int, int)
	 * 
	 * does some basic checking, and then calls pgsHandle.PlayerCenteredScores(String, int, int, int)
	 */

	public static void PlayerCenteredScores(String leaderboardID, final int span, final int leaderboardCollection, final int maxResults)
	{
		sLog.debug("PlayGameServicesGlu.PlayerCenteredScores(" + leaderboardID + ", " + span + ", " + leaderboardCollection + ", " + maxResults + ")");

		// span, leaderboardCollection and maxResults are forwarded unchanged. Any results are
		// handled by the handle; this method returns nothing.
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
			pgsHandle.PlayerCenteredScores(leaderboardID, span, leaderboardCollection, maxResults);
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * 
	 * LoadTopScores(String, int, int, int)
	 * 
	 * does some basic checking, and then calls pgsHandle.LoadTopScores(String, int, int, int)
	 */

	public static void LoadTopScores(String leaderboardID, final int span, final int leaderboardCollection, final int maxResults)
	{
		sLog.debug("PlayGameServicesGlu.LoadTopScores(" + leaderboardID + ", " + span + ", " + leaderboardCollection + ", " + maxResults + ")");

		// Same forwarding and connection rule as PlayerCenteredScores, for the top-scores query.
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
			pgsHandle.LoadTopScores(leaderboardID, span, leaderboardCollection, maxResults);
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * 
	 * 
	 * ShowAcceptQuestUI()
	 * 
	 * does some basic checking, and then calls pgsHandle.showSingleQuest()
	 */

	public static void ShowAcceptQuestUI()
	{
		// The quest UI is shown only while connected; otherwise the call does nothing.
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
			pgsHandle.showSingleQuest();
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * 
	 * 
	 * CountOpenQuests()
	 * 
	 * does some basic checking, and then calls pgsHandle.getOpenQuestsCount()
	 */

	public static void CountOpenQuests()
	{
		// Returns void, so whatever count the handle obtains is not passed back through this
		// method.
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
			pgsHandle.getOpenQuestsCount();
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================
	 * 
	 * 
	 * QuestRewardUnclaimed()
	 * 
	 * does some basic checking, and then calls pgsHandle.getQuestRewardUnclaimed()
	 */

	public static void QuestRewardUnclaimed()
	{
		// Also void; the handle's result is not returned to the caller here.
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
			pgsHandle.getQuestRewardUnclaimed();
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================ 
	 * 
	 * ConfirmQuestReward()
	 * 
	 * does some basic checking, and then calls pgsHandle.onQuestRewardConfirm(String, String)
	 */	
	public static void ConfirmQuestReward(String questID, String questReward)
	{
		// questID and questReward are passed through as given, with no resource-name resolution.
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
			pgsHandle.onQuestRewardConfirm(questID, questReward);
	}
	
	/**
	 * Resolves eventID through string resources like the achievement methods. Unlike them, it
	 * shows no warning dialog when disconnected; it simply does nothing.
	 */
	public static void IncrementEventProgress(String eventID, int incrementAmount)
	{
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
		{
			// code to convert passed in eventID to pgs eventID
			int resourceId = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(eventID, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());
			// An unknown event name logs an error and returns; incrementAmount is never sent.
			if (resourceId == 0)
			{
				sLog.error("Unable to find resourceID for eventID = " + eventID + " Will not be updating this event at this point.");
				return;
			}
			else
			{
				eventID = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(resourceId);
				sLog.debug("ResourceIDStr:" + eventID);
				// The handle receives the resolved service event ID and the amount unchanged.
				pgsHandle.IncrementEventProgress(eventID, incrementAmount);
			}
		}
	}
	
	/**
	 * Display the quest list
	 */
	public static void QuestsList()
	{
		// Opens the quest list only while connected.
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
			pgsHandle.showQuestList();
	}
	
	public static String GetDescriptor()
	{
		// Null before Init(); no connection check.
		return pgsHandle != null ? pgsHandle.getDescriptor() : null;
	}

	public static byte[] ServerCoverImage()
	{
		// Null before Init() or while disconnected, so callers must handle a null array.
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getServerCoverImage() : null;
	}

	public static byte[] LocalCoverImage()
	{
		// Same null fallback and connection rule as ServerCoverImage.
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getLocalCoverImage() : null;
	}
	
	public static byte[] GetcloudSave()
	{
		// Needs only Init(), not a connection; returns null before Init().
		return pgsHandle != null ? pgsHandle.GetcloudSave() : null;
	}
	
	public static void saveToCloud(final String description, final byte[] data, final int[] pixels, int width, int height)
	{
		// The data and pixel arrays are logged only as placeholders or "null", keeping their
		// contents out of the log.
		sLog.entry(description, data != null ? "<data>" : "null", pixels != null ? "<pixels>" : "null", width, height);
		
		// Requires only Init(), not a connection. The description, data, pixel array and dimensions
		// are passed through as given.
		if (pgsHandle != null)
		{
			pgsHandle.saveToCloud(description, data, pixels, width, height);
		}
	}
	
	public static String[] getPendingAcceptedRequestIds()
	{
		// An empty array instead of null, so callers can iterate over the result without a null
		// check.
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getPendingAcceptedRequestIds() : new String[0];
	}

	public static String getPendingAcceptedRequestRequestIdForIndex(String key)
	{
		// Despite the ForIndex names, these getters take a String key. Each returns its own
		// fallback, "", 0L, 0, an empty array or false, when not initialized or disconnected.
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getPendingAcceptedRequestRequestIdForIndex(key) : "";
	}

	public static String getPendingAcceptedRequestSenderDisplayNameForIndex(String key)
	{
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getPendingAcceptedRequestSenderDisplayNameForIndex(key) : "";
	}

	public static String getPendingAcceptedRequestSenderPlayerIdForIndex(String key)
	{
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getPendingAcceptedRequestSenderPlayerIdForIndex(key) : "";
	}

	public static long getPendingAcceptedRequestCreationTimestampForIndex(String key)
	{
		// 0L stands in for a missing timestamp when the handle cannot be asked.
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getPendingAcceptedRequestCreationTimestampForIndex(key) : 0L;
	}

	public static long getPendingAcceptedRequestExpirationTimestampForIndex(String key)
	{
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getPendingAcceptedRequestExpirationTimestampForIndex(key) : 0L;
	}

	public static int getPendingAcceptedRequestTypeForIndex(String key)
	{
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getPendingAcceptedRequestTypeForIndex(key) : 0;
	}

	public static String[] getPendingAcceptedRequestPayloadForIndex(String key)
	{
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getPendingAcceptedRequestPayloadForIndex(key) : new String[0];
	}

	public static boolean getPendingAcceptedRequestisConsumedForIndex(String key)
	{
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getPendingAcceptedRequestisConsumedForIndex(key) : false;
	}
	
	public static String[] getNewGiftRequestIds()
	{
		// The gift-request getters follow the same pattern as the pending-accepted ones: empty
		// array, "", 0L, 0 or false when the handle cannot be used.
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getNewGiftRequestIds() : new String[0];
	}

	public static String getNewGiftRequestRequestIdForRequestID(String key)
	{
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getNewGiftRequestRequestIdForRequestID(key) : "";
	}

	public static String getNewGiftRequestSenderDisplayNameForRequestID(String key)
	{
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getNewGiftRequestSenderDisplayNameForRequestID(key) : "";
	}

	public static String getNewGiftRequestSenderPlayerIdForRequestID(String key)
	{
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getNewGiftRequestSenderPlayerIdForRequestID(key) : "";
	}

	public static long getNewGiftCreationTimestampForRequestID(String key)
	{
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getNewGiftCreationTimestampForRequestID(key) : 0L;
	}

	public static long getNewGiftExpirationTimestampForRequestID(String key)
	{
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getNewGiftExpirationTimestampForRequestID(key) : 0L;
	}

	public static int getNewGiftTypeForRequestID(String key)
	{
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getNewGiftTypeForRequestID(key) : 0;
	}

	public static String[] getNewGiftRequestPayloadForRequestID(String key)
	{
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getNewGiftRequestPayloadForRequestID(key) : new String[0];
	}

	public static boolean getNewGiftisConsumedForRequestID(String key)
	{
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getNewGiftisConsumedForRequestID(key) : false;
	}
	
	public static String[] getNewWishRequestIds()
	{
		// The wish-request getters repeat the gift pattern with the same connection guard and
		// fallbacks.
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getNewWishRequestIds() : new String[0];
	}

	public static String getNewWishRequestRequestIdForRequestID(String key)
	{
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getNewWishRequestRequestIdForRequestID(key) : "";
	}

	public static String getNewWishRequestSenderDisplayNameForRequestID(String key)
	{
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getNewWishRequestSenderDisplayNameForRequestID(key) : "";
	}

	public static String getNewWishRequestSenderPlayerIdForRequestID(String key)
	{
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getNewWishRequestSenderPlayerIdForRequestID(key) : "";
	}

	public static long getNewWishCreationTimestampForRequestID(String key)
	{
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getNewWishCreationTimestampForRequestID(key) : 0L;
	}

	public static long getNewWishExpirationTimestampForRequestID(String key)
	{
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getNewWishExpirationTimestampForRequestID(key) : 0L;
	}

	public static int getNewWishTypeForRequestID(String key)
	{
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getNewWishTypeForRequestID(key) : 0;
	}

	public static String[] getNewWishRequestPayloadForRequestID(String key)
	{
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getNewWishRequestPayloadForRequestID(key) : new String[0];
	}

	public static boolean getNewWishisConsumedForRequestID(String key)
	{
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.getNewWishisConsumedForRequestID(key) : false;
	}
	
	public static void viewGiftingInbox()
	{
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
		{
			// The inbox opens only while connected.
			pgsHandle.viewGiftingInbox();
		}
	}
	
	public static void acceptPendingRequest(String requestId)
	{
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
		{
			// requestId is forwarded as given to the handle.
			pgsHandle.acceptPendingRequest(requestId);
		}
	}
	
	public static void sendGiftingRequest(int giftType, String requestId, String message, String[] payloads, int recipientsCount)
	{
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
		{
			// All five arguments, including the payloads array and recipientsCount, reach the
			// handle unchanged; nothing here validates them.
			pgsHandle.sendGiftingRequest(giftType, requestId, message, payloads, recipientsCount);
		}
	}
	
	public static void acceptInvitation(String invitationId)
	{
		sLog.debug("GoogleGameServicesGlu.acceptInvitation(" + invitationId + ")");
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
		{
			// Delegates to the handle's acceptInviteToRoom; the invitation ID is not checked here.
			pgsHandle.acceptInviteToRoom(invitationId);
		}
	}
	
	public static void ViewMPInvites()
	{
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
			pgsHandle.OpenMPInvitesOverlay();
	}

	public static void AutoMatch(int minAutomatchPlayers, int maxAutomatchPlayers)
	{
		sLog.debug("GoogleGameServicesGlu.AutoMatch()");

		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
		{
			// createAutoMatchCriteria takes the minimum and maximum number of auto-matched
			// opponents and an exclusive bit mask. A mask of 0L places no role constraint on
			// matching, so for example (1, 3) requests one to three opponents of any kind.
			Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutomatchPlayers, maxAutomatchPlayers, 0L);
			// The criteria bundle is the only input given; the second argument is always null on
			// this path.
			pgsHandle.CreateMatch(autoMatchCriteria, null);
		}
	}

	/**
	 * 
	 * ----------------------------------------------------------------------------------------------------================================================ ClosePersonBuffer() Function
	 */
	public static void ClosePersonBuffer()
	{
		sLog.debug("GoogleGameServicesGlu.ClosePersonBuffer()");

		// The buffer is closed only while connected; otherwise the call does nothing.
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
			pgsHandle.ClosePersonBuffer();
	}
	
	public static void SetWaitDialogDisplay(boolean showProgressDialog)
	{
		sLog.debug("PlayGameServicesGlu.SetWaitDialogDisplay(" + showProgressDialog + ")");

		// Needs only Init(); the setting is passed to the handle even while disconnected.
		if (pgsHandle != null)
			pgsHandle.SetWaitDialogDisplay(showProgressDialog);
	}

	public static void SetMPMessageDataPath(String dataPath)
	{
		sLog.debug("PlayGameServicesGlu.SetMPMessageDataPath(" + dataPath + ")");

		// Like SetWaitDialogDisplay, this needs no connection; the path string is forwarded
		// unchanged.
		if (pgsHandle != null)
			pgsHandle.SetMPMessageDataPath(dataPath);
	}
	
	/**
	 * InviteToInstallApp() Function
	 * 
	 * Calls pgsHandle.InviteToInstallApp()
	 * 
	 * Invites a user to install the application.
	 * 
	 */

	public static void InviteToInstallApp(final String subject, final String message, final String url)
	{
		sLog.debug("PlayGameServicesGlu.InviteToInstallApp(" + subject + ", " + message + ", " + url + ")");

		// subject, message and url are forwarded unchanged, and the request is dropped when not
		// connected.
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
			pgsHandle.InviteToInstallApp(subject, message, url);
	}

	/**
	 * ShareAPost() Function
	 * 
	 * Calls pgsHandle.ShareAPost()
	 * 
	 * Shares a post.
	 * @param message
	 * @param url 
	 * 
	 */

	public static void ShareAPost(final String message, final String url)
	{
		sLog.debug("PlayGameServicesGlu.ShareAPost(" + message + ", " + url + ")");

		// Same forwarding and connection rule as InviteToInstallApp.
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
			pgsHandle.ShareAPost(message, url);
	}

	/**
	 * GetFriendsCount() Function
	 * 
	 * Calls pgsHandle.GetFriendsCount()
	 * 
	 * Returns how many friends the current user has.
	 */

	public static int GetFriendsCount()
	{
		sLog.debug("GoogleGameServicesGlu.GetFriendsCount");
		// 0 when disconnected, which bounds the index-based friend getters below.
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.GetFriendsCount() : 0;
	}

	/**
	 * GetFriendsDisplayNameAtIndex() Function
	 * 
	 * Calls pgsHandle.GetFriendsDisplayNameAtIndex()
	 * 
	 * Retrieve the friends display name at the given position
	 */

	public static String GetFriendsDisplayNameAtIndex(final int idx)
	{
		sLog.debug("GoogleGameServicesGlu.GetFriendsDisplayNameAtIndex");
		// "" when the handle is missing or disconnected.
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.GetFriendsDisplayNameAtIndex(idx) : "";
	}

	/**
	 * GetFriendsIDAtIndex() Function
	 * 
	 * Calls pgsHandle.GetFriendsIDAtIndex()
	 * 
	 * Retrieve the friends & ID at the given position
	 */

	public static String GetFriendsIDAtIndex(final int idx)
	{
		sLog.debug("GoogleGameServicesGlu.GetFriendsIDAtIndex");
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.GetFriendsIDAtIndex(idx) : "";
	}

	/**
	 * GetFriendsNameAtIndex() Function
	 * 
	 * Calls pgsHandle.GetFriendsNameAtIndex()
	 * 
	 * Retrieve the friends & name at the given position
	 */

	public static String GetFriendsNameAtIndex(final int idx)
	{
		sLog.debug("GoogleGameServicesGlu.GetFriendsNameAtIndex");
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.GetFriendsNameAtIndex(idx) : "";
	}

	/**
	 * GetFriendsisHasAppAtIndex() Function
	 * 
	 * Calls pgsHandle.GetFriendsisHasAppAtIndex()
	 * 
	 * Retrieve whether or not the friends in the given position has installed the app
	 */

	public static boolean GetFriendsisHasAppAtIndex(final int idx)
	{
		sLog.debug("GoogleGameServicesGlu.GetFriendsisHasAppAtIndex");
		// false is the fallback and cannot be told apart from a friend without the app.
		return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? pgsHandle.GetFriendsisHasAppAtIndex(idx) : false;
	}

	/**
	 * GetPeoplePlayingApp() Function
	 * 
	 * Calls pgsHandle.GetPeoplePlayingApp()
	 * 
	 * Retrieve friends, playing app
	 */

	public static void GetPeoplePlayingApp()
	{
		sLog.debug("GoogleGameServicesGlu.GetPeoplePlayingApp");
		// Returns void; fetching happens in the handle, and the results are read later through the
		// friend getters.
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
			pgsHandle.GetPeoplePlayingApp();
	}

	public static void ResolveConflict(boolean resolveOnCloud)
	{
		sLog.debug("ResolveConflict()");
		// resolveOnCloud is passed through unchanged; nothing happens when not connected.
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
			pgsHandle.resolveConflict(resolveOnCloud);		
	}
	
	/**
	 * Needs only Init(), not a connection, which matches saveToCloud.
	 */
	public static void loadFromCloud()
	{
		sLog.debug("GoogleGameServicesGlu.loadFromCloud()");
		if (pgsHandle != null)
			pgsHandle.loadFromCloud();		
	}
}
