/*
 * Produces blurred glass backgrounds from web content. apply draws the WebView into a half-size
 * bitmap via capture, then bindRegion crops the part lying under each anchor view and sets it on
 * the matching ImageView, so both regions share one snapshot. The blur comes from a view
 * RenderEffect on API 31 and later, or from legacyBlur's downscale, upscale and mask-filter pass
 * on older releases. bindBlurredImage uses the same two paths for a whole bitmap.
 */
package com.zennorel.glassbrowser;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

/**
 * 玻璃效果工具。原理：把 WebView 画到一张缩小的 Bitmap，
 * 再把玻璃区对应的那一块裁出来模糊：
 *   - Android 12+ ：原生 RenderEffect 模糊；
 *   - 老系统       ：降采样快照 + 轻量模糊（再缩回去拉升），尽力而为。
 */
public final class GlassEffect {

    /** 玻璃模糊半径（dp）。 */
    public static final int BLUR_RADIUS_DP = 22;

    /** 快照降采样倍率。 */
    private static final float SNAPSHOT_SCALE = 0.5f;

    private GlassEffect() {}

    /**
     * 把 webView 当前画面中与 anchor 等大的区域，模糊后绑定给 target。
     * 必须在主线程调用；webView/anchor 都要已完成 layout。
     */
    public static void apply(WebView webView, View anchor, ImageView target,
            View anchor2, ImageView target2) {
        if (webView == null || anchor == null || target == null) return;
        int wvW = webView.getWidth();
        int wvH = webView.getHeight();
        // A zero-size WebView or first anchor leaves nothing to crop, so the targets keep their
        // current images.
        if (wvW <= 0 || wvH <= 0 || anchor.getWidth() <= 0) return;

        // 1) 截取 WebView 全画面快照
        Bitmap snapshot = capture(webView, SNAPSHOT_SCALE);
        if (snapshot == null) return;

        // 2) 按「玻璃区在窗口坐标」裁出对应块
        bindRegion(target, anchor, webView, snapshot);
        // 第二块玻璃区（可选）各自截取自己的区域做独立的模糊
        if (anchor2 != null && target2 != null && anchor2.getWidth() > 0) {
            // The second region is cut from the same snapshot and is skipped when its anchor has
            // zero width.
            bindRegion(target2, anchor2, webView, snapshot);
        }
    }

    /** 按比例缩放截取 WebView 画面。失败返回 null。 */
    public static Bitmap capture(WebView source, float scale) {
        if (source == null) return null;
        int srcW = source.getWidth();
        int srcH = source.getHeight();
        if (srcW <= 0 || srcH <= 0) return null;
        try {
            // Example: a 1080×1920 view at scale 0.5 gives a 540×960 bitmap; max(1, …) keeps a
            // tiny view from asking for a zero-sized bitmap.
            Bitmap snapshot = Bitmap.createBitmap(
                    Math.max(1, Math.round(srcW * scale)),
                    Math.max(1, Math.round(srcH * scale)),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(snapshot);
            // Scaling the canvas makes the full-size view draw into the smaller bitmap.
            canvas.scale(scale, scale);
            source.draw(canvas);
            return snapshot;
        } catch (Throwable oom) {
            // Any failure, including running out of memory, returns null, which apply treats as
            // "skip this update".
            return null;
        }
    }

    /** 把一块玻璃区按 anchor 位置裁进快照并模糊后绑定。 */
    private static void bindRegion(ImageView target, View anchor, View source, Bitmap snapshot) {
        int[] anchorLoc = new int[2];
        int[] wvLoc = new int[2];
        anchor.getLocationInWindow(anchorLoc);
        source.getLocationInWindow(wvLoc);

        // ratio maps view pixels to snapshot pixels: a 1080-wide WebView with a 540-wide snapshot
        // gives 0.5, so an anchor 200 px below the WebView's top crops from snapshot row 100.
        float ratio = snapshot.getWidth()
                / (float) Math.max(1, source.getWidth());
        int cropX = Math.round((anchorLoc[0] - wvLoc[0]) * ratio);
        int cropY = Math.round((anchorLoc[1] - wvLoc[1]) * ratio);
        int cropW = Math.max(1, Math.round(anchor.getWidth() * ratio));
        int cropH = Math.max(1, Math.round(anchor.getHeight() * ratio));

        // 安全裁剪，防止越界
        cropX = clamp(cropX, 0, Math.max(0, snapshot.getWidth() - 1));
        cropY = clamp(cropY, 0, Math.max(0, snapshot.getHeight() - 1));
        cropW = Math.min(cropW, snapshot.getWidth() - cropX);
        cropH = Math.min(cropH, snapshot.getHeight() - cropY);

        Bitmap region;
        try {
            region = Bitmap.createBitmap(snapshot, cropX, cropY, cropW, cropH);
        } catch (IllegalArgumentException badBounds) {
            // If the bounds are still rejected, the target keeps its previous image.
            return;
        }

        // Example: 22 dp at density 3 gives a 66 px radius.
        float radiusPx = BLUR_RADIUS_DP * target.getResources().getDisplayMetrics().density;
        // On API 31 and later the sharp crop is shown and the view blurs it when drawing; older
        // releases get the blur baked into a new bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            target.setImageBitmap(region);
            target.setRenderEffect(RenderEffect.createBlurEffect(
                    radiusPx, radiusPx, Shader.TileMode.CLAMP));
        } else {
            target.setImageBitmap(legacyBlur(region, radiusPx));
        }
    }

    /** 把整张图模糊后绑定给目标（标签切换器背景用）。 */
    public static void bindBlurredImage(ImageView target, Bitmap src) {
        if (target == null || src == null) return;
        float radiusPx = BLUR_RADIUS_DP * target.getResources().getDisplayMetrics().density;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            target.setImageBitmap(src);
            target.setRenderEffect(RenderEffect.createBlurEffect(
                    radiusPx, radiusPx, Shader.TileMode.CLAMP));
        } else {
            target.setImageBitmap(legacyBlur(src, radiusPx));
        }
    }

    /** 老系统降级：先缩小得到低频图，再放大并叠加半径自适应的轻量模糊。 */
    private static Bitmap legacyBlur(Bitmap src, float radiusPx) {
        int w = src.getWidth();
        int h = src.getHeight();
        // Images of two pixels or less on a side are returned unblurred.
        if (w <= 2 || h <= 2) return src;
        // Shrinking to one-eighth and stretching back drops fine detail: a 270×60 crop becomes
        // 33×7, then 270×60 again.
        Bitmap small = Bitmap.createScaledBitmap(
                src, Math.max(1, w / 8), Math.max(1, h / 8), true);
        Bitmap scaledUp = Bitmap.createScaledBitmap(small, w, h, true);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The mask blur uses 45% of the radius, at least 1 px; 66 px gives 29.7.
        paint.setMaskFilter(new BlurMaskFilter(
                Math.max(1f, radiusPx * 0.45f), BlurMaskFilter.Blur.NORMAL));
        canvas.drawBitmap(scaledUp, 0, 0, paint);
        // The intermediate bitmaps are recycled, and the identity checks keep a bitmap from being
        // recycled while it is still the source or the result.
        if (small != scaledUp && !small.isRecycled()) small.recycle();
        if (scaledUp != out && !scaledUp.isRecycled() && scaledUp != src) scaledUp.recycle();
        return out;
    }

    private static int clamp(int v, int lo, int hi) {
        // Values below lo become lo and values above hi become hi.
        return v < lo ? lo : Math.min(v, hi);
    }
}
