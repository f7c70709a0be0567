package com.syvonix.lib.applet.api.misc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.interfaces.IRawParamApi;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.utils.BitmapFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * base64ToTempFilePath：把前端传来的 base64 图片写入小程序临时目录，返回 finfile:// 路径。
 * 可按 x/y/width/height 裁剪、按 destWidth/destHeight 缩放；quality 缺省 1，格式由 fileType 决定。
 */
public class Base64ToTempFileApi extends BaseApi implements IRawParamApi {

    /**
     * Supplies the activity for BaseApi and the app config used to locate the temp directory.
     */
    private final Host host;

    public Base64ToTempFileApi(Host host) {
        super(host.getActivity());
        this.host = host;
    }

    @Override
    public String[] apis() {
        return new String[]{"base64ToTempFilePath"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        // A missing base64Data key yields an empty string here, which decodes to no bytes and is
        // rejected by the bounds check in saveBase64Image.
        String base64Raw = param.optString("base64Data");
        saveBase64Image(base64Raw, param, callback);
    }

    @Override
    public void invokeWithRawParam(String event, String rawParamStr, ICallback callback) {
        // Both stay null unless the fast split below succeeds; any failure there falls back to
        // parsing the whole raw string.
        String base64Raw = null;
        JSONObject json = null;
        if (rawParamStr != null) {
            // 先截出 base64Data 的值，只解析去掉该值后的其余 JSON
            final String key = "\"base64Data\":\"";
            // Plain text search, so the large base64 value is never fed through the JSON parser.
            int idx = rawParamStr.indexOf(key);
            if (idx >= 0) {
                int valStart = idx + key.length();
                int valEnd = rawParamStr.indexOf('"', valStart);
                // For {"base64Data":"AAAA","fileType":"jpg"} the candidate is AAAA, and the rest
                // becomes {"base64Data":"","fileType":"jpg"}.
                if (valEnd > valStart) {
                    String candidate = rawParamStr.substring(valStart, valEnd);
                    // A value without backslashes has no JSON escapes, so the raw text between the
                    // quotes is exactly the string value.
                    if (candidate.indexOf('\\') < 0) {
                        try {
                            String replaced = rawParamStr.substring(0, valStart) + rawParamStr.substring(valEnd);
                            JSONObject parsed = new JSONObject(replaced);
                            // The split is accepted only when the remaining JSON parses and its
                            // base64Data reads as empty, i.e. the cut removed the value of that
                            // field.
                            if (parsed.optString("base64Data").isEmpty()) {
                                json = parsed;
                                base64Raw = candidate;
                            }
                        } catch (JSONException ignored) {
                        }
                    }
                }
            }
        }
        // Fallback: a null raw string is treated as {}, which leads to an empty base64Data and a
        // later failure.
        if (json == null || base64Raw == null) {
            try {
                json = new JSONObject(rawParamStr != null ? rawParamStr : "{}");
            } catch (JSONException e) {
                // Malformed JSON fails without an errMsg.
                callback.onFail();
                return;
            }
            base64Raw = json.optString("base64Data");
        }
        saveBase64Image(base64Raw, json, callback);
    }

    private void saveBase64Image(String base64Raw, JSONObject param, ICallback callback) {
        // 目标格式（缺省 png）
        String fileType = param.optString("fileType", "png");
        // The comparison ignores case, so "JPG" passes and is used as given for the file
        // extension. Rejection happens before any file is created.
        if (!"jpg".equalsIgnoreCase(fileType) && !"png".equalsIgnoreCase(fileType)) {
            JSONObject fail = new JSONObject();
            try {
                fail.put("errMsg", "base64ToTempFilePath:fail - fileType must be jpg or png");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onFail(fail);
            return;
        }

        String b64 = stripBase64Prefix(base64Raw);

        AppletTempDirProvider tempProvider = AppletTempDirProvider.createByAppConfig(getContext(), host.getAppConfig());
        // A random UUID hashed to 32 hex characters keeps names from colliding within the temp
        // directory.
        String fileName = "tmp_" + md5Hex(UUID.randomUUID().toString()) + "." + fileType;
        File file = new File(tempProvider.getDirForWrite(), fileName);

        try {
            // Text that is not base64 throws IllegalArgumentException, caught below as a failure.
            byte[] buffer = Base64.decode(b64, Base64.DEFAULT);
            file.createNewFile();
            // The raw decoded bytes are written first. If no crop or scale is needed, this file is
            // the result, and quality and format are never applied to it.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(buffer);
            }

            // A bounds-only decode reads the width and height without allocating pixels.
            BitmapFactory.Options boundsOpts = new BitmapFactory.Options();
            boundsOpts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(buffer, 0, buffer.length, boundsOpts);
            int imgWidth = boundsOpts.outWidth;
            int imgHeight = boundsOpts.outHeight;
            // Data that is not a decodable image reports non-positive dimensions.
            if (imgWidth <= 0 || imgHeight <= 0) {
                callback.onFail();
                return;
            }

            // 可选 body 语义：x/y 为裁剪起点，width/height 为裁剪尺寸，destWidth/destHeight 为缩放目标。
            int sx = Math.max(0, param.optInt("x", 0));
            int sy = Math.max(0, param.optInt("y", 0));
            int sw = Math.min(imgWidth - sx, Math.max(0, param.optInt("width", imgWidth - sx)));
            int sh = Math.min(imgHeight - sy, Math.max(0, param.optInt("height", imgHeight - sy)));
            // optInt defaults to 0, and 0 means no scaling.
            int destWidth = Math.max(0, param.optInt("destWidth"));
            int destHeight = Math.max(0, param.optInt("destHeight"));

            // A crop runs only for a non-empty region that differs from the whole image.
            boolean doCrop = sw > 0 && sh > 0 && (sx != 0 || sy != 0 || sw != imgWidth || sh != imgHeight);
            // Scaling is compared against the crop size, so a destination equal to the crop size
            // skips the resize.
            int cropTargetWidth = sw > 0 && sh > 0 ? sw : imgWidth;
            int cropTargetHeight = sw > 0 && sh > 0 ? sh : imgHeight;
            boolean doScale = destWidth > 0 && destHeight > 0
                    && (destWidth != cropTargetWidth || destHeight != cropTargetHeight);
            if (!doCrop && !doScale) {
                callback.onSuccess(buildSuccessResult(fileName));
                return;
            }

            int inSampleSize = 1;
            if (doScale) {
                // The sample size doubles while half the current crop size still covers the
                // destination in both dimensions. For a 1000x800 crop and dest 200x150: 2
                // (500x400), then 4 (250x200), then it stops because 125 is less than 200. The
                // decoded crop is never smaller than the destination.
                while ((cropTargetWidth / (inSampleSize * 2)) >= destWidth && (cropTargetHeight / (inSampleSize * 2)) >= destHeight) {
                    inSampleSize *= 2;
                }
            }

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = inSampleSize;
            Bitmap working = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, decodeOptions);
            if (working == null) {
                callback.onFail();
                return;
            }

            if (doCrop) {
                int decodedWidth = working.getWidth();
                int decodedHeight = working.getHeight();
                // 采样后尺寸变化时，按比例换算裁剪区域
                if (decodedWidth != imgWidth || decodedHeight != imgHeight) {
                    sx = (int) Math.floor(sx * (double) decodedWidth / imgWidth);
                    sy = (int) Math.floor(sy * (double) decodedHeight / imgHeight);
                    sw = (int) Math.ceil(sw * (double) decodedWidth / imgWidth);
                    sh = (int) Math.ceil(sh * (double) decodedHeight / imgHeight);
                    sx = Math.max(0, Math.min(sx, decodedWidth - 1));
                    sy = Math.max(0, Math.min(sy, decodedHeight - 1));
                    sw = Math.max(1, Math.min(sw, decodedWidth - sx));
                    sh = Math.max(1, Math.min(sh, decodedHeight - sy));
                }
                try {
                    // Catching Throwable also covers bad-argument exceptions and running out of
                    // memory. The message is passed back in errMsg.
                    working = Bitmap.createBitmap(working, sx, sy, sw, sh);
                } catch (Throwable t) {
                    JSONObject fail = new JSONObject();
                    // A JSONException from this put is handled by the outer catch.
                    fail.put("errMsg", "base64ToTempFilePath:fail - " + t.getMessage());
                    callback.onFail(fail);
                    return;
                }
                if (working == null) {
                    callback.onFail();
                    return;
                }
            }

            if (doScale) {
                // Produces exactly destWidth by destHeight with filtering; the aspect ratio is not
                // preserved.
                working = Bitmap.createScaledBitmap(working, destWidth, destHeight, true);
            }

            Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
            if ("jpg".equalsIgnoreCase(fileType)) compressFormat = Bitmap.CompressFormat.JPEG;
            int quality = parseQuality(param);
            // Re-encodes over the same file, so the returned path and name stay the same.
            BitmapFileUtils.saveBitmap(file, working, compressFormat, quality);
            callback.onSuccess(buildSuccessResult(fileName));
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            callback.onFail();
        }
    }

