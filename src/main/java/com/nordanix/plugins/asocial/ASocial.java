/*
 * Forwards the host's lifecycle events to the Play Game Services and Facebook helpers, and sends
 * each activity result to one of them by its request code. Init sets the debug flag and must run
 * first. SetBundleInstance keeps a saved-state bundle in a static field, which the Facebook side
 * reads when it initializes.
 */
package com.nordanix.plugins.asocial;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.nordanix.plugins.asocial.facebook.FacebookGlu;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu;

import java.io.File;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ASocial
{
    private static final XLogger sLog = XLoggerFactory.getXLogger(ASocial.class);
    public static boolean DEBUG = false;

    public static void Init(boolean forceDebug)
    {
        // DEBUG is true when forceDebug is set or a ".gludebug" file sits at the root of external
        // storage. Each call to Init works the flag out again.
        DEBUG = forceDebug || new File(Environment.getExternalStorageDirectory().toString() + "/.gludebug").exists();
        sLog.info("ASocial Version: 4.0.12");
    }
    
    // Unity Lifecycle
    public static void onStart()
    {
        sLog.debug("ASocial.onStart()");
        PlayGameServicesGlu.onStart();
    }
    
    public static void onStop() 
    { 
        PlayGameServicesGlu.onStop(); 
    }
    
    /**
     * Stays null until SetBundleInstance runs. FacebookImpl.Init reads it for the pending-publish
     * flag and hands it to UiLifecycleHelper.onCreate, so a bundle must be set before that Init to
     * be restored.
     */
    public static Bundle mSavedInstanceState = null;
    public static void SetBundleInstance(Bundle bundle)
    {
    	mSavedInstanceState = bundle;
    }
    
    // Activity Lifecycle
    public static void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Request codes not listed here fall through with no default branch, so those results are
        // dropped without any log.
        switch (requestCode) 
        { 
	        case RC_RESOLVE:
	        case RC_UNUSED:
	        case RC_SELECT_PLAYERS:
	        case RC_CHOOSE_MATCH:
	        case RC_SHOW_INBOX:
	        case RC_SEND_GIFT_CODE:
	        case RC_SEND_REQUEST_CODE:
	        case QUEST_STATUS:
	            PlayGameServicesGlu.onActivityResult(requestCode, resultCode, data);
	            break;
	        case FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE:
	        case FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1:
	            FacebookGlu.onActivityResult(requestCode, resultCode, data);
	            break;
        }
    }

    public static void onResume() { PlayGameServicesGlu.onResume(); }
    public static void onSaveInstanceState(Bundle outState)
    {
        FacebookGlu.onSaveInstanceState(outState); 
    }

    // Activity Result Codes
    public static final int RC_RESOLVE = 9001;
    public static final int RC_UNUSED = 9002;
    public static final int RC_SELECT_PLAYERS = 10000;
    public static final int RC_CHOOSE_MATCH = 10001;
    public static final int RC_SHOW_INBOX = 10002;
    public static final int RC_SEND_GIFT_CODE = 10003;
    public static final int RC_SEND_REQUEST_CODE = 10004;
    public static final int QUEST_STATUS = 10005;
    
    /**
     * Both Facebook codes go to FacebookGlu. They must differ from every code above, because
     * duplicate case labels in the switch would not compile.
     */
    public static final int FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE = 0x00007F99;
    public static final int FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1 = 0x0000FACE;
    
    /*
     * Name of the shared preferences file
     */
    public static final String SHAREDPREF_NAME = "asocial";
}
