/*
 * Tests the widget that hosts a video player inside a web engine's embedded element. Creating it
 * from the element's data inserts a same-layer player, and a controller client set on the
 * manager's entry becomes that player's callback. The engine's surface reaches the player service
 * only after a delay. Fullscreen swaps the widget's player for a fullscreen one, requests
 * landscape and hides the system bars, and exiting restores all three while the service keeps its
 * surface. The second test covers a controller set late, a surface attach outlived by a fullscreen
 * round trip, another player's fullscreen, and an element with no options.
 */
package com.syvonix.lib.applet.video.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.WindowInsets;

import com.syvonix.lib.applet.main.host.Answer;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.media.video.player.videoview.VideoPlayerService;
import com.syvonix.lib.applet.media.video.player.videoview.VideoPlayerView;
import com.syvonix.lib.applet.pagecore.PageCore;
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerEmbeddedWidgetTest {

    /**
     * The same empty handle is passed for every widget in both tests.
     */
    static final IEmbeddedWidget ENGINE_WIDGET = new IEmbeddedWidget() { };

    /**
     * Counts redraw requests. The tests only compare its identity with the player's callback.
     */
    static class Controller implements VideoControllerClient {
        int redraws;
        @Override public void redraw() { redraws++; }
    }


    static String operate(AppHost host, String id, String type) throws Exception {
        // Direction 90 goes with every operation, and the fullscreen check shows it leads to a
        // landscape request.
        return Answer.call(host, "operateVideoPlayer", "{\"videoPlayerId\":\"" + id + "\",\"type\":\"" + type + "\",\"direction\":90}").kind;
    }

    static Map<String, String> element(String id) {
        // The element's "data" entry carries the player options JSON, with the id and a 300 x 200
        // position.
        return Collections.singletonMap("data", "{\"videoPlayerId\":\"" + id + "\",\"src\":\"file:///sdcard/a.mp4\","
                + "\"position\":{\"left\":0,\"top\":0,\"width\":300,\"height\":200}}");
    }

    static boolean barsShown(AppHost host) {
        int bars = WindowInsets.Type.systemBars();
        // True only when every system bar type is requested visible, because the masked value must
        // equal the whole mask.
        return (host.getWindow().getInsetsController().getRequestedVisibleTypes() & bars) == bars;
    }

    @Test
    public void widgetInsertsPlayerTakesSurfaceAndFollowsFullscreen() throws Exception {
        AppHost host = Robolectric.buildActivity(AppHost.class).setup().get();
        PageCore core = host.currentPage().getPageCore();
        Controller controller = new Controller();
        VideoPlayerEmbeddedWidget widget = core.getEmbeddedManager().createVideoWidget(core, element("e1"), ENGINE_WIDGET);
        // The controller is set on the entry found by player id, and it reaches the inline player.
        core.getEmbeddedManager().findByPlayerId("e1").setControllerClient(controller);

        VideoPlayerView inline = core.getVideoPlayerManager().getVideoView("e1");
        assertTrue(inline.isSameLayer());
        assertEquals("e1", widget.playerId());
        assertSame(controller, inline.getPlayerCallback());

        // The engine's surface reaches the player's service after the widget's delay.
        Surface surface = new Surface(new SurfaceTexture(0));
        widget.onSurfaceCreated(surface);
        widget.onRectChanged(new Rect(0, 0, 300, 200));
        VideoPlayerService service = inline.getVideoPlayerService();
        // Right after these calls the service has no surface. The delayed attach hands it over
        // only once the looper runs for 1 s.
        assertNull(service.getSurface());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertSame(surface, service.getSurface());

        // Fullscreen hands the widget the fullscreen player, keeps the landscape asked for, hides
        // the system bars, and back.
        int before = host.getRequestedOrientation();
        assertTrue(barsShown(host));
        assertEquals("ok", operate(host, "e1", "requestFullScreen"));
        assertTrue(core.getVideoEmbeddedFullScreen());
        assertFalse(barsShown(host));
        assertEquals("FullscreenPlayer", widget.getVideoPlayer().getTag());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getRequestedOrientation());
        // Going fullscreen leaves the same surface on the service.
        assertSame(surface, service.getSurface());
        assertEquals("ok", operate(host, "e1", "exitFullScreen"));
        assertFalse(core.getVideoEmbeddedFullScreen());
        assertTrue(barsShown(host));
        assertSame(inline, widget.getVideoPlayer());
        assertEquals(before, host.getRequestedOrientation());
        assertSame(surface, service.getSurface());

        // Destroying the surface clears it on the service. Destroying the widget then unregisters
        // it and clears the player's callback.
        widget.onSurfaceDestroyed(surface);
        assertNull(service.getSurface());
        widget.onDestroy();
        assertNull(core.getEmbeddedManager().findByPlayerId("e1"));
        assertNull(inline.getPlayerCallback());
    }

    @Test
    public void lateControllerStaleSessionOtherPlayersAndNoData() throws Exception {
        AppHost host = Robolectric.buildActivity(AppHost.class).setup().get();
        PageCore core = host.currentPage().getPageCore();
        VideoPlayerEmbeddedWidget widget = core.getEmbeddedManager().createVideoWidget(core, element("e2"), ENGINE_WIDGET);
        VideoPlayerView inline = core.getVideoPlayerManager().getVideoView("e2");
        // No controller has been set yet, so the player has no callback.
        assertNull(inline.getPlayerCallback());
        Controller late = new Controller();
        core.getEmbeddedManager().findByPlayerId("e2").setControllerClient(late);
        assertSame(late, inline.getPlayerCallback());

        // A surface attach planned before a fullscreen round trip belongs to an old session: dropped.
        Surface surface = new Surface(new SurfaceTexture(0));
        widget.onSurfaceCreated(surface);
        assertEquals("ok", operate(host, "e2", "requestFullScreen"));
        assertEquals("ok", operate(host, "e2", "exitFullScreen"));
        widget.onSurfaceDestroyed(surface);
        // The attach planned at onSurfaceCreated runs only now, after the round trip and the
        // destroy, and leaves the service without a surface.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(inline.getVideoPlayerService().getSurface());

        // Another player's fullscreen leaves this widget alone.
        core.getEmbeddedManager().createVideoWidget(core, element("e3"), ENGINE_WIDGET);
        assertEquals("ok", operate(host, "e3", "requestFullScreen"));
        assertSame(inline, widget.getVideoPlayer());
        // The page's embedded fullscreen flag is set even though this widget still holds its
        // inline player.
        assertTrue(core.getVideoEmbeddedFullScreen());
        assertEquals("ok", operate(host, "e3", "exitFullScreen"));

        // An element without player options inserts nothing.
        VideoPlayerEmbeddedWidget empty = core.getEmbeddedManager().createVideoWidget(core,
                Collections.singletonMap("data", " "), ENGINE_WIDGET);
        assertNull(empty.playerId());
        // Nothing is registered under an empty id in either manager.
        assertNull(core.getVideoPlayerManager().getVideoView(""));
        assertNull(core.getEmbeddedManager().findByPlayerId(""));
        // Destroying a widget that has no player must complete without error.
        empty.onDestroy();
    }
}