    private static JSONObject buildSuccessResult(String fileName) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("errMsg", "base64ToTempFilePath:ok");
        data.put("tempFilePath", String.format("%s%s", "finfile://", fileName));
        return data;
    }

    /**
     * Maps quality in 0..1 to 0..100 by truncation: missing or NaN gives 100, 0.85 gives 85, 1.5
     * is clamped to 100, and -1 to 0.
     */
    private static int parseQuality(JSONObject param) {
        double rawQuality = param.optDouble("quality", 1.0);
        if (Double.isNaN(rawQuality)) {
            rawQuality = 1.0;
        }
        double clamped = Math.max(0.0, Math.min(1.0, rawQuality));
        return (int) (clamped * 100);
    }

    /**
     * Drops a data-URL header: "data:image/png;base64,AAAA" becomes "AAAA". Text without the
     * marker is returned unchanged, and null becomes "".
     */
    public static String stripBase64Prefix(String base64) {
        if (base64 == null) {
            return "";
        }
        try {
            String separator = "base64,";
            int markerIndex = base64.indexOf(separator);
            if (markerIndex < 0) {
                return base64;
            }
            return base64.substring(markerIndex + separator.length());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Writes each digest byte as two lowercase hex digits and pads values below 16 with a zero, so
     * 0x0a becomes "0a" and the result is 32 characters.
     */
    private String md5Hex(String raw) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                int v = b & 0xff;
                if (v < 16) sb.append("0");
                sb.append(Integer.toHexString(v));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
