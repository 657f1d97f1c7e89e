package com.nordanix.plugins.asocial;

/**
 * An achievement as the game sees it: progress in percent, 0 to 100.
 */
public interface Achievement {
    float getProgress();

    /**
     * Moves the achievement to the given percentage. Progress never goes back.
     */
    void updateProgress(float percent);
}
