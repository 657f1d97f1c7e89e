package com.nordanix.plugins.asocial.playgameservices;

import com.nordanix.plugins.asocial.SaveManager;

/**
 * A save manager that follows the activity: requests made while paused wait for resume.
 */
public interface ResumableSaveManager extends SaveManager {
    void pause();

    void resume();
}
