/*
 * Checks how danmaku comments pass through the video player under Robolectric. Comments come from
 * the insert options or are sent later, and they go into a time-sorted list. The player's progress
 * ticks take the comments that are due, and the same-layer overlay draws them at the right edge,
 * moving them left on each draw. The first test needs this call order: insert, idle, play, then
 * advance the main looper so progress ticks run before each overlay draw. The second test drives
 * the list directly for ordering, time window, enabled and paused states, plus colour and
 * direction fallbacks.
 */
package com.syvonix.lib.applet.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;
import android.view.View;
import com.syvonix.lib.applet.danmaku.DanmakuDirection;
import com.syvonix.lib.applet.danmaku.DanmakuList;
import com.syvonix.lib.applet.danmaku.DanmakuTextureView;
import com.syvonix.lib.applet.main.host.Answer;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.media.video.player.model.PlayerOptions.DanmakuItem;
import com.syvonix.lib.applet.media.video.player.videoview.VideoPlayerView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DanmakuTest {


    /**
     * Sends one host event with JSON params and keeps only the answer's kind, which the tests
     * compare with "ok".
     */
    static String call(AppHost host, String event, String params) throws Exception {
        return Answer.call(host, event, params).kind;
    }

    /** Danmaku images drawn over the frame, as "width@x,y" (Robolectric's legacy canvas log). */
    static List<String> drawn(VideoPlayerView player, Surface surface) {
        // The 300 x 200 frame matches the player's position in the insert options, so a comment
        // entering at the right edge shows as x = 300.
        Bitmap frame = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        player.drawOverlay(new Canvas(frame), surface);
        List<String> out = new ArrayList<>();
        // The first group is the drawn comment bitmap's width. The x group allows a minus sign
        // because a comment scrolled past the left edge has a negative x.
        Matcher m = Pattern.compile("Bitmap \\((\\d+) x \\d+\\) at \\((-?\\d+),(\\d+)\\)")
                .matcher(shadowOf(frame).getDescription());
        while (m.find()) out.add(m.group(1) + "@" + m.group(2) + "," + m.group(3));
        return out;
    }

    @Test
    public void listAndSentCommentsScrollAtTheirTimesAndFollowTheDanmuSwitch() throws Exception {
        AppHost host = Robolectric.buildActivity(AppHost.class).setup().get();
        // Registers a 60 s duration for the file so the shadow media player can prepare and play
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host, Uri.parse("file:///sdcard/a.mp4"),
                new HashMap<>()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Same-layer mode: the page's compositor draws the danmaku through drawOverlay.
        String id = "{\"videoPlayerId\":\"d1\"";
        // Three list comments, at 1 s, 2 s and 9 s, with texts of 2, 4 and 6 characters. The one
        // with an unreadable colour is still accepted and later drawn.
        assertEquals("ok", call(host, "insertVideoPlayer", id + ",\"src\":\"file:///sdcard/a.mp4\","
                + "\"sameLayer\":true,\"enableDanmu\":true,\"danmuBtn\":true,\"danmuList\":["
                + "{\"text\":\"ab\",\"time\":1,\"color\":\"#ff0000\"},"
                + "{\"text\":\"abcd\",\"time\":2,\"color\":\"not-a-colour\"},"
                + "{\"text\":\"abcdef\",\"time\":9,\"color\":\"#00ff00\"}],"
                + "\"position\":{\"left\":0,\"top\":0,\"width\":300,\"height\":200}}"));
        // Lets the insert finish on the main looper before the play operation looks the player up.
        ShadowLooper.idleMainLooper();
        assertEquals("ok", call(host, "operateVideoPlayer", id + ",\"type\":\"play\"}"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        VideoPlayerView player = host.currentPage().getPageCore().getVideoPlayerManager().getVideoView("d1");
        // Child 1 is the danmaku view. It stays INVISIBLE in same-layer mode, where its comments
        // reach the frame only through drawOverlay.
        DanmakuTextureView danmu = (DanmakuTextureView) player.getChildAt(1);
        assertTrue(player.isPlaying());
        assertTrue(danmu.getEmitter().isEnabled());
        assertEquals(View.INVISIBLE, danmu.getVisibility());

        Surface surface = new Surface(new SurfaceTexture(0));
        // Before the looper advances further, the overlay draws nothing.
        assertEquals(new ArrayList<String>(), drawn(player, surface));
        // The sent comment "abc" (3 characters) joins the list and is drawn with the 2- and
        // 4-character list comments.
        assertEquals("ok", call(host, "operateVideoPlayer", id + ",\"type\":\"sendDanmu\",\"text\":\"abc\",\"color\":\"#0000ff\"}"));
        // The player's own progress ticks reach 2.5 s and take the comments at 1 s and 2 s.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // Text width is one pixel a character on Robolectric's canvas, so the width names the comment.
        List<String> first = drawn(player, surface);
        List<String> widths = new ArrayList<>();
        for (String comment : first) {
            // Each comment must have a single-digit width and start at x = 300, so the 6-character
            // comment at 9 s is not yet among them.
            assertTrue(comment, comment.matches("\\d@300,\\d+"));
            widths.add(comment.substring(0, 1));
        }
        // Sorting makes the check independent of drawing order, which the test does not fix.
        Collections.sort(widths);
        assertEquals(Arrays.asList("2", "3", "4"), widths);
        // A second draw moves the first comment 2 px left, from 300 to 298, so each overlay draw
        // advances the scroll.
        assertEquals(first.get(0).replace("@300", "@298"), drawn(player, surface).get(0));

        // The danmu button off: hidden, and the comment at 9 s is not taken.
        player.setDanmuEnabled(false);
        assertEquals(View.GONE, danmu.getVisibility());
        // A time update to 9.5 s while disabled passes the 9 s comment, and it is not collected
        // after re-enabling.
        player.onTimeUpdate(9500);
        player.setDanmuEnabled(true);
        assertEquals(View.INVISIBLE, danmu.getVisibility());
        // Nothing is drawn after re-enabling: the three earlier comments are gone and the 9 s one
        // was skipped.
        assertEquals(new ArrayList<String>(), drawn(player, surface));

        assertEquals("ok", call(host, "removeVideoPlayer", id + "}"));
        // Removing the player detaches the danmaku view's controller.
        assertNull(danmu.getController());
    }

    @Test
    public void listOrderWindowsAndFallbacks() {
        // Item times are in seconds and collectInRange takes milliseconds, so 1000..4000 covers
        // the items at 1, 1, 2 and 3 s.
        DanmakuList list = new DanmakuList();
        List<String> got = new ArrayList<>();
        // The items are inserted out of order and with a duplicate time of 1. Both duplicates are
        // kept in ascending order, and each text is "t" plus the double, so 1 becomes "t1.0".
        for (double t : new double[] {3, 1, 4, 1, 5, 2}) list.insertSorted(new DanmakuItem("t" + t, t, "#fff"));
        // A new list starts disabled, so collecting over 0..10 s hands back nothing.
        list.collectInRange(0, 10000, items -> { for (DanmakuItem i : items) got.add(i.getText()); return null; });
        assertTrue("disabled list hands back nothing", got.isEmpty());
        list.setEnabled(true);
        list.collectInRange(1000, 4000, items -> { for (DanmakuItem i : items) got.add(i.getText()); return null; });
        // The item at 4 s is left out, so the window end at 4000 ms is exclusive while the start
        // at 1000 ms is inclusive.
        assertEquals(Arrays.asList("t1.0", "t1.0", "t2.0", "t3.0"), got);
        list.pause();
        // While the list is paused the callback does not run at all, so "paused" is never added.
        list.collectInRange(0, 10000, items -> { got.add("paused"); return null; });
        assertEquals(4, got.size());

        assertEquals(Color.RED, new DanmakuItem("x", 0, "#ff0000").getColorValue());
        // A colour string that does not parse falls back to white.
        assertEquals(Color.WHITE, new DanmakuItem("x", 0, "not-a-colour").getColorValue());
        // Direction code 1 maps to LEFT_RIGHT, and the next line shows code 7 mapping to
        // RIGHT_LEFT.
        assertEquals(DanmakuDirection.LEFT_RIGHT, DanmakuDirection.Companion.from(1));
        assertEquals(DanmakuDirection.RIGHT_LEFT, DanmakuDirection.Companion.from(7));
    }
}
