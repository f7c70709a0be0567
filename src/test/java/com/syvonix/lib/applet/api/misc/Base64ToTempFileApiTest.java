/*
 * Calls the base64ToTempFilePath applet API on a Robolectric AppHost and decodes the files it
 * writes. This checks the temp path form, the file extension, cropping and scaling, and the
 * failure answers. pngBase64 builds the input images, and MenuButtonListApiTest reuses it to make
 * icons. fileOf turns each returned finfile path back into a real file through
 * AbsAppletDirProvider.
 */
package com.syvonix.lib.applet.api.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider;
import com.syvonix.lib.applet.main.host.Answer;
import com.syvonix.lib.applet.main.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Base64ToTempFileApiTest {


    /**
     * Makes a solid red PNG of the given size and encodes it as base64 on a single line with
     * NO_WRAP. That way it can sit inside a JSON string literal with no line breaks.
     */
    static String pngBase64(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Answer.call dispatches the API by name, with the params given as JSON text.
     */
    static Answer call(AppHost host, String params) throws Exception {
        return Answer.call(host, "base64ToTempFilePath", params);
    }

    static File fileOf(AppHost host, Answer answer) throws Exception {
        String path = answer.result.getString("tempFilePath");
        assertTrue(path, path.startsWith("finfile://tmp_"));
        return new File(AbsAppletDirProvider.convertFinFilePath(host, host.getAppConfig(), path));
    }

    @Test
    public void dataUrlImageIsWrittenToTempDir() throws Exception {
        AppHost host = Robolectric.buildActivity(AppHost.class).setup().get();
        // The data-URL header names the image type. With no fileType given, the file gets the .png
        // extension.
        Answer answer = call(host, "{\"base64Data\":\"data:image/png;base64," + pngBase64(8, 6) + "\"}");
        assertEquals("ok", answer.kind);
        assertEquals("base64ToTempFilePath:ok", answer.result.getString("errMsg"));
        File file = fileOf(host, answer);
        assertTrue(file.getName().endsWith(".png"));
        // Temp files land in files/applet/<appId>/temp of the host activity.
        assertEquals(new File(host.getFilesDir(), "applet/" + host.getAppId() + "/temp"), file.getParentFile());
        Bitmap saved = BitmapFactory.decodeFile(file.getAbsolutePath());
        assertEquals(8, saved.getWidth());
        assertEquals(6, saved.getHeight());
    }

    @Test
    public void cropScaleAndFailures() throws Exception {
        AppHost host = Robolectric.buildActivity(AppHost.class).setup().get();
        String raw = pngBase64(40, 20);

        // A raw (no data-URL header) image cropped to 20x10 at (10,5) and then scaled to 5x4.
        Answer cropped = call(host, "{\"base64Data\":\"" + raw + "\",\"fileType\":\"jpg\",\"quality\":0.5,"
                + "\"x\":10,\"y\":5,\"width\":20,\"height\":10}");
        assertEquals("ok", cropped.kind);
        File croppedFile = fileOf(host, cropped);
        // fileType jpg sets the extension. Quality only changes compression, so the checks are
        // limited to size and extension.
        assertTrue(croppedFile.getName().endsWith(".jpg"));
        Bitmap crop = BitmapFactory.decodeFile(croppedFile.getAbsolutePath());
        // With no destWidth or destHeight, the saved image keeps the crop's 20x10 size.
        assertEquals(20, crop.getWidth());
        assertEquals(10, crop.getHeight());

        // With only destWidth and destHeight, the whole 40x20 image is scaled to 5x4 and nothing
        // is cropped.
        Answer scaled = call(host, "{\"base64Data\":\"" + raw + "\",\"destWidth\":5,\"destHeight\":4}");
        assertEquals("ok", scaled.kind);
        Bitmap scale = BitmapFactory.decodeFile(fileOf(host, scaled).getAbsolutePath());
        assertEquals(5, scale.getWidth());
        assertEquals(4, scale.getHeight());

        // A small crop of a large image is sampled for the crop's size: the crop's red left half
        // and blue right half both reach the 30x15 result.
        int[] halves = new int[400 * 200];
        // Only columns 0 to 19 of each 400-pixel row are red. A 40x20 crop with no x or y given
        // therefore starts at column 0, red for its first 20 columns and blue for the next 20.
        for (int i = 0; i < halves.length; i++) halves[i] = i % 400 < 20 ? Color.RED : Color.BLUE;
        ByteArrayOutputStream large = new ByteArrayOutputStream();
        Bitmap.createBitmap(halves, 400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, large);
        Answer small = call(host, "{\"base64Data\":\"" + Base64.encodeToString(large.toByteArray(), Base64.NO_WRAP)
                + "\",\"width\":40,\"height\":20,\"destWidth\":30,\"destHeight\":15}");
        Bitmap smallCrop = BitmapFactory.decodeFile(fileOf(host, small).getAbsolutePath());
        // Scaled from 40 to 30 wide, column 0 comes from the red half and column 29 from the blue
        // half. Row 7 is near the middle of the 15 rows.
        assertEquals(Color.RED, smallCrop.getPixel(0, 7));
        assertEquals(Color.BLUE, smallCrop.getPixel(29, 7));

        // Only jpg and png are accepted, before anything is decoded.
        Answer gif = call(host, "{\"base64Data\":\"" + raw + "\",\"fileType\":\"gif\"}");
        assertEquals("fail", gif.kind);
        // The errMsg gives the reason after the API name and "fail - ".
        assertEquals("base64ToTempFilePath:fail - fileType must be jpg or png", gif.result.getString("errMsg"));

        // Text that is not base64 fails without a result.
        Answer bad = call(host, "{\"base64Data\":\"data:image/png;base64,@@not*base64@@\"}");
        assertEquals("fail", bad.kind);
        // Undecodable data fails with no result object, unlike the fileType check, which sends an
        // errMsg.
        assertNull(bad.result);
    }
}
