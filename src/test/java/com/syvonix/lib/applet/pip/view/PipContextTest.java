/*
 * Covers the floating picture-in-picture window a video player gets when its page leaves the
 * screen. hostPlaying starts the host, inserts v1 at (10,20) sized 300x200 with extra options,
 * optionally plays it, and feeds the player service a 1280x720 video size through its private
 * mediaControl field so the float can size itself by the video's ratio. The tests push a new page
 * over the player's page or press back from it, then check PlayerWindowManager's shared state
 * (which player floats and in which mode) and the PipPlayerView's size and translation inside its
 * FloatingLayout. They go on to drag and dock, surface reattachment, close, tap-to-return and
 * exitPictureInPicture.
 */
package com.syvonix.lib.applet.pip.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.main.host.Answer;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.media.video.player.media.IMediaControl;
import com.syvonix.lib.applet.media.video.player.videoview.VideoPlayerService;
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager;
import com.syvonix.lib.applet.page.Page;
import com.syvonix.lib.applet.pagecore.PageCore;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PipContextTest {


    static String call(AppHost host, String event, String params) throws Exception {
        return Answer.call(host, event, params).kind;
    }

    /** Starts the host, inserts player v1 with the given extra options, plays it and gives it a 1280x720 frame size. */
    static AppHost hostPlaying(String extra, boolean play) throws Exception {
        AppHost host = Robolectric.buildActivity(AppHost.class).setup().get();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host, Uri.parse("file:///sdcard/a.mp4"),
                new HashMap<>()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // extra is spliced in just before position, so it must be empty or end with a comma.
        assertEquals("ok", call(host, "insertVideoPlayer", "{\"videoPlayerId\":\"v1\",\"src\":\"file:///sdcard/a.mp4\","
                + extra + "\"position\":{\"left\":10,\"top\":20,\"width\":300,\"height\":200}}"));
        if (play) assertEquals("ok", call(host, "operateVideoPlayer", "{\"videoPlayerId\":\"v1\",\"type\":\"play\"}"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The video size is handed to the service directly through its private media control
        // instead of waiting for the player to report one.
        VideoPlayerService service = host.currentPage().getPageCore().getVideoPlayerManager().getVideoView("v1").getVideoPlayerService();
        Field media = VideoPlayerService.class.getDeclaredField("mediaControl");
        media.setAccessible(true);
        service.onVideoSizeChanged((IMediaControl) media.get(service), 1280, 720);
        return host;
    }

    /**
     * Builds one MotionEvent at the current uptime, dispatches it and recycles it; DOWN, MOVE and
     * UP calls in sequence make a drag.
     */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void pushStartsPipThatDragsDocksAndCloses() throws Exception {
        // Push mode is given here in array form, and autoPauseIfNavigate false keeps the player
        // running once its page is covered.
        AppHost host = hostPlaying("\"pictureInPictureMode\":[\"push\"],\"autoPauseIfNavigate\":false,", true);
        PageCore core = host.currentPage().getPageCore();
        assertTrue(core.getVideoPlayerManager().getVideoView("v1").isPlaying());

        // Covering the player's page with a new page is what starts push-mode picture-in-picture.
        host.getPageManager().bringToFront(new Page(host).getPageCore());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        PipPlayerView pip = host.findViewById(R.id.fin_applet_pip_player);
        View floating = (View) pip.getParent();
        assertEquals("FloatingLayout", floating.getClass().getSimpleName());
        assertEquals(View.VISIBLE, pip.getVisibility());
        assertTrue(PlayerWindowManager.INSTANCE.isVideoInPipMode(host));
        assertSame(core, PlayerWindowManager.INSTANCE.getVideoPlayerInPipMode().getPageInfo());
        assertEquals("min", PlayerWindowManager.INSTANCE.getPipMode());
        assertTrue(core.isInBackground());
        assertTrue(core.getVideoPlayerManager().getVideoView("v1").isPlaying());
        float density = host.getResources().getDisplayMetrics().density;
        // The float is 200dp wide, with its height taken from the 1280x720 ratio; e.g. at density
        // 1 that is 200x112. It sits at the bottom right, 16dp from both edges.
        int width = (int) (200 * density);
        int height = (int) (width * 720f / 1280);
        int margin = (int) (16 * density);
        assertEquals(width, pip.getLayoutParams().width);
        assertEquals(height, pip.getLayoutParams().height);
        assertEquals(floating.getWidth() - width - margin, pip.getTranslationX(), 1f);
        assertEquals(floating.getHeight() - height - margin, pip.getTranslationY(), 1f);

        // Dragged toward the left and up, the window docks to the left edge and stays inside vertically.
        pip.layout(0, 0, width, height);
        touch(pip, MotionEvent.ACTION_DOWN, 50, 50);
        touch(pip, MotionEvent.ACTION_MOVE, -150, -900);
        // The finger moves from (50,50) to (-150,-900), 200 px to the left, and the window follows
        // it exactly while dragging; on release it docks to the left edge and is clamped to the
        // top margin.
        assertEquals(floating.getWidth() - width - margin - 200, pip.getTranslationX(), 1f);
        touch(pip, MotionEvent.ACTION_UP, -150, -900);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(margin, pip.getTranslationX(), 1f);
        assertEquals(margin, pip.getTranslationY(), 1f);

        // A texture destroyed before the window is attached again leaves the player waiting for
        // the next one.
        TextureView.SurfaceTextureListener texture = ((TextureView) pip.findViewById(R.id.pip_player_texture_view)).getSurfaceTextureListener();
        // The media control's private surface field shows which surface the player is drawing on.
        Field media = VideoPlayerService.class.getDeclaredField("mediaControl");
        media.setAccessible(true);
        Object control = media.get(core.getVideoPlayerManager().getVideoView("v1").getVideoPlayerService());
        Field shown = control.getClass().getDeclaredField("surface");
        shown.setAccessible(true);
        SurfaceTexture gone = new SurfaceTexture(0);
        texture.onSurfaceTextureAvailable(gone, width, height);
        Object first = shown.get(control);
        assertNotNull(first);
        // After the texture is destroyed, the window is detached and attached again with the same
        // PiP context, and the next available texture gives the player a new surface.
        texture.onSurfaceTextureDestroyed(gone);
        PipContext context = PlayerWindowManager.INSTANCE.getVideoPlayerInPipMode();
        pip.detach();
        pip.attach(context);
        texture.onSurfaceTextureAvailable(new SurfaceTexture(1), width, height);
        assertNotSame(first, shown.get(control));

        // The close button ends picture-in-picture; the covered page is destroyed with its players.
        pip.findViewById(R.id.pip_player_close_btn).performClick();
        assertEquals(View.GONE, pip.getVisibility());
        assertNull(PlayerWindowManager.INSTANCE.getVideoPlayerInPipMode());
        assertNull(PageCore.Companion.find(core.getPageCoreId()));
        assertNull(core.getVideoPlayerManager().getVideoView("v1"));
    }

    @Test
    public void pushRulesAndTapBringsThePageBack() throws Exception {
        // A paused player, or one asking for PiP on pop only, gets no window when its page is covered.
        for (String extra : new String[] {"\"pictureInPictureMode\":\"push\",", "\"pictureInPictureMode\":\"pop\","}) {
            AppHost host = hostPlaying(extra, extra.contains("pop"));
            host.getPageManager().bringToFront(new Page(host).getPageCore());
            assertFalse(extra, PlayerWindowManager.INSTANCE.isVideoInPipMode(host));
        }

        // Playing when covered: the window opens although autoPauseIfNavigate pauses the video.
        AppHost host = hostPlaying("\"pictureInPictureMode\":\"push\",", true);
        PageCore core = host.currentPage().getPageCore();
        host.getPageManager().bringToFront(new Page(host).getPageCore());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        PipPlayerView pip = host.findViewById(R.id.fin_applet_pip_player);
        assertTrue(PlayerWindowManager.INSTANCE.isVideoInPipMode(host));
        assertFalse(core.getVideoPlayerManager().getVideoView("v1").isPlaying());

        // A tap shows the player's page again, and the window floats back onto the inline player's
        // place in the layer; the auto-paused player plays again.
        float density = host.getResources().getDisplayMetrics().density;
        // Tapping returns to the player's page and clears the PiP state at once; the hide and the
        // move back to the inline player's place happen after idling, at 10dp and 20dp and 300dp
        // wide.
        pip.performClick();
        assertSame(core.getPage(), host.currentPage());
        assertFalse(core.isInBackground());
        assertNull(PlayerWindowManager.INSTANCE.getVideoPlayerInPipMode());
        assertNull(PlayerWindowManager.INSTANCE.getPipMode());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, pip.getVisibility());
        assertEquals(10 * density, pip.getTranslationX(), 1f);
        assertEquals(20 * density, pip.getTranslationY(), 1f);
        assertEquals((int) (300 * density), pip.getLayoutParams().width);
        assertTrue(PageCore.Companion.find(core.getPageCoreId()) != null);
        assertTrue(core.getVideoPlayerManager().getVideoView("v1").isPlaying());

        // Covered again it floats; exitPictureInPicture from its page ends that and floats it back.
        host.getPageManager().bringToFront(new Page(host).getPageCore());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, pip.getVisibility());
        // bridge answers synchronously with a JSON string, here the event's ok errMsg, and ends
        // the float straight away.
        assertEquals("{\"errMsg\":\"operateVideoPlayer:ok\"}", core.bridge(null, "operateVideoPlayer",
                "{\"videoPlayerId\":\"v1\",\"type\":\"exitPictureInPicture\"}", null));
        assertNull(PlayerWindowManager.INSTANCE.getVideoPlayerInPipMode());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, pip.getVisibility());
        assertEquals(10 * density, pip.getTranslationX(), 1f);
        assertEquals(20 * density, pip.getTranslationY(), 1f);
    }

    @Test
    public void backPopsAPlayingPopModePageIntoPip() throws Exception {
        AppHost host = Robolectric.buildActivity(AppHost.class).setup().get();
        Page first = host.currentPage();
        // A second page is pushed first, so backing out of it leaves the first page showing.
        host.getPageManager().bringToFront(new Page(host).getPageCore());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host, Uri.parse("file:///sdcard/a.mp4"),
                new HashMap<>()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        assertEquals("ok", call(host, "insertVideoPlayer", "{\"videoPlayerId\":\"v2\",\"src\":\"file:///sdcard/a.mp4\","
                + "\"pictureInPictureMode\":\"pop\",\"position\":{\"left\":0,\"top\":0,\"width\":300,\"height\":200}}"));
        assertEquals("ok", call(host, "operateVideoPlayer", "{\"videoPlayerId\":\"v2\",\"type\":\"play\"}"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        PageCore popped = host.currentPage().getPageCore();
        View player = popped.getVideoPlayerManager().getVideoView("v2");
        // The player must be laid out with a real size, because the float starts at the player's
        // size.
        assertTrue(player.isShown() && player.getWidth() > 0);

        host.onBackPressed();
        PipPlayerView pip = host.findViewById(R.id.fin_applet_pip_player);
        // Right after back the float copies the inline player's size; after idling it shrinks to
        // 200dp wide.
        assertEquals(player.getWidth(), pip.getLayoutParams().width);
        assertEquals(player.getHeight(), pip.getLayoutParams().height);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The video's size is not known yet, so the float keeps the player's ratio.
        int width = (int) (200 * host.getResources().getDisplayMetrics().density);
        assertEquals(width, pip.getLayoutParams().width);
        // With no video size set, the height keeps the player's ratio, e.g. a 300x200 player at
        // 200 wide gives 133, within 1 for rounding.
        assertEquals(width * player.getHeight() / player.getWidth(), pip.getLayoutParams().height, 1);
        assertSame(first, host.currentPage());
        assertTrue(PlayerWindowManager.INSTANCE.isVideoInPipMode(host));
        assertSame(popped, PlayerWindowManager.INSTANCE.getVideoPlayerInPipMode().getPageInfo());
        // The popped page core stays registered while its player floats.
        assertTrue(PageCore.Companion.find(popped.getPageCoreId()) != null);

        // With one page left, back leaves the host.
        host.onBackPressed();
        assertTrue(host.isFinishing());
    }
}
