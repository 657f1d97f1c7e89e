// Stand-in for Google Play services (Google+): the people in the local player's circles who use this
// app, kept in memory. Nobody is in the circles until the host (example or test) adds someone
// with addConnected(), in their place.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;

public final class People {
    public interface LoadPeopleResult extends Result {
        PersonBuffer getPersonBuffer();

        String getNextPageToken();
    }

    private final List<Person> mConnected = new ArrayList<>();

    public synchronized void addConnected(String id, String displayName) {
        mConnected.add(new Person(id, displayName));
    }

    public synchronized PendingResult<LoadPeopleResult> loadConnected(GoogleApiClient client) {
        final PersonBuffer buffer = new PersonBuffer(mConnected);
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult() {
            public Status getStatus() {
                return new Status(0);
            }

            public PersonBuffer getPersonBuffer() {
                return buffer;
            }

            public String getNextPageToken() {
                return null;
            }
        });
    }
}
