// Stand-in for SimpleCropView's CropImageView (not served by any registry here): only what this app calls.
// The frame is always the largest centred rectangle of the mode's ratio on the (rotated) image; it
// cannot be dragged. Decoding, cropping and saving run on one background thread and each callback
// comes back on the main thread.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CropImageView extends ImageView {

    public enum CropMode { FIT_IMAGE, SQUARE, RATIO_3_4, RATIO_4_3, RATIO_9_16, RATIO_16_9, CIRCLE, CUSTOM }

    public enum RotateDegrees {
        ROTATE_90D(90), ROTATE_M90D(270);

        private final int degrees;

        RotateDegrees(int degrees) {
            this.degrees = degrees;
        }
    }

    // Daemon, so a waiting worker never keeps a process (or a test JVM) alive.
    private static final Executor WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "CropImageView");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private CropMode cropMode = CropMode.SQUARE;
    private int customRatioX = 1;
    private int customRatioY = 1;
    private int angle;          // clockwise, 0, 90, 180 or 270
    private Bitmap source;      // as decoded
    private Bitmap shown;       // source turned by angle
    private Uri sourceUri;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public CropMode getCropMode() {
        return cropMode;
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        invalidate();
    }

    /** Sets the CUSTOM frame's width-to-height ratio and switches to CUSTOM. */
    public void setCustomRatio(int ratioX, int ratioY) {
        customRatioX = ratioX;
        customRatioY = ratioY;
        setCropMode(CropMode.CUSTOM);
    }

    /**
     * An empty body in this stub, so debug mode shows nothing; SimpleCropView's setDebug turns on
     * the view's debug output.
     */
    public void setDebug(boolean debug) {
    }

    public void rotateImage(RotateDegrees degrees) {
        angle = (angle + degrees.degrees) % 360;
        show();
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    /** The frame in the pixels of the rotated image, or null before an image is loaded. */
    public RectF getActualCropRect() {
        return shown == null ? null : frame(shown.getWidth(), shown.getHeight(), cropMode);
    }

    private RectF frame(int width, int height, CropMode mode) {
        float ratioX, ratioY;
        switch (mode) {
            case FIT_IMAGE: ratioX = width; ratioY = height; break;
            case RATIO_3_4: ratioX = 3; ratioY = 4; break;
            case RATIO_4_3: ratioX = 4; ratioY = 3; break;
            case RATIO_9_16: ratioX = 9; ratioY = 16; break;
            case RATIO_16_9: ratioX = 16; ratioY = 9; break;
            case CUSTOM: ratioX = customRatioX; ratioY = customRatioY; break;
            default: ratioX = 1; ratioY = 1; // SQUARE, CIRCLE
        }
        float frameWidth = width;
        float frameHeight = width * ratioY / ratioX;
        if (frameHeight > height) {
            frameHeight = height;
            frameWidth = height * ratioX / ratioY;
        }
        float left = (width - frameWidth) / 2;
        float top = (height - frameHeight) / 2;
        return new RectF(left, top, left + frameWidth, top + frameHeight);
    }

    private void show() {
        if (source == null) return;
        shown = rotate(source, angle);
        setImageBitmap(shown);
    }

    private static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private Bitmap decode(Uri uri) throws IOException {
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new IOException("Cannot decode an image from " + uri);
            return bitmap;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF frame = getActualCropRect();
        if (frame == null) return;
        getImageMatrix().mapRect(frame);
        frame.offset(getPaddingLeft(), getPaddingTop());
        if (cropMode == CropMode.CIRCLE) canvas.drawOval(frame, framePaint);
        else canvas.drawRect(frame, framePaint);
    }

    // java.util.function.Consumer needs API 24; the app runs from API 16.
    private interface OnError {
        void accept(Throwable e);
    }

    /** Runs work on the worker thread, then what it returns on the main thread; a failure goes to onError. */
    private void inBackground(Callable<Runnable> work, OnError onError) {
        WORKER.execute(() -> {
            Runnable result;
            try {
                result = work.call();
            } catch (Throwable e) {
                result = () -> onError.accept(e);
            }
            mainHandler.post(result);
        });
    }

    public LoadRequest load(Uri uri) {
        return new LoadRequest(uri);
    }

    public CropRequest crop(Uri uri) {
        return new CropRequest(uri);
    }

    public SaveRequest save(Bitmap bitmap) {
        return new SaveRequest(bitmap);
    }

    public class LoadRequest {
        private final Uri uri;

        LoadRequest(Uri uri) {
            this.uri = uri;
        }

        /** The whole image is always decoded. */
        public LoadRequest useThumbnail(boolean useThumbnail) {
            // Ignored in this stub; in SimpleCropView true first shows a small thumbnail while the
            // full image loads.
            return this;
        }

        /** The frame always follows the crop mode, so a saved frame comes back by itself. */
        public LoadRequest initialFrameRect(RectF frame) {
            // Ignored in this stub; SimpleCropView opens with this rectangle as the crop frame.
            return this;
        }

        public void execute(LoadCallback callback) {
            inBackground(() -> {
                Bitmap bitmap = decode(uri);
                return () -> {
                    sourceUri = uri;
                    source = bitmap;
                    angle = 0;
                    show();
                    callback.onSuccess();
                };
            }, callback::onError);
        }
    }

    public class CropRequest {
        private final Uri uri;

        CropRequest(Uri uri) {
            this.uri = uri;
        }

        /** Cuts the frame out of the image decoded again from the uri, turned as shown. */
        public void execute(CropCallback callback) {
            int degrees = angle;
            CropMode mode = cropMode;
            inBackground(() -> {
                Bitmap image = rotate(decode(uri), degrees);
                RectF frame = frame(image.getWidth(), image.getHeight(), mode);
                int x = Math.round(frame.left);
                int y = Math.round(frame.top);
                Bitmap cropped = Bitmap.createBitmap(image, x, y, Math.min(Math.round(frame.width()), image.getWidth() - x),
                        Math.min(Math.round(frame.height()), image.getHeight() - y));
                return () -> callback.onSuccess(cropped);
            }, callback::onError);
        }
    }

    public class SaveRequest {
        private final Bitmap bitmap;
        private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

        SaveRequest(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public SaveRequest compressFormat(Bitmap.CompressFormat format) {
            this.format = format;
            return this;
        }

        public void execute(Uri saveUri, SaveCallback callback) {
            inBackground(() -> {
                try (OutputStream out = getContext().getContentResolver().openOutputStream(saveUri)) {
                    if (out == null || !bitmap.compress(format, 100, out)) {
                        throw new IOException("Cannot write the image to " + saveUri);
                    }
                }
                return () -> callback.onSuccess(saveUri);
            }, callback::onError);
        }
    }
}
