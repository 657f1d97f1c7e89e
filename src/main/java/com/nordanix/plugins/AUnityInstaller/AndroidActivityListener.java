package com.nordanix.plugins.AUnityInstaller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Receives the Unity activity's lifecycle from AUnityInstallerActivity. Every callback does
 * nothing by default; the key callbacks report the key as not handled.
 */
public abstract class AndroidActivityListener {
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(Activity activity, int keyCode, KeyEvent event) {
        return false;
    }

    public void onPause(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }
}
