/*
 * Blurs an icon into a header background. Picasso loads the url, and the BLUR transformation
 * shrinks the bitmap to at most BLUR_WIDTH pixels wide. blur then averages it once along rows and
 * once along columns in an int array, and the intermediate bitmaps are recycled.
 */
package com.cydedex.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

/**
 * 图片处理
 */
public class ImageUtil {

    /** 模糊前缩小到的宽度（像素） */
    private static final int BLUR_WIDTH = 32;
    /**
     * Half-width of the averaging window, so each output pixel averages up to 2 * 3 + 1 = 7
     * pixels.
     */
    private static final int BLUR_RADIUS = 3;

    /**
     * 加载图标，缩小并模糊后作为 imageView 的图片（详情页头部背景）
     */
    public static void getBitmapBg(Context context, String url, ImageView imageView) {
        // With an empty or null url, imageView keeps whatever it already shows.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Picasso.with(context).load(url).transform(BLUR).into(imageView);
    }

    private static final Transformation BLUR = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            int width = Math.min(BLUR_WIDTH, source.getWidth());
            // Keeps the aspect ratio with integer maths, so 200x100 becomes 32x16; max(1, …) keeps
            // a very flat image at least one row high.
            int height = Math.max(1, source.getHeight() * width / source.getWidth());
            Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
            Bitmap result = blur(small);
            // Picasso needs the input recycled when another bitmap is returned; these checks never
            // recycle the one handed back.
            if (small != result) {
                small.recycle();
            }
            if (source != result) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "blur" + BLUR_WIDTH + "_" + BLUR_RADIUS;
        }
    };

    /**
     * 横向、纵向各做一次均值模糊
     */
    private static Bitmap blur(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] temp = new int[w * h];
        boxBlur(pixels, temp, w, h, 1, w);
        // Same routine on columns: temp is read with step w, and the result overwrites pixels.
        boxBlur(temp, pixels, h, w, w, 1);
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * 沿一个方向求均值：每行 length 个像素，相邻像素下标相差 step，相邻行相差 lineStep
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clamped at the edges: at i = 0 only k = 0..3 are summed, so that
                // pixel averages four values.
                for (int k = Math.max(0, i - BLUR_RADIUS); k <= Math.min(length - 1, i + BLUR_RADIUS); k++) {
                    int c = in[base + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    n++;
                }
                out[base + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}
