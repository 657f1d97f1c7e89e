package com.nordanix.plugins.aads.video;

import static org.junit.Assert.assertEquals;

import com.nordanix.plugins.aads.Reward;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.slf4j.ext.XLoggerFactory;

public class CompositeVideoAdsManagerTest {
    private final List<String> events = new ArrayList<String>();
    private final CompositeVideoAdsManager composite = new CompositeVideoAdsManager();

    /** A network that has a video or not, and plays it at once. */
    private class Network extends VideoAdsManager {
        private final String mName;
        private final boolean mHasVideo;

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

    private void start() {
        composite.init();
        composite.addCallbacks(new VideoAdsManager.Callbacks() {
            public void onVideoFailed(String source, String placement, Throwable t) {
                events.add("failed " + source + " " + t.getMessage());
            }

            public void onVideoFinished(String source, String placement, boolean completed) {
                events.add("finished " + source);
            }

            public void onVideoPreloaded(String source, String placement) {
                events.add("preloaded " + source);
            }

            public void onVideoRewardReceived(String source, String placement, Reward reward) {
            }

            public void onVideoStarted(String source, String placement) {
                events.add("started " + source);
            }
        });
    }

    @Test
    public void triesTheNetworksInTurnAndStartsOverAfterAVideo() {
        new Network("adcolony", false);
        new Network("flurry", true);
        new Network("tapjoy", true);
        start();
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
        composite.preload("hc");
        composite.preload("hc");
        assertEquals(List.of("preload adcolony", "preload flurry", "failed flurry no fill",
                "preload adcolony", "preload flurry", "failed flurry no fill"), events);
    }
}
