package com.nordanix.plugins.asocial.facebook;

import android.content.Intent;
import android.os.Bundle;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Static bridge from ASocial's activity callbacks to the FacebookImpl that Unity created. Init sets
 * FacebookImpl.mInstance; before that there is nothing to forward to and the calls do nothing.
 */
public class FacebookGlu
{
	private static final XLogger sLog = XLoggerFactory.getXLogger(FacebookGlu.class);
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		sLog.debug("FacebookGlu.onActivityResult( " + requestCode + "," + resultCode + " )");
		
		if(FacebookImpl.mInstance != null)
			FacebookImpl.mInstance.onActivityResult(requestCode, resultCode, data);
	}
	
	public static void onSaveInstanceState(Bundle outState)
	{
		sLog.debug("FacebookGlu.onSaveInstanceState()");
		
		if(FacebookImpl.mInstance != null)
			FacebookImpl.mInstance.onSaveInstanceState(outState);
	}
}
