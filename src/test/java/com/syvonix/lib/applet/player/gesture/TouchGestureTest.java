/*
 * Tests the touch gesture handler, which turns drags on a video player into seek, brightness and
 * volume gestures and a quick second down into a double tap. It first feeds events straight to the
 * handler and records its callbacks. It then dispatches through the player view, where a single
 * tap hides the control bars and a right-edge drag changes the music stream volume. Direction
 * codes are checked as numbers: each down reports 5, then seek is 1, brightness 2, volume 3 and
 * double tap 4. A second test covers the composite emitter, the time and media-type helpers,
 * activity lookup and the motion event formatter.
 */
package com.syvonix.lib.applet.player.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import com.syvonix.lib.applet.main.host.Answer;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.media.video.player.videoview.VideoPlayerView;
import com.syvonix.lib.applet.modules.ext.MotionEventFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TouchGestureTest {

    /** Records what the handler reports: "change d", "progress d p" or "settle d p". */
    static class Recorder implements TouchGestureHandler.TouchListener {
        final List<String> seen = new ArrayList<>();
        /**
         * Locale.ROOT keeps the decimal point fixed, and three decimals round progress values, for
         * example 100/240 to 0.417.
         */
        @Override public void onProgress(int direction, float progress) { seen.add(String.format(Locale.ROOT, "progress %d %.3f", direction, progress)); }
        @Override public void onDirectionChange(int direction) { seen.add("change " + direction); }
        @Override public void onDirectionSettle(int direction, float progress) { seen.add(String.format(Locale.ROOT, "settle %d %.3f", direction, progress)); }
    }


    static MotionEvent event(int action, float x, float y) {
        // Down time and event time are both the current uptime, with meta state 0, so every call
        // builds a fresh single-pointer event.
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** One drag from the first point through the others; returns what each event returned. */
    static List<Boolean> drag(TouchGestureHandler handler, VideoPlayerView view, float... xy) throws Exception {
        Thread.sleep(310); // keeps the downs of separate drags out of the double-tap window
        // The first xy pair is the down and each later pair is a move. The up repeats the last
        // point and its return value is not kept, so the list has one entry for the down plus one
        // per move.
        List<Boolean> consumed = new ArrayList<>();
        consumed.add(handler.handleEvent(view, event(MotionEvent.ACTION_DOWN, xy[0], xy[1])));
        for (int i = 2; i < xy.length; i += 2) {
            consumed.add(handler.handleEvent(view, event(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1])));
        }
        handler.handleEvent(view, event(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]));
        // Runs whatever the up posted to the main looper before the caller checks the recorder.
        ShadowLooper.idleMainLooper();
        return consumed;
    }

    @Test
    public void seekBrightnessVolumeAndTapsOnAnInsertedPlayer() throws Exception {
        AppHost host = Robolectric.buildActivity(AppHost.class).setup().get();
        assertEquals("ok", Answer.call(host, "insertVideoPlayer", "{\"videoPlayerId\":\"g1\",\"src\":\"file:///sdcard/a.mp4\","
                + "\"position\":{\"left\":0,\"top\":0,\"width\":300,\"height\":200}}").kind);
        ShadowLooper.idleMainLooper();
        VideoPlayerView view = host.currentPage().getPageCore().getVideoPlayerManager().getVideoView("g1");
        assertEquals(300, view.getWidth());
        assertEquals(200, view.getHeight());
        Recorder rec = new Recorder();
        TouchGestureHandler handler = new TouchGestureHandler(rec);
        // Slop here: the system 16 px + 30 = 46 px; full progress is 80% of the view.

        // Horizontal seek: 100 px of 240 px, then 80 px on from where the drag was recognised.
        assertEquals(Arrays.asList(false, true, true), drag(handler, view, 150, 100, 250, 100, 330, 100));
        // The down returns false and both moves return true. The settle on up repeats the last
        // progress, 0.333.
        assertEquals(Arrays.asList("change 5", "change 1", "progress 1 0.417", "progress 1 0.333", "settle 1 0.333"), rec.seen);
        // Left quarter, upward: brightness, 90 px of 160 px.
        rec.seen.clear();
        // x = 50 lies in the left quarter (below 75 of 300). An upward move of 90 px gives
        // positive progress 90/160 = 0.5625, printed as 0.563.
        drag(handler, view, 50, 150, 50, 60);
        assertEquals(Arrays.asList("change 5", "change 2", "progress 2 0.563", "settle 2 0.563"), rec.seen);
        // Right quarter, downward and far: volume, clamped to -1.
        rec.seen.clear();
        // x = 280 lies in the right quarter. Moving down 60 px gives -60/160 = -0.375, and the
        // move to y = 600 goes well past -1 and is clamped there.
        drag(handler, view, 280, 150, 280, 210, 280, 600);
        assertEquals(Arrays.asList("change 5", "change 3", "progress 3 -0.375", "progress 3 -1.000", "settle 3 -1.000"), rec.seen);
        // A vertical drag in the middle and one starting in the top band are not gestures.
        rec.seen.clear();
        // The 110 px vertical move in the middle passes the slop but is not taken, and neither is
        // a 150 px horizontal move starting at y = 20. So both downs and moves return false.
        assertEquals(Arrays.asList(false, false), drag(handler, view, 150, 150, 150, 40));
        assertEquals(Arrays.asList(false, false), drag(handler, view, 150, 20, 300, 20));
        assertEquals(Arrays.asList("change 5", "change 5"), rec.seen);
        // Two quick taps: the second down settles a double tap.
        rec.seen.clear();
        // A drag with only one point is a tap: down and up at 150,100 with no move.
        drag(handler, view, 150, 100);
        // No 310 ms sleep comes first, so this down falls inside the double-tap window and settles
        // direction 4 with progress 0.
        handler.handleEvent(view, event(MotionEvent.ACTION_DOWN, 150, 100));
        assertEquals(Arrays.asList("change 5", "change 5", "settle 4 0.000"), rec.seen);

        // A single tap through the view itself toggles the control bar off.
        assertTrue(view.getControlView().isBarsVisible());
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 150, 60));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 150, 60));
        // Idling lets the tap's effect on the control bars run before the check.
        ShadowLooper.idleMainLooper();
        assertFalse(view.getControlView().isBarsVisible());

        // Through the player itself with vslide on, a right-edge drag down lowers the volume.
        assertEquals("ok", Answer.call(host, "updateVideoPlayer", "{\"videoPlayerId\":\"g1\",\"vslideGesture\":true}").kind);
        AudioManager audio = host.getSystemService(AudioManager.class);
        // The volume starts at 10, so the drop can be computed against the stream maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Keeps this down out of the double-tap window left by the earlier taps.
        Thread.sleep(310);
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 280, 100));
        // The 80 px move passes the 46 px slop, and the volume gesture is recognised at y = 180.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 280, 180));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 280, 196));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 280, 196));
        // Only the 16 px after recognition count. A progress of -16/160 = -0.1 lowers the volume
        // by a tenth of the maximum, truncated by the int cast.
        assertEquals((int) (10 - 16f / 160 * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void emitterUtilsAndFormatterRules() {
        List<String> got = new ArrayList<>();
        // Each overload adds its own prefix, so the result shows which dispatch path was taken.
        EventSink sink = new EventSink() {
            @Override public void dispatch(int type) { got.add("state " + type); }
            @Override public void dispatch(int type, Integer... extra) { got.add("event " + type + Arrays.toString(extra)); }
        };
        CompositeEmitter emitter = new CompositeEmitter();
        emitter.addListener(sink);
        // A null listener is accepted and causes no extra entry and no failure during dispatch.
        emitter.addListener(null);
        // A dispatch with no extras still reaches the varargs overload, with an empty array shown
        // as "event 12[]". dispatchState reaches the single-int overload.
        emitter.dispatch(12);
        emitter.dispatch(17, 1000);
        emitter.dispatchState(2);
        emitter.removeListener(sink);
        // After removeListener, event 13 reaches nobody.
        emitter.dispatch(13);
        assertEquals(Arrays.asList("event 12[]", "event 17[1000]", "state 2"), got);

        assertEquals("00:00", PlayerUtils.INSTANCE.formatTime(0));
        // 125999 ms truncates to 125 s, which is 2 min 5 s.
        assertEquals("02:05", PlayerUtils.INSTANCE.formatTime(125999));
        // 3700000 ms is 3700 s, that is 61 min 40 s, and the minutes are not folded into hours.
        assertEquals("61:40", PlayerUtils.INSTANCE.formatTime(3700000));
        // An .m3u8 path gives 1, a content URI gives -1 and a plain https file gives 0.
        assertEquals(1, PlayerUtils.INSTANCE.getMediaType("file:///sdcard/a.m3u8"));
        assertEquals(-1, PlayerUtils.INSTANCE.getMediaType("content://media/1"));
        assertEquals(0, PlayerUtils.INSTANCE.getMediaType("https://example.com/a.mp4"));
        AppHost host = Robolectric.buildActivity(AppHost.class).get();
        // getActivity unwraps nested ContextWrappers until it reaches the activity.
        assertEquals(host, PlayerUtils.INSTANCE.getActivity(new ContextWrapper(new ContextWrapper(host))));
        try {
            // The application context has no activity behind it, so the lookup throws
            // IllegalStateException.
            PlayerUtils.INSTANCE.getActivity(host.getApplicationContext());
            throw new AssertionError("no activity behind the application context");
        } catch (IllegalStateException expected) {
        }

        // A null event formats as the text "null".
        assertEquals("null", MotionEventFormatter.INSTANCE.format(null));
        assertEquals("MotionEvent{action=ACTION_MOVE, pointerCount=1, x=3.0, y=4.0}",
                MotionEventFormatter.INSTANCE.format(event(MotionEvent.ACTION_MOVE, 3, 4)));
    }
}
