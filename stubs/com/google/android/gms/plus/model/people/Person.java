// Stand-in for Google Play services (Google+): a person in the local player's circles.
package com.google.android.gms.plus.model.people;

public class Person {
    public static class Name {
        private final String mFormatted;

        Name(String formatted) {
            mFormatted = formatted;
        }

        public String getFormatted() {
            return mFormatted;
        }
    }

    private final String mId;
    private final String mDisplayName;

    public Person(String id, String displayName) {
        mId = id;
        mDisplayName = displayName;
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Always null in this stub; the real Person returns any nickname that is set.
     */
    public String getNickname() {
        return null;
    }

    public Name getName() {
        return new Name(mDisplayName);
    }
}
