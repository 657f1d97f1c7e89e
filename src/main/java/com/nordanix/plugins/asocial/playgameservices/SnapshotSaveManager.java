/*
 * Saves and loads one save file through the Play Games Snapshots API, using the State value in
 * mState to decide which calls are allowed and what each async result means. updateCore, loadCore
 * and resolveConflictCore open or resolve the snapshot, and the result callbacks then commit it,
 * read it or enter conflict handling. On a conflict, both snapshots and the conflict id are kept,
 * both cover images are downloaded in the background, and only then is the conflict reported to
 * the callbacks. If the loaded snapshot is empty, the static migrateCloudSave flag sends later
 * loads, saves and resolutions through a CloudSaveManager. Its callbacks then re-submit the data
 * so that it is written to the snapshot.
 */
package com.nordanix.plugins.asocial.playgameservices;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.nordanix.plugins.asocial.SaveManager;
import com.nordanix.plugins.asocial.SaveMetadata;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class SnapshotSaveManager extends AbstractSaveManager {

    /**
     * Static, so it is shared by every instance. It is set when a loaded snapshot has no bytes,
     * and cleared when the cloud manager reports a successful save or conflict resolution. While
     * it is true, updateCore and resolveConflictCore delegate to cloudSaveManager instead of the
     * Snapshots API.
     */
    public static boolean migrateCloudSave = false;

	/**
	 * INIT is the only state in which an update or load can start, SAVE_OPENING is the only other
	 * state that accepts updates (they are merged), and CONFLICT is the only state in which a
	 * resolution proceeds.
	 */
	private enum State {
		INIT,
		SAVE_OPENING,
		SAVE_COMMITTING,
		LOADING,
		OPENING_CONFLICT,
		CONFLICT,
		RESOLVING_CONFLICT,
	}

	private final XLogger mLog = getLogger();
	private final GoogleApiClient mClient;
	/**
	 * These result callbacks are built once in the constructor and reused for every request.
	 * Conflict resolution is the exception: it creates a new callback each time to carry the
	 * chosen resolution.
	 */
	private final ResultCallback<Snapshots.CommitSnapshotResult> mCommitCallback;
	private final ResultCallback<Snapshots.OpenSnapshotResult> mUpdateOpenCallback;
	private final ResultCallback<Snapshots.OpenSnapshotResult> mLoadCallback;
	private final ResultCallback<Snapshots.OpenSnapshotResult> mCommitConflictCallback;
	private static final String SAVE_FILE_ID = "Save";
	private State mState;
	/**
	 * Data and metadata waiting for the open started by updateCore. Later updates made while
	 * SAVE_OPENING merge into them, and both are taken and cleared once the open succeeds.
	 */
	private byte[] mPendingData;
	private SaveMetadata mPendingMetadata;
	/**
	 * Local and server snapshots plus the conflict id, held from handleConflict until
	 * resolveConflictCore hands them to the API. resetState clears them.
	 */
	private Snapshot mLocalSnapshot;
	private Snapshot mServerSnapshot;
	private String mConflictId;

	public SnapshotSaveManager(GoogleApiClient client, Callbacks callbacks) {
		super(getLogger(), callbacks);
		mClient = client;
		mCommitCallback = new CommitCallback();
		mUpdateOpenCallback = new UpdateOpenCallback();
		mLoadCallback = new LoadCallback();
		mCommitConflictCallback = new CommitConflictCallback();
		mState = State.INIT;
        // Translates the cloud manager's outcomes into this manager's state and outer callbacks.
        mCloudSaveCallbacks = new Callbacks() {
            @Override
            public void onDataLoaded(byte[] data, SaveMetadata metadata) {
                mLog.debug("Data loaded from AppState. Save to snapshot on next save call.");
                SnapshotSaveManager.this.onDataLoaded(data, metadata);
            }

            @Override
            public void onDataConflict(SaveMetadata local, SaveMetadata server) {
                mLog.debug("Data conflict happened. Show the conflict resolution popup to user.");
                // Stays in CONFLICT so that resolveConflictCore accepts the user's choice. Because
                // migrateCloudSave is still true, that choice is forwarded to the cloud manager.
                changeState(State.CONFLICT);
                raiseConflictCallback(local, server);
            }

            @Override
            public void onDataSaved() {
                mLog.debug("DataSave to AppState is success. Start saving to Snapshot now.");
                resetState();
                migrateCloudSave = false;
                // The flag is cleared and the state reset first, so this re-submission takes the
                // Snapshots path and writes the migrated data into the snapshot.
                update(mCloudSaveData, mCloudSaveMetadata);
            }

            @Override
            public void onDataSaveFailed(Throwable ex) {
                resetState();
                getCallbacks().onDataSaveFailed(ex);
            }

            @Override
            public void onDataLoadFailed(Throwable ex) {
                resetState();
                getCallbacks().onDataLoadFailed(ex);
            }

            @Override
            public void onDataConflictResolved(ConflictResolution resolution, byte[] data, SaveMetadata metadata) {
                mLog.debug("Data conflict resolved using server data.");
                resetState();
                migrateCloudSave = false;
                // The resolved data is pushed into the snapshot the same way a successful
                // migration save is.
                update(data, metadata);
            }
        };
        // Created after mCloudSaveCallbacks is assigned, because the cloud manager receives that
        // object.
        cloudSaveManager = new CloudSaveManager(mClient, mCloudSaveCallbacks);
    }

	private void changeState(State state) {
		mLog.debug("Switch state: {} -> {}", mState, state);
		mState = state;
	}

	private static XLogger getLogger() {
		return XLoggerFactory.getXLogger(SnapshotSaveManager.class);
	}

	/**
	 * Used when merging updates: returns value unless it is null.
	 */
	private static <T> T getOrDefault(T value, T defaultValue) {
		if (value == null) {
			return defaultValue;
		} else {
			return value;
		}
	}

	/**
	 * The open result's main snapshot is treated as the server copy and its conflicting snapshot
	 * as the local copy. The conflict is not reported here; DownloadBitmapTask reports it after
	 * fetching covers, and the URL order (local, then server) fixes bitmaps[0] and bitmaps[1].
	 */
	private void handleConflict(Snapshots.OpenSnapshotResult result) {
		changeState(State.CONFLICT);
		mServerSnapshot = result.getSnapshot();
		mLocalSnapshot = result.getConflictingSnapshot();
		mConflictId = result.getConflictId();

		new DownloadBitmapTask().execute(
				mLocalSnapshot.getMetadata().getCoverImageUrl(),
				mServerSnapshot.getMetadata().getCoverImageUrl()
		);
	}

	@Override
    protected synchronized void updateCore(
			byte[] data, SaveMetadata metadata) {

		mLog.info("Updating data {}, dataLen={} (state={})",
				metadata,
				(data != null ? data.length : 0),
				mState);

		// The Snapshot API is a little painful to work with.  We'll implement a
		// small state machine where we record the pending update and open the
		// save file if we need to.

		switch (mState) {
		case INIT:
			// These asserts only run when the JVM has assertions enabled.
			assert (mPendingData == null);
			assert (mPendingMetadata == null);

            changeState(State.SAVE_OPENING);

            // The data is kept in mCloudSaveData so that onDataSaved in the cloud callbacks can
            // re-send exactly this data to the snapshot.
            if (migrateCloudSave) {
                mCloudSaveData = data;
                mCloudSaveMetadata = metadata;
                cloudSaveManager.update(mCloudSaveData, mCloudSaveMetadata);
            } else {
                try {
                    mPendingData = data;
                    mPendingMetadata = metadata;
                    // The true argument creates the file if it is absent. The result arrives in
                    // onSnapshotOpenedForUpdateResult.
                    Games.Snapshots.open(mClient, SAVE_FILE_ID, true).setResultCallback(mUpdateOpenCallback);
                } catch (RuntimeException ex) {
                    // Resetting to INIT keeps later update or load calls from being rejected after
                    // a failed start.
                    resetState();
                    getCallbacks().onDataSaveFailed(ex);
                } catch (Error ex) {
                    resetState();
                    throw ex;
                }
            }
			break;
		case SAVE_OPENING:
			// We have a pending open (i.e. we issued the open earlier and are
			// waiting for it to come back).
			//
			// We'll just pend this save on top of the one we're trying to save
			// already.  Since we're in SAVE_OPENING, we won't walk into this code
			// again until we hear back about the open result.
			mPendingData = getOrDefault(data, mPendingData);
			// Newest non-null data wins, but description and image keep the older pending value
			// unless it is null, while duration prefers the new one. Example: pending ("A", 5000,
			// img1) plus new ("B", 0, null) gives ("A", 5000, img1); a new duration of 7000 would
			// give ("A", 7000, img1).
			mPendingMetadata = updateMetadata(metadata, mPendingMetadata);
			break;
		// Reached in SAVE_COMMITTING, LOADING and the conflict states, where a save cannot be
		// queued.
		default:
			mLog.warn("Can't update in state {}", mState);
			getCallbacks().onDataSaveFailed(new IllegalStateException("Can't update in state " + mState));
			break;
		}
	}

	@Override
    protected synchronized void loadCore() {

		mLog.debug("Loading data (state={})", mState);

		switch (mState) {
		case INIT:
			changeState(State.LOADING);
			try {
				// Same file and create flag as the save path, so a first load on a new account
				// yields an empty snapshot and triggers migration.
				Games.Snapshots.open(mClient, SAVE_FILE_ID, true)
					.setResultCallback(mLoadCallback);
			} catch (RuntimeException ex) {
				resetState();
				getCallbacks().onDataLoadFailed(ex);
			} catch (Error ex) {
				resetState();
				throw ex;
			}
			break;

		// The running load will fire the shared callbacks once, so this call adds nothing.
		case LOADING:
			// No-op (but this isn't someone's orphaned callback, so don't complain)
			break;

		default:
			mLog.warn("Can't load in state {}", mState);
			getCallbacks().onDataLoadFailed(new IllegalStateException("Can't load in state " + mState));
			break;
		}
	}

	@Override
    protected synchronized void resolveConflictCore(ConflictResolution resolution) {

		mLog.info("Resolving conflict {} (state={})", resolution, mState);

		switch (mState) {
		case CONFLICT:
			assert (mConflictId != null) : "Trying to resolve conflict, but there are no pending conflicts";
			changeState(State.RESOLVING_CONFLICT);
            if(migrateCloudSave) {
                cloudSaveManager.resolveConflict(resolution);
            } else {

				try {
					// Determine which snapshot to use.
					Snapshot snapshot =
							resolution == ConflictResolution.LOCAL ? mLocalSnapshot : mServerSnapshot;

					// The id is copied before the fields are cleared, because the request still
					// needs it.
					String conflictId = mConflictId;
					mLocalSnapshot = null;
					mServerSnapshot = null;
					mConflictId = null;

					// Extends LoadCallback, so the resolved snapshot is read like a load, and a
					// further conflict goes back through handleConflict.
					ResolveConflictCallback callback = new ResolveConflictCallback(resolution);
					Games.Snapshots
							.resolveConflict(mClient, conflictId, snapshot)
							.setResultCallback(callback);
				} catch (RuntimeException ex) {
					resetState();
					// A failure here is reported as a load failure, not a save failure.
					getCallbacks().onDataLoadFailed(ex);
				} catch (Error ex) {
					resetState();
					throw ex;
				}
			}
			break;

		// Unlike update and load, no failure callback is raised in this case.
		default:
			mLog.warn("Can't resolve conflict in state {}", mState);
			break;
		}
	}


	/**
	 * Merges metadata for a queued save. A null newMetadata returns oldMetadata unchanged; a null
	 * oldMetadata adopts newMetadata as is.
	 */
	private static SaveMetadata updateMetadata(SaveMetadata newMetadata, SaveMetadata oldMetadata) {
		if (newMetadata != null) {
			if (oldMetadata == null) {
				oldMetadata = newMetadata;
			} else {
				oldMetadata = new SaveMetadata(
						getOrDefault(oldMetadata.getDescription(), newMetadata.getDescription()),
						// since the new metadata comes first, let's use the old time if the new one isn't specified
						newMetadata.getDurationMilliseconds() != 0 ?
								newMetadata.getDurationMilliseconds() : oldMetadata.getDurationMilliseconds(),
						getOrDefault(oldMetadata.getImage(), newMetadata.getImage()));

			}
		}
		return oldMetadata;
	}

	/**
	 * Returns to INIT and drops every pending value and conflict reference. Every success and
	 * failure path calls it, but the conflict path does not, because it must stay in CONFLICT.
	 */
	private void resetState() {
		changeState(State.INIT);
		mPendingData = null;
		mPendingMetadata = null;
		mConflictId = null;
		mLocalSnapshot = null;
		mServerSnapshot = null;
	}

	private class LoadCallback implements ResultCallback<Snapshots.OpenSnapshotResult> {

		@Override
		public void onResult(Snapshots.OpenSnapshotResult result) {
			switch (result.getStatus().getStatusCode()) {
			case GamesStatusCodes.STATUS_OK:
				try {
					final Snapshot snapshot = result.getSnapshot();
					byte[] serialized = snapshot.readFully();
					// Metadata read back has no image, only description and played time.
					SaveMetadata metadata = new SaveMetadata(
							snapshot.getMetadata().getDescription(),
							snapshot.getMetadata().getPlayedTime());
					// The snapshot is closed without changes once its bytes and metadata have been
					// read.
					Games.Snapshots.discardAndClose(mClient, snapshot);

					// The state stays LOADING while the cloud manager loads. Its onDataLoaded or
					// failure callback then resets the state, and migrateCloudSave stays true
					// until a later save completes.
					if(serialized == null || serialized.length == 0) {
						// data not found, migrate the save.
						mLog.debug("No serialized data found - try migrating from cloud");
						migrateCloudSave = true;
						cloudSaveManager.load();
                    } else {
                        // Reverses the SerializationUtils.serialize call made when the snapshot is
                        // written.
                        byte[] data = SerializationUtils.deserialize(serialized);
                        mLog.debug("image url={}", snapshot.getMetadata().getCoverImageUrl());
                        onDataLoaded(data, metadata);
                    }

				} catch (Exception ex) {
					resetState();
					getCallbacks().onDataLoadFailed(ex);
				} catch (Error ex) {
					resetState();
					throw ex;
				}
				break;
			case GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT:
				try {
					handleConflict(result);
				} catch (Exception ex) {
					resetState();
					getCallbacks().onDataLoadFailed(ex);
				} catch (Error ex) {
					resetState();
					throw ex;
				}
				break;
			default:
				String msg = String.format("Failed to load data. Status: %d - %s",
						result.getStatus().getStatusCode(),
						result.getStatus().getStatusMessage());
				resetState();
				getCallbacks().onDataLoadFailed(new Exception(msg));
				break;
			}
		}

		/**
		 * A hook that ResolveConflictCallback overrides, so the same reading logic can report
		 * either a load or a resolution.
		 */
		protected void onDataLoaded(byte[] data, SaveMetadata metadata) {
			SnapshotSaveManager.this.onDataLoaded(data, metadata);
		}
	}

	private synchronized void onDataLoaded(byte[] data, SaveMetadata metadata) {
		mLog.info("Loaded data: {}, dataLen={}", metadata, (data != null ? data.length : 0));
		resetState();
		getCallbacks().onDataLoaded(data, metadata);
	}

	private synchronized void onDataConflictResolved(
			ConflictResolution resolution, byte[] data, SaveMetadata metadata) {
		resetState();
		getCallbacks().onDataConflictResolved(resolution, data, metadata);
	}

	private void raiseConflictCallback(SaveMetadata localMetadata, SaveMetadata serverMetadata) {
		getCallbacks().onDataConflict(localMetadata, serverMetadata);
	}

	/**
	 * Carries the chosen resolution so the outer callbacks learn which side won, along with the
	 * data now stored.
	 */
	private class ResolveConflictCallback extends LoadCallback {
		private ConflictResolution mResolution;
		public ResolveConflictCallback(ConflictResolution resolution) {
			mResolution = resolution;
		}

		@Override
		protected void onDataLoaded(byte[] data, SaveMetadata metadata) {
			SnapshotSaveManager.this.onDataConflictResolved(mResolution, data, metadata);
		}
	}

	private class CommitCallback implements ResultCallback<Snapshots.CommitSnapshotResult> {

		@Override
		public void onResult(Snapshots.CommitSnapshotResult result) {
			SnapshotSaveManager.this.onSnapshotCommitResult(result);
		}
	}

	/**
	 * STATUS_OK ends the save. A conflict reopens the snapshot named by the commit's metadata and
	 * hands off to onOpenConflictResult. Any other status, or an exception, resets the state and
	 * reports a save failure.
	 */
	private synchronized void onSnapshotCommitResult(Snapshots.CommitSnapshotResult result) {
		mLog.debug("Committing snapshot. Result: {}, {} (state={})",
				result != null ? result.getStatus().getStatusCode() : "<null>",
				result != null ? result.getStatus().getStatusMessage() : "<null>",
				mState);

		try {
			assert (mState == State.SAVE_COMMITTING);
			switch (result.getStatus().getStatusCode()) {
				case GamesStatusCodes.STATUS_OK:
					resetState();
					getCallbacks().onDataSaved();
					break;
				case GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT:
					changeState(State.OPENING_CONFLICT);
					Games.Snapshots
							.open(mClient, result.getSnapshotMetadata())
							.setResultCallback(mCommitConflictCallback);
					break;
				default:
					resetState();
					getCallbacks().onDataSaveFailed(
							new Exception("Failed " + result.getStatus().getStatusCode()));
					break;
			}
		} catch (RuntimeException ex) {
			resetState();
			getCallbacks().onDataSaveFailed(ex);
		} catch (Error ex) {
			resetState();
			throw ex;
		}
	}

	private class CommitConflictCallback
			implements ResultCallback<Snapshots.OpenSnapshotResult> {

		@Override
		public void onResult(Snapshots.OpenSnapshotResult result) {
			onOpenConflictResult(result);
		}
	}

	private class UpdateOpenCallback implements ResultCallback<Snapshots.OpenSnapshotResult> {

		@Override
		public void onResult(Snapshots.OpenSnapshotResult result) {
			SnapshotSaveManager.this.onSnapshotOpenedForUpdateResult(result);
		}
	}

	/**
	 * Only a conflict status is expected when reopening after a commit conflict; any other status,
	 * including STATUS_OK, is treated as a failed save.
	 */
	private synchronized void onOpenConflictResult(Snapshots.OpenSnapshotResult result) {
		mLog.debug("Opening conflicting snapshot. Result: {}, {} (state={})",
				result != null ? result.getStatus().getStatusCode() : "<null>",
				result != null ? result.getStatus().getStatusMessage() : "<null>",
				mState);

		try {
			assert (mState == State.OPENING_CONFLICT);
			switch (result.getStatus().getStatusCode()) {
				case GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT:
					handleConflict(result);
					break;
				default:
					resetState();
					getCallbacks().onDataSaveFailed(new Exception("Failed while resolving conflict after commit"));
					break;
			}
		} catch (RuntimeException ex) {
			resetState();
			getCallbacks().onDataSaveFailed(ex);
		} catch (Error ex) {
			resetState();
			throw ex;
		}
	}

	/**
	 * Writes the merged pending update into the opened snapshot and commits it. Results go to
	 * onSnapshotCommitResult through mCommitCallback.
	 */
	private synchronized void onSnapshotOpenedForUpdateResult(
			Snapshots.OpenSnapshotResult result) {

		mLog.debug("Opening snapshot for update. Result: {}, {} (state={})",
				result != null ? result.getStatus().getStatusCode() : "<null>",
				result != null ? result.getStatus().getStatusMessage() : "<null>",
				mState);

		assert (mState == State.SAVE_OPENING);

		try {
			switch (result.getStatus().getStatusCode()) {
				case GamesStatusCodes.STATUS_OK:
					changeState(State.SAVE_COMMITTING);

					// save local variables to the pending snapshot
					// and clear them so that we don't accidentally re-use them again
					byte[] pendingData = mPendingData;
					SaveMetadata pendingMetadata = mPendingMetadata;
					mPendingData = null;
					mPendingMetadata = null;

					Snapshot snapshot = result.getSnapshot();
					// With null data the contents are left as they are, and only the metadata
					// below changes.
					if (pendingData != null) {
						snapshot.writeBytes(SerializationUtils.serialize(pendingData));
					}
					SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();

					if (pendingMetadata != null) {
						if (pendingMetadata.getDescription() != null) {
							builder.setDescription(pendingMetadata.getDescription());
						}
						if (pendingMetadata.getImage() != null) {
							builder.setCoverImage(pendingMetadata.getImage());
						}
						// A duration of zero means unset, matching how updateMetadata treats it.
						if (pendingMetadata.getDurationMilliseconds() != 0) {
							builder.setPlayedTimeMillis(pendingMetadata.getDurationMilliseconds());
						}
					}

					SnapshotMetadataChange metadataChange = builder.build();
					Games.Snapshots
							.commitAndClose(mClient, snapshot, metadataChange)
							.setResultCallback(mCommitCallback);
					break;
				case GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT:
					handleConflict(result);
					break;
				default:
					resetState();
					getCallbacks().onDataSaveFailed(
							new Exception("Failed to open data for update " + result.getStatus().getStatusCode()));
					break;
			}
		} catch (Exception ex) {
			resetState();
			getCallbacks().onDataSaveFailed(ex);
		} catch (Error ex) {
			resetState();
			throw ex;
		}
	}

	/**
	 * A slot is null when its download failed, so the reported metadata may carry no image.
	 */
	private void setConflictMetadata(Bitmap[] bitmaps) {
		mLog.debug("SnapshotSaveManager.raiseConflictCallback()");

		SaveMetadata localMetadata = new SaveMetadata(
				mLocalSnapshot.getMetadata().getDescription(),
				mLocalSnapshot.getMetadata().getPlayedTime(),
				bitmaps[0]);
		SaveMetadata serverMetadata = new SaveMetadata(
				mServerSnapshot.getMetadata().getDescription(),
				mServerSnapshot.getMetadata().getPlayedTime(),
				bitmaps[1]);

		raiseConflictCallback(localMetadata, serverMetadata);
	}

	/**
	 * Fetches each URL with 3-second connect and read timeouts, and leaves the slot null if that
	 * download fails. onPostExecute runs on the main thread, as AsyncTask defines.
	 */
	private class DownloadBitmapTask extends AsyncTask<String, Integer, Bitmap[]> {

		@Override
		protected Bitmap[] doInBackground(String... imageUrls) {
			Bitmap[] bitmaps = new Bitmap[imageUrls.length];

			for (int i = 0; i < imageUrls.length; i++) {
				HttpURLConnection connection = null;
				try {
					connection =
							(HttpURLConnection) new URL(imageUrls[i]).openConnection();
					connection.setConnectTimeout(3000);
					connection.setReadTimeout(3000);
					connection.connect();
					InputStream in = connection.getInputStream();
					Bitmap img = BitmapFactory.decodeStream(in);

					bitmaps[i] = img;
					in.close();

					mLog.debug("DownloadBitmapTask.doInBackground()");
				} catch (Exception e) {
					mLog.error("Failed to download image " + imageUrls[i], e);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}

			return bitmaps;
		}

		@Override
		protected void onPostExecute(Bitmap[] bitmaps) {
			setConflictMetadata(bitmaps);
			mLog.debug("DownloadBitmapTask.onPostExecute()");
		}

	}

    /**
     * Data and metadata sent to the cloud manager during migration, kept so they can be re-sent to
     * the snapshot when the cloud save succeeds.
     */
    private byte[] mCloudSaveData;
    private SaveMetadata mCloudSaveMetadata;
    private SaveManager cloudSaveManager;
    private Callbacks mCloudSaveCallbacks;
}
