/*
 * Connects the Facebook SDK session, Graph and FQL requests and web dialogs to Unity, and sends
 * each result back as a UnitySendMessage call to the game object named in Init. Init must run
 * first: it stores that name and this instance, opens shared preferences, and creates the
 * UiLifecycleHelper whose status callback feeds onSessionStateChange. It then either moves an old
 * stored token into a new session or restores saved state. Each time the session opens in a new
 * state, onSessionStateChange records the app ID and token, asks for friends who use the app and
 * for the user's profile, and reports the state to Unity. Posting keeps a bundle and a dialog flag
 * in static fields; publishStory either asks for publish permission and finishes when the
 * token-updated state arrives, or posts quietly or through the feed dialog.
 */
package com.nordanix.plugins.asocial.facebook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.nordanix.plugins.asocial.ASocial;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class FacebookImpl
{
	private static final XLogger sLog = XLoggerFactory.getXLogger(FacebookImpl.class);
    
    private static final String SHAREDPREF_KEY_ACCESS_TOK = "ACCESS_TOKEN";
    private static final String SHAREDPREF_KEY_ACCESS_EXP = "ACCESS_EXPIRES";
    
    /**
     * Key under which onSaveInstanceState stores pendingPublishReauthorization; Init reads it back
     * from ASocial's saved bundle.
     */
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    /**
     * The permission publishStory checks for and, when it is missing, requests before posting.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
  
    public FacebookImpl() { }
    
    /**
     * Static, so it holds whichever instance called Init last.
     */
    public static FacebookImpl mInstance = null;
    
    /**
     * currentState moves from Login to LoginComplete in onSessionStateChange, to
     * PostFeedRequestPermissions when publish permission is requested, and to PostFeedComplete
     * once a post finishes. It starts at Invalid.
     */
    public enum States { Invalid, Login, LoginComplete, PostFeed, PostFeedRequestPermissions, PostFeedRequestPermissionsComplete, PostFeedComplete }
    public static States currentState = States.Invalid;
    
    /**
     * Set by Post and cleared after a successful quiet post or after any outcome of the feed
     * dialog. RequestPermission checks it to tell whether a post is still waiting.
     */
    private static Bundle mPostFeedBundle = null;
    /**
     * Used up by a single dialog: publishStory resets it before showing the feed dialog.
     */
    private static boolean mShowFeedDialog = false;
    private static SharedPreferences sprefs = null;
    /**
     * Every UnitySendMessage in this class is skipped while this is null, so nothing reaches Unity
     * before Init.
     */
    private static String unityGameObjectName = null;
    /**
     * Holds the requests dialog while it is showing; its completion listener sets it back to null.
     */
    private static WebDialog mRequestDialog = null;
    
    private Bundle mSavedInstanceState;
    private String mAppID = null;
    private String mAccessToken = null;
    private UiLifecycleHelper uiHelper = null;
    private boolean isResumed = false;
    /**
     * True while a post waits for publish permission. A later OPENED_TOKEN_UPDATED state makes
     * onSessionStateChange call publishStory. The flag is also kept across saved instance state.
     */
    private boolean pendingPublishReauthorization = false;
    private HashMap<String, String> mUserInfo = null;
    private boolean mUserInfoRetrievalComplete = false;
    /**
     * The last state for which the lower part of onSessionStateChange ran. A repeat of the same
     * state returns early, so Unity is not told twice.
     */
    private SessionState mPreviousState = null;
    
    /**
     * Sends the query as the "q" parameter of a GET to /fql on the active session. The reply comes
     * later through the callback, so this method returns before any result exists.
     */
    public static void FQLQuery(final String query)
    {
    	sLog.debug("FacebookImpl.FQLQuery( " + query + " )");
    	
    	Bundle params = new Bundle();
    	params.putString("q", query);
    	
    	Session session = Session.getActiveSession();
    	// The callback sends the "data" array as JSON text to onFQLQueryComplete. On an error
    	// response (no graph object) or a JSONException, Unity gets no reply.
    	final Request req = new Request(session, "/fql", params, HttpMethod.GET, new Request.Callback() {
			
			@Override
			public void onCompleted(Response response) {
				try
				{
					GraphObject graphObject = response.getGraphObject();
					if(graphObject == null)
						return;
					JSONObject json = graphObject.getInnerJSONObject();
					JSONArray arr = json.getJSONArray("data");
					
					sLog.debug("DATA: " + arr.toString());
        		
					if(UnityPlayer.currentActivity != null)
					{
						if(unityGameObjectName != null)
						{
							UnityPlayer.UnitySendMessage(unityGameObjectName, "onFQLQueryComplete", "" + arr.toString());
						}
					}
				}
				catch(JSONException e) {
					sLog.error(e.toString());
				}
			}
		});
    	
    	// The request is built on the caller's thread but run from the UI thread. currentActivity
    	// is used here without a null check, unlike in the callback.
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Request.executeBatchAsync(req);
			}
		});
    }
    
    /**
     * Same flow as FQLQuery with a fixed query for the name and uid of friends who also use the
     * app. onSessionStateChange calls it whenever the session opens in a new state, and the reply
     * goes to onFacebookFriendsListRetreived.
     */
    public static void FQLQueryToGetFriendsWithApp()
    {
    	sLog.debug("FacebookImpl.FQLQueryToGetFriendsWithApp( SELECT name, uid FROM user WHERE is_app_user=1 and uid IN (SELECT uid2 FROM friend WHERE uid1=me()) )");
    	
    	Bundle params = new Bundle();
    	params.putString("q", "SELECT name, uid FROM user WHERE is_app_user=1 and uid IN (SELECT uid2 FROM friend WHERE uid1=me())");
    	
    	Session session = Session.getActiveSession();
    	final Request req = new Request(session, "/fql", params, HttpMethod.GET, new Request.Callback() {
			
			@Override
			public void onCompleted(Response response) {
				try
				{
					GraphObject graphObject = response.getGraphObject();
					// Each level of the response is checked here, and a missing level ends the
					// callback without sending anything to Unity.
					if(graphObject != null)
					{
						JSONObject json = graphObject.getInnerJSONObject();
						if(json != null)
						{
							JSONArray arr = json.getJSONArray("data");
							if(arr != null)
							{
								sLog.debug("DATA: " + arr.toString());
				        		
								if(UnityPlayer.currentActivity != null)
								{
									if(unityGameObjectName != null)
									{
										UnityPlayer.UnitySendMessage(unityGameObjectName, "onFacebookFriendsListRetreived", "" + arr.toString());
									}
								}
							}
						}
					}
				}
				catch(JSONException e) {
					sLog.error(e.toString());
				}
			}
		});
    	
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Request.executeBatchAsync(req);
			}
		});
    }
    
    /**
     * Returns true when every element of subset is in superset, and also when subset is empty. For
     * example, ["publish_actions"] against ["basic_info"] gives false.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset)
	{
	    for (String string : subset)
	    {
	        if (!superset.contains(string))
	            return false;
	    }
	    return true;
	}
    
    /**
     * Reached from statusCallback on every SDK state change and from onResume, which replays the
     * current state.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception)
    {
    	 sLog.debug("FacebookImpl.onSessionStateChange( " + session + "," + state + "," + exception+ " )");
    	 
    	 // This Login to LoginComplete step runs before the duplicate check below, so it also
    	 // happens on a repeated state, provided the session is open.
    	 if(state != SessionState.OPENING && state != SessionState.CLOSED)
    	 {
    		 if(currentState == States.Login)
    		 {
	    		 if(session.isOpened())
	    		 {
	    			 currentState = States.LoginComplete;
	    		 }
    		 }
    	 }
    	 
    	// Only call the stuff below if there is a change between the session states.
         if(state.equals(mPreviousState))
        	 return;
         
         mPreviousState = state; 
    	 
    	// Completes a deferred post once the permission grant updates the token. The flag is
    	// cleared before publishStory, so if the permission is still missing, publishStory can set
    	// it again without the old value being mistaken for a new one.
    	if(pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED))
        {
            pendingPublishReauthorization = false;
            publishStory();
        }
    	
    	// On each new open state, such as OPENED and then OPENED_TOKEN_UPDATED, the app ID and
    	// token are refreshed and both follow-up requests are sent again.
    	if(session.isOpened())
		{
    		// Get the app ID when facebook opens
    		mAppID = session.getApplicationId();
 	        mAccessToken = session.getAccessToken();
 	        
 	        FQLQueryToGetFriendsWithApp();
			RetreiveUserInfo();
		}
        
        // Unity receives the state's string form for every changed state, including closed and
        // failed ones, so it can tell success from failure.
        if(UnityPlayer.currentActivity != null)
        {
	        if(unityGameObjectName != null)  {
	    	    	String msg = state + "";
	            UnityPlayer.UnitySendMessage(unityGameObjectName, "onFacebookLoginComplete", msg);
	        }
        }
    }
    
    /**
     * Posting depends on the session holding PERMISSIONS. The session is taken without a null
     * check, so callers need an active session.
     */
    private void publishStory()
    {
    	sLog.debug("FacebookImpl.publishStory( )");
    	
        final Session session = Session.getActiveSession();

        List<String> permissions = session.getPermissions();
        if (!isSubsetOf(PERMISSIONS, permissions))
        {
        	// The request is sent from the UI thread. The pending flag makes the later
        	// OPENED_TOKEN_UPDATED state call publishStory again, which then takes the else
        	// branch.
        	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					sLog.debug("FacebookImpl.publishStory() Requesting for perm!!!");
					
					pendingPublishReauthorization = true;
					currentState = States.PostFeedRequestPermissions;
					Session.NewPermissionsRequest newPermissionsRequest = new Session
	                        .NewPermissionsRequest(UnityPlayer.currentActivity, PERMISSIONS);
	                session.requestNewPublishPermissions(newPermissionsRequest);
				}
			});
        } 
        else
        {
        	// A later publishStory with no new Post call takes the quiet path, because the flag is
        	// reset here.
        	if(mShowFeedDialog)
        	{
        		mShowFeedDialog = false;
        		publishStoryWithDialog();
        	}
        	else
        	{
        		publishStoryQuietly();
        	}
        }
    }
    
    /**
     * Posts mPostFeedBundle to me/feed through a RequestAsyncTask. The bundle is read when the
     * UI-thread runnable runs, not when this method is called.
     */
    private void publishStoryQuietly()
    {
    	sLog.debug("FacebookImpl.publishStoryQuietly( )");
    	
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Session session = Session.getActiveSession();
				
				Request.Callback callback= new Request.Callback() {

		            @Override
		            public void onCompleted(Response response)
		            {
		            	sLog.debug("FacebookImpl.publishStoryQuietly.OnComplete(" + response + ")");
		            	
		            	FacebookRequestError error = response.getError();
		                
		            	// On an error the user sees a short toast; the bundle and currentState
		            	// stay as they were and Unity gets no message.
		            	if (error != null) {
		                    Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(),
		                         error.getErrorMessage(),
		                         Toast.LENGTH_SHORT).show();
		            	} else {
		                    mPostFeedBundle = null;
		                    
		                    currentState = States.PostFeedComplete;
		                    
		                    // On success Unity gets "success|" plus the new post id, for example
		                    // "success|123_456". If "id" is missing, the JSONException is only
		                    // logged and Unity hears nothing, though the bundle is already cleared
		                    // and the state is already PostFeedComplete.
		                    String postId = "";
		                    try {
		                    	GraphObject graphObject = response.getGraphObject();
		                        JSONObject json = graphObject.getInnerJSONObject();
		                        postId = json.getString("id");
		                        
		                        if(UnityPlayer.currentActivity != null)
		        	            {
		        	                if(unityGameObjectName != null) { UnityPlayer.UnitySendMessage(unityGameObjectName, "onFacebookPostFeedComplete", "success|" + postId); }
		        	            }
		                    } catch (JSONException e) {
		                    	sLog.debug("JSON error " + e.getMessage());
		                    }	                    
		            	}
		            }
		        };
		        
		        Request request = new Request(session, "me/feed", mPostFeedBundle, HttpMethod.POST, callback);

		        RequestAsyncTask task = new RequestAsyncTask(request);
		        task.execute();
			}
		});
    }
    
    /**
     * Shows the feed dialog prefilled from mPostFeedBundle. Its listener clears the bundle and
     * marks the post complete whatever the outcome, then reports "success|id", "cancelled" (no
     * post_id or a cancel exception) or "error|" plus the error.
     */
    private void publishStoryWithDialog()
    {
    	sLog.debug("FacebookImpl.publishStoryWithDialog( )");
    	
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Session session = Session.getActiveSession();
				WebDialog dialog = (new WebDialog.FeedDialogBuilder(UnityPlayer.currentActivity, session, mPostFeedBundle))
										.setOnCompleteListener(new WebDialog.OnCompleteListener() {
								            	
							        @Override
							        public void onComplete(Bundle values, FacebookException error) {
							        	mPostFeedBundle = null;
							        	
							        	currentState = States.PostFeedComplete;
							        	
							        	if(error == null) {										// No Error
							                // When the story is posted, the id of the saved post is returned
							                final String postId = values.getString("post_id");  
							                
							                if (postId != null) {									// Success
							                	if(UnityPlayer.currentActivity != null)
									            {
									                if(unityGameObjectName != null) { UnityPlayer.UnitySendMessage(unityGameObjectName, "onFacebookPostFeedComplete", "success|" + postId); }
									            }
							                } else {												// Canceled
								            	if(UnityPlayer.currentActivity != null)
									            {
									                if(unityGameObjectName != null) { UnityPlayer.UnitySendMessage(unityGameObjectName, "onFacebookPostFeedComplete", "cancelled"); }
									            }
							                }
							            } else if (error instanceof FacebookOperationCanceledException) {	// Canceled
							            	if(UnityPlayer.currentActivity != null)
								            {
								                if(unityGameObjectName != null) { UnityPlayer.UnitySendMessage(unityGameObjectName, "onFacebookPostFeedComplete", "cancelled"); }
								            }
							            } else {															// Error
							            	if(UnityPlayer.currentActivity != null)
								            {
								                if(unityGameObjectName != null) { UnityPlayer.UnitySendMessage(unityGameObjectName, "onFacebookPostFeedComplete", "error|" + error.toString()); }
								            }
							            }
							        }
							        
							    }).build();
						
						dialog.show();
			}
		});
    }
    
    /**
     * Builds a requests dialog from params on the UI thread. Unity later gets
     * onFacebookRequestComplete with "success", "cancelled" or "failed|" plus the error.
     */
    private void showDialogWithoutNotificationBar(final String action, final Bundle params)
    {	 
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Session session = Session.getActiveSession();
				mRequestDialog = (new WebDialog.RequestsDialogBuilder(UnityPlayer.currentActivity, session, params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
	
				    @Override
				    public void onComplete(Bundle values, FacebookException error) {
				    	mRequestDialog = null;
				    	
				        // Any completion without an error counts as success, whatever values
				        // holds.
				        if (error != null) {
				            if (error instanceof FacebookOperationCanceledException) {
				            	if(UnityPlayer.currentActivity != null)
					            {
					                if(unityGameObjectName != null) { UnityPlayer.UnitySendMessage(unityGameObjectName, "onFacebookRequestComplete", "cancelled"); }
					            }
				            } else {
				            	sLog.error(error.toString());
				            	if(UnityPlayer.currentActivity != null)
					            {
					                if(unityGameObjectName != null) { UnityPlayer.UnitySendMessage(unityGameObjectName, "onFacebookRequestComplete", "failed|" + error.toString()); }
					            }
				            }
				        } else {
			            	if(UnityPlayer.currentActivity != null)
				            {
				                if(unityGameObjectName != null) { UnityPlayer.UnitySendMessage(unityGameObjectName, "onFacebookRequestComplete", "success"); }
				            }
				        }
				    }
				}).build();
	
				mRequestDialog.show();
			}
		});
    }
    
	public String GetAccessToken()
	{
		sLog.debug("FacebookImpl.GetAccessToken()");
		
		// Null until the session first opens, and null again after Logout.
		return mAccessToken;
	}
	
	public String GetAppID()
	{
		sLog.debug("FacebookImpl.GetAppID()");
		
		// Null until the session first opens, and "" after Logout.
		return mAppID;
	}
	
	public String GetUserInfo(String aField)
	{
		sLog.debug("FacebookIml.GetUserInfo( " + aField + " )");
		
		// mUserInfo is created only by the first successful user request, so callers should wait
		// for onUserInfoRetreivalSuccess. Keys are "id", "name" and "username"; after Logout the
		// map is empty and every key gives null.
		return mUserInfo.get(aField);
	}
	
	//////////////////////////////////////////////////////////
	// HasPermission:                                       //
	//      Check if we have a certain permission(android). //
	// Params:                                              //
	//      aPermission -- the permission we want to check  //
	// Returns:                                             //
	//      true if the app has the specified permission    //
	//////////////////////////////////////////////////////////
	public boolean HasPermission(String aPermission)
	{
	    sLog.debug("FacebookImpl.HasPermission(" + aPermission + ")");
	    
		Session session = Session.getActiveSession();

        List<String> permissions = session.getPermissions();
        // The single permission is wrapped in a list, so this is true only when the active
        // session's granted permissions contain it.
        if (!(isSubsetOf(Arrays.asList(aPermission), permissions)))
            return false;

        return true;
	}
	
	public void Init(final String aUnityGameObjectName)
	{
        sLog.debug("FacebookImpl.Init()");
        
        unityGameObjectName = aUnityGameObjectName;
        mInstance = this;
        
		// The old token key "access_token" is read from this private preferences file, named by
		// ASocial.SHAREDPREF_NAME.
		sprefs = UnityPlayer.currentActivity.getSharedPreferences(ASocial.SHAREDPREF_NAME, Context.MODE_PRIVATE);
		uiHelper = new UiLifecycleHelper(UnityPlayer.currentActivity, statusCallback);
		
		// Migrate AccessToken stored in old sharedpref to new sharedpref.
		final String access_token = sprefs.getString("access_token", null);
		if(access_token != null)
		{
			sLog.debug("FacebookImpl.Init() - Migrating accesstoken from 2.0 to 3.0");
			// Moving the old token runs only when no active session exists. The old key is cleared
			// before the session opens, so the move happens at most once even if opening fails.
			// This branch skips uiHelper.onCreate and does not restore the saved pending flag.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					Session session = Session.getActiveSession();
			         
		             if (session == null) {
		                 session = new Session(UnityPlayer.currentActivity.getApplicationContext());
		             
		                 SharedPreferences.Editor editor = sprefs.edit();
		                 editor.putString("access_token", null);
		                 editor.commit();
		             
		                 AccessToken accessToken = AccessToken.createFromExistingAccessToken(access_token, null, null, null, null);
		             
		                 session.open(accessToken, FacebookImpl.this.statusCallback);
		             
		                 Session.setActiveSession(session);
		             }
				}
			});
	    }
	    else
	    {
	    	// Otherwise the pending flag comes back from ASocial's saved bundle, and the helper's
	    	// onCreate gets that bundle, which may be null.
	    	if(ASocial.mSavedInstanceState != null)
	    		pendingPublishReauthorization = ASocial.mSavedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
	    	
	    	uiHelper.onCreate(ASocial.mSavedInstanceState);
	    }
		
		// Called from Unity's thread on the migration path, the session is made (and opened from
		// the old token) only later on the UI thread, so there may be no active session yet.
		Session session = Session.getActiveSession();
		sLog.debug("SessionState = "+(session != null ? session.getState() : null));
		
		 // A cached token that is loaded but not yet opened leads straight to Login, so a
		 // returning user is signed in without asking.
		 if (session != null && SessionState.CREATED_TOKEN_LOADED == session.getState())
		    {
		        Login();
		    }
	}

    /**
     * Created as a field initializer, so it exists before Init passes it to the UiLifecycleHelper
     * and before any session open uses it.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    
    private Request.GraphUserCallback userInfoRequestCallback = new Request.GraphUserCallback() {
        @Override
        public void onCompleted(GraphUser user, Response response) {
            onUserInfoRequestComplete(user, response);
        }
    };
    
    /**
     * A session that is neither opened nor closed, such as CREATED or CREATED_TOKEN_LOADED, is
     * opened for read with SSO and web fallback. Otherwise openActiveSession with login UI allowed
     * makes and opens a new active session. The active session is used without a null check.
     */
    public void Login()
    {
    	sLog.debug("FacebookImpl.Login()");
    	// start Facebook Login
        Session session = Session.getActiveSession();
    	
    	if (!session.isOpened() && !session.isClosed())
        {
    		sLog.debug("FacebookImpl.Login(), calling Session.getActiveSession().openForRead()");
            session.openForRead(new Session.OpenRequest(UnityPlayer.currentActivity)
                    .setCallback(statusCallback)
                    .setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK));
        }
        else
        {
        	sLog.debug("FacebookImpl.Login(), calling Session.openActiveSession()");
            Session.openActiveSession(UnityPlayer.currentActivity, true, statusCallback);
        }
    }
    
    public void Logout()
    {
    	sLog.debug("FacebookImpl.Logout()");
    	
    	// reset data
    	mAppID = "";
    	mAccessToken = null;
    	
    	if(mUserInfo != null)
    		mUserInfo.clear();
    	
    	// close the Facebook session
        Session session = Session.getActiveSession();
    	
    	if(!session.isClosed()) 
    		session.closeAndClearTokenInformation();
    }
    
    public void Post(Bundle aBundle, boolean aShowFeed)
    {
    	sLog.debug("FacebookImpl.setStoryToPost( " + aBundle + "," + aShowFeed + " )");
    	// A new call replaces any bundle that has not been posted yet.
    	mPostFeedBundle = aBundle;
    	mShowFeedDialog = aShowFeed;
    	
    	// Without an open session (not logged in), the bundle and flag are only stored.
    	if(Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
    		publishStory();
    	}
    }
    
    public void Request(boolean aShowFeed, Bundle aBundle)
    {
    	sLog.debug("FacebookImpl.Request(" + aShowFeed + ", " + aBundle + ")");
    	
    	// Opens the requests dialog with aBundle as its parameters; aShowFeed is only logged. The
    	// result reaches Unity through onFacebookRequestComplete.
    	showDialogWithoutNotificationBar("apprequests", aBundle);
    }
    
    /**
     * Asks for a permission through requestNewPublishPermissions. On a closed session, or when the
     * permission is already granted, nothing happens and Unity gets no message.
     */
    public void RequestPermission(String aPermission)
    {
    	sLog.debug("FacebookImpl.RequestPermission(" + aPermission + ")");
    	
    	final Session session = Session.getActiveSession();

        final List<String> permissions = session.getPermissions();

        final List<String> newPermissions = Arrays.asList(aPermission);
        
        // New permissions can be asked for only on an open session (logged in).
        if (session.isOpened() && !isSubsetOf(newPermissions, permissions))
        {
        	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					// The pending flag is set only when a post is waiting (Post stored a bundle
					// that is not yet posted), so a later OPENED_TOKEN_UPDATED publishes it.
					pendingPublishReauthorization = mPostFeedBundle != null;
					currentState = States.PostFeedRequestPermissions;
					Session.NewPermissionsRequest newPermissionsRequest = new Session
	                        .NewPermissionsRequest(UnityPlayer.currentActivity, newPermissions);
	                session.requestNewPublishPermissions(newPermissionsRequest);
				}
			});
        }
    }
    
    
    /**
     * Clears the completion flag, then sends a "me" request from the UI thread;
     * userInfoRequestCallback passes the reply to onUserInfoRequestComplete.
     */
    public void RetreiveUserInfo()
    {
    	sLog.debug("FacebookImpl.RetreiveUserInfo()");
    	
    	mUserInfoRetrievalComplete = false;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
            	Session session = Session.getActiveSession();
                Request.executeMeRequestAsync(session, userInfoRequestCallback);
            }
        });
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	sLog.debug("FacebookImpl.onActivityResult()");
    	// Hands every forwarded result to the helper so the session can finish login or permission
    	// flows started by openForRead or requestNewPublishPermissions.
    	uiHelper.onActivityResult(requestCode, resultCode, data);
    }
    
    public void onDestroy() 
    { 
    	sLog.debug("FacebookImpl.onDestroy()");
    	uiHelper.onDestroy(); 
    }
    
    public void onPause()
    {
    	sLog.debug("FacebookImpl.onPause()");
    	
    	// The helper is always paused, as it is always resumed. isResumed is cleared only while
    	// the session is open; otherwise it stays true.
    	uiHelper.onPause();
    	if (Session.getActiveSession().isOpened()) {
            isResumed = false;
        }
    }
    
    public void onResume()
    {
    	sLog.debug("FacebookImpl.onResume()");
    	
    	// The helper resumes before the session state is replayed below.
    	uiHelper.onResume();
    	
        isResumed = true;

        Session session = Session.getActiveSession();
        // Replays the current state when the session is opened or closed, so a change missed while
        // paused reaches Unity. If it matches mPreviousState, onSessionStateChange stops after its
        // first check.
        if (session != null &&
                (session.isOpened() || session.isClosed()) ) {
        	onSessionStateChange(session, session.getState(), null);
        }
    }
    
    public void onSaveInstanceState(Bundle outState)
    {
    	sLog.debug("FacebookImpl.onSaveInstanceState()");
    	
    	// The flag is written before the bundle goes to ASocial, so a later Init in the same
    	// process reads the current value.
    	outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
    	
    	ASocial.SetBundleInstance(outState);
        uiHelper.onSaveInstanceState(outState);
    }
    
    /**
     * On success the map is refilled with id, name and username, and Unity gets an empty success
     * message; the values are then read through GetUserInfo. On an error, Unity gets the
     * response's string form, and any earlier map stays as it was.
     */
    public void onUserInfoRequestComplete(GraphUser user, Response response)
    {
    	sLog.debug("FacebookImpl.OnUserInfoRequestComplete(" + user + " ," + response + ")");
    	
    	if(response.getError() == null)
        {
    		if(mUserInfo == null)
    			mUserInfo = new HashMap<String, String>();
    		
    		mUserInfo.clear();
    		mUserInfo.put("id", user.getId());
    		mUserInfo.put("name", user.getName());
    		mUserInfo.put("username", user.getUsername());
    		
    		if(UnityPlayer.currentActivity != null)
        	{
        	    if(unityGameObjectName != null) { 
        	    	UnityPlayer.UnitySendMessage(unityGameObjectName, "onUserInfoRetreivalSuccess", "");
        	    }
        	}
        }
        else
        {
        	if(UnityPlayer.currentActivity != null)
        	{
        	    if(unityGameObjectName != null) { UnityPlayer.UnitySendMessage(unityGameObjectName, "onUserInfoRetreivalFailed", "" + response); }
        	}
        }
    }
}
