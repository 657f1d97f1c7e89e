package com.nordanix.plugins.aads.video;

import static org.junit.Assert.assertEquals;

import com.nordanix.plugins.aads.Reward;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.slf4j.ext.XLoggerFactory;

public class CompositeVideoAdsManagerTest {
    /**
     * Shared by Network and Recorder, so one list holds both sides in the order they happened.
     */
    private final List<String> events = new ArrayList<String>();
    private final CompositeVideoAdsManager composite = new CompositeVideoAdsManager();

    /** A network that has a video or not, and plays it at once. */
    private class Network extends VideoAdsManager {
        private final String mName;
        private final boolean mHasVideo;

        /**
         * Registering in the constructor makes the order of construction the order in which the
         * composite tries the networks.
         */
        Network(String name, boolean hasVideo) {
            super(XLoggerFactory.getXLogger(Network.class));
            mName = name;
            mHasVideo = hasVideo;
            composite.add(this);
        }

        @Override
        protected void preloadCore(String placement) {
            events.add("preload " + mName);
            if (mHasVideo) {
                onVideoPreloaded(mName, placement);
            } else {
                onVideoFailed(mName, placement, new Exception("no fill"));
            }
        }

        @Override
        protected void showCore(String placement) {
            onVideoStarted(mName, placement);
            onVideoFinished(mName, placement, true);
        }
    }

    /** Records the events; one that leaves removes itself when told of a finished video. */
    private class Recorder implements VideoAdsManager.Callbacks {
        private final boolean mLeaves;

        Recorder(boolean leaves) {
            mLeaves = leaves;
        }

        public void onVideoFailed(String source, String placement, Throwable t) {
            events.add("failed " + source + " " + t.getMessage());
        }

        public void onVideoFinished(String source, String placement, boolean completed) {
            events.add("finished " + source);
            // Removes itself from the composite while the composite is still telling callbacks
            // about this video.
            if (mLeaves) {
                composite.removeCallbacks(this);
            }
        }

        public void onVideoPreloaded(String source, String placement) {
            events.add("preloaded " + source);
        }

        public void onVideoRewardReceived(String source, String placement, Reward reward) {
        }

        public void onVideoStarted(String source, String placement) {
            events.add("started " + source);
        }
    }

    private void start() {
        composite.init();
        composite.addCallbacks(new Recorder(false));
    }

    @Test
    public void triesTheNetworksInTurnAndStartsOverAfterAVideo() {
        new Network("adcolony", false);
        new Network("flurry", true);
        new Network("tapjoy", true);
        start();
        // Trace: adcolony fails and the composite moves on without reporting it, flurry has a
        // video and plays, and tapjoy is never asked; the second show begins again at adcolony.
        composite.show("hc");
        composite.show("hc");
        assertEquals(List.of("preload adcolony", "preload flurry", "preloaded flurry", "started flurry", "finished flurry",
                "preload adcolony", "preload flurry", "preloaded flurry", "started flurry", "finished flurry"), events);
    }

    @Test
    public void whenNoNetworkHasAVideoTheLastFailureIsReported() {
        new Network("adcolony", false);
        new Network("flurry", false);
        start();
        // Both networks fail each time, and only the failure of flurry, the last one tried,
        // reaches the callbacks.
        composite.preload("hc");
        composite.preload("hc");
        assertEquals(List.of("preload adcolony", "preload flurry", "failed flurry no fill",
                "preload adcolony", "preload flurry", "failed flurry no fill"), events);
    }

    @Test
    public void callbacksMayLeaveWhileToldOfTheFinishedVideo() {
        new Network("flurry", true);
        composite.init();
        composite.addCallbacks(new Recorder(true));
        composite.addCallbacks(new Recorder(true));
        // Both recorders hear of the finished video before each leaves; the second show still
        // preloads flurry, but with no callbacks left nothing more is logged.
        composite.show("hc");
        composite.show("hc");
        assertEquals(List.of("preload flurry", "preloaded flurry", "preloaded flurry", "started flurry", "started flurry",
                "finished flurry", "finished flurry", "preload flurry"), events);
    }
}
