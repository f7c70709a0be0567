/*
 * Checks two video player features on a real local clip: capturing the current frame to a temp
 * file or the photo album, and playing on in the background with a media notification.
 * insertPlaying registers a 95-second media info with Robolectric's media player shadow for a
 * written file, inserts autoplaying player v1 through the host's dispatch and idles the main
 * looper so it prepares and starts. Frame capture finishes off the main thread, so idleBackground
 * alternates real sleeps with main-looper idles to let its results post back. The background test
 * walks the activity through pause, stop, restart and destroy to see the notification appear and
 * clear, and the page and its player released.
 */
package com.syvonix.lib.applet.media.video.player.videoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import java.lang.reflect.Field;
import org.robolectric.shadows.ShadowAlertDialog;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.syvonix.lib.applet.main.host.Answer;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.pagecore.PageCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CaptureAndBackgroundTest {


    /**
     * Returns only the answer kind, "ok", "fail" or "cancel", which is all these tests compare.
     */
    static String call(AppHost host, String event, String params) throws Exception {
        return Answer.call(host, event, params).kind;
    }

    /** Inserts autoplaying player v1 on a real local file and lets it prepare. */
    static VideoPlayerView insertPlaying(AppHost host) throws Exception {
        File video = new File(host.getFilesDir(), "clip.mp4");
        // 64 zero bytes only make the file exist; playback behaviour comes from the shadow media
        // info registered below under the same URI.
        try (FileOutputStream out = new FileOutputStream(video)) { out.write(new byte[64]); }
        String src = Uri.fromFile(video).toString();
        // MediaInfo(95000, 0) sets a 95000 ms duration and no preparation delay; that duration
        // shows up later as 95 seconds and as 1:35.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host, Uri.parse(src), new HashMap<>()),
                new ShadowMediaPlayer.MediaInfo(95000, 0));
        assertEquals("ok", call(host, "insertVideoPlayer", "{\"videoPlayerId\":\"v1\",\"src\":\"" + src
                + "\",\"autoplay\":true,\"title\":\"Clip\",\"position\":{\"left\":0,\"top\":0,\"width\":300,\"height\":200}}"));
        // One second of idling lets the shadow player prepare and autoplay start before isPlaying
        // is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        VideoPlayerView view = host.currentPage().getPageCore().getVideoPlayerManager().getVideoView("v1");
        assertTrue(view.isPlaying());
        return view;
    }

    /**
     * Depth-first search of the view tree that returns the first TextureView found, or null when
     * there is none.
     */
    static TextureView findTexture(View view) {
        if (view instanceof TextureView) return (TextureView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextureView found = findTexture(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static void idleBackground() throws Exception {
        // 40 rounds of 50 ms give background work about two seconds, and each round drains
        // whatever it has posted to the main looper.
        for (int i = 0; i < 40; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
    }

    @Test
    public void captureFrameToTempFileAndAlbum() throws Exception {
        AppHost host = Robolectric.buildActivity(AppHost.class).setup().get();
        VideoPlayerView view = insertPlaying(host);
        // Its playback events go to the page's own web view, tagged with the page core's id.
        PageCore core = host.currentPage().getPageCore();
        // The duration of 95 in the event is the 95000 ms media info in seconds.
        String event = shadowOf(core.getPageWebView()).getLastEvaluatedJavascript();
        assertTrue(event, event.startsWith("window.subscribeHandler && window.subscribeHandler("
                + "\"custom_event_onVideoEvent\", {\"eventName\":\"onVideoTimeUpdate\",\"duration\":95,"));
        assertTrue(event, event.endsWith(",\"videoPlayerId\":\"v1\"}, " + core.getPageCoreId() + ")"));
        // Robolectric draws no GPU frames, so the player's texture view hands out a known 4x3 frame.
        Bitmap frame = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        frame.setPixel(1, 1, Color.RED);
        TextureView texture = findTexture(view);
        // The field is replaced on the texture's parent by reflection, so the player's capture
        // reads frames from this overriding view.
        Field field = texture.getParent().getClass().getDeclaredField("textureView");
        field.setAccessible(true);
        field.set(texture.getParent(), new TextureView(host) {
            @Override public Bitmap getBitmap() { return frame; }
        });

        Object[][] got = new Object[1][];
        // true asks for a temp-file capture; the callback receives bitmap, file, content URI,
        // width, height and a local flag, copied into got so the assertions run after idling.
        view.captureFrame(true, (bitmap, file, uri, w, h, local) -> { got[0] = new Object[] {bitmap, file, uri, w, h, local}; return null; });
        idleBackground();
        assertNotNull("temp capture answered", got[0]);
        File file = (File) got[0][1];
        // The temp name is tmp_ plus 32 hex digits and .png, under the applet's temp directory;
        // width 4 matches the frame, and the decoded red pixel shows the file holds that frame.
        assertTrue(file.getPath(), file.isFile() && file.getName().matches("tmp_[0-9a-f]{32}\\.png"));
        assertEquals(new File(host.getFilesDir(), "applet/" + host.getAppId() + "/temp"), file.getParentFile());
        assertEquals("content", ((Uri) got[0][2]).getScheme());
        assertEquals(true, got[0][5]);
        assertEquals(4, got[0][3]);
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(Color.RED, saved.getPixel(1, 1));

        // The album save first asks for scope.writePhotosAlbum in a dialog; the grant is
        // recorded for the applet, so the next capture asks no more and goes to the album.
        view.captureFrame(false, (bitmap, f, uri, w, h, local) -> null);
        ShadowLooper.idleMainLooper();
        // Pressing the dialog's positive button grants the album scope.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleBackground();
        assertTrue(host.getSharedPreferences("applet_scope_" + host.getAppId(), Context.MODE_PRIVATE)
                .getBoolean("scope.writePhotosAlbum", false));
        // Reset so that a null latest dialog below proves the second album capture showed none.
        ShadowAlertDialog.reset();
        got[0] = null;
        view.captureFrame(false, (bitmap, f, uri, w, h, local) -> { got[0] = new Object[] {uri, local}; return null; });
        idleBackground();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull("album save answered", got[0]);
        assertEquals("content", ((Uri) got[0][0]).getScheme());
        // false marks the album save, against true for the temp-file capture above.
        assertEquals(false, got[0][1]);
    }

    @Test
    public void backgroundPlaybackShowsAndHidesNotification() throws Exception {
        ActivityController<AppHost> controller = Robolectric.buildActivity(AppHost.class).setup();
        AppHost host = controller.get();
        // Notification permission is granted up front so the background notification can be posted
        // later.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        VideoPlayerView view = insertPlaying(host);
        // resume plays a paused player again in place.
        view.pausePlayback();
        view.resume();
        assertTrue(view.isPlaying());
        assertFalse(view.isFullScreen());
        NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);

        // Requesting background playback only marks the player; no notification is posted while
        // the activity is still in front.
        assertEquals("ok", call(host, "operateVideoPlayer", "{\"videoPlayerId\":\"v1\",\"type\":\"requestBackgroundPlayback\"}"));
        assertTrue(view.isInBackground());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // Stopping the activity is what moves playback to the background; the notification takes
        // its title from the insert's title, its text from the 95000 ms duration as minutes and
        // seconds, and offers Pause while playing.
        controller.pause().stop();
        idleBackground();
        assertTrue("still playing in background", view.isPlaying());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Clip", shadowOf(n).getContentTitle().toString());
        assertEquals("1:35", shadowOf(n).getContentText().toString());
        assertEquals("Pause", n.actions[0].title.toString());

        // Returning to the foreground clears the notification, and exitBackgroundPlayback then
        // clears the player's background flag.
        controller.restart().resume();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertEquals("ok", call(host, "operateVideoPlayer", "{\"videoPlayerId\":\"v1\",\"type\":\"exitBackgroundPlayback\"}"));
        assertFalse(view.isInBackground());

        // Closing the app closes its page, which releases its player.
        PageCore core = host.currentPage().getPageCore();
        controller.pause().stop().destroy();
        // Both the manager's entry for v1 and the page core's registration are gone after destroy.
        assertNull(core.getVideoPlayerManager().getVideoView("v1"));
        assertNull(PageCore.Companion.find(core.getPageCoreId()));
    }
}
