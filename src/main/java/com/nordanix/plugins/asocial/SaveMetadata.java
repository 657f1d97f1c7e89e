package com.nordanix.plugins.asocial;

import android.graphics.Bitmap;

/**
 * Metadata for a save. This includes the description, duration and image for the save.
 * 
 */
public class SaveMetadata
{
    /**
     * Creates a new save metadata with a given description.
     * 
     * @param description a description for the save
     */
    public SaveMetadata(String description) {
        // Duration defaults to 0 ms and image to null.
        this(description, 0);
    }

    /**
     * Creates a new save metadata with a given description and duration.
     * 
     * @param description a description for the save
     * @param durationMilliseconds the duration of the save
     */
    public SaveMetadata(String description, long durationMilliseconds) {
        this(description, durationMilliseconds, null);
    }

    /**
     * Creates a new save metadata with a given description, duration, and image.
     * 
     * @param description a description for the save
     * @param durationMilliseconds the duration of the save
     * @param image an image representing the state of the application when
     * the save was created.
     */
    public SaveMetadata(String description, long durationMilliseconds, Bitmap image) {
        // The Bitmap is kept as the reference passed in.
        this.mDescription = description;
        this.mImage = image;
        this.mDurationMs = durationMilliseconds;
    }
    
	@Override
    public String toString() {
        // With no image, the image field prints as 'null'.
        return String.format("SaveMetadata { description='%s', duration=%d ms, image='%s'}",
            getDescription(), getDurationMilliseconds(), getImage());
    }
    
    public String getDescription() {
        return mDescription;
    }

    public long getDurationMilliseconds() {
        return mDurationMs;
    }

    public Bitmap getImage() {
        return mImage;
    }

    /**
     * All fields are final, so metadata cannot be changed after construction.
     */
    private final String mDescription;

    private final long mDurationMs;

    private final Bitmap mImage;
}
