package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.alvolor.helpchatter.permission.PermissionDescriptionActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A photo or video that a message uploads: copied into the app's cache (filePath) until the
 * server has acknowledged the message.
 */
public class MediaAttachment {
    /** A longer side above this is scaled down before a photo is sent. */
    static final int MAX_PHOTO_SIDE = 1280;

    public String filePath;
    final boolean video;
    String contentType;

    private MediaAttachment(boolean video) {
        this.video = video;
        contentType = video ? "video/mp4" : "image/jpeg";
        File cache = Helpchatter.getInstance().context.getCacheDir();
        filePath = new File(cache, "helpchatter_" + System.nanoTime() + (video ? ".mp4" : ".jpg")).getPath();
    }

    public static MediaAttachment createPhoto() {
        return new MediaAttachment(false);
    }

    public static MediaAttachment createVideo() {
        return new MediaAttachment(true);
    }

    public static MediaAttachment fromBitmap(Bitmap bitmap) {
        MediaAttachment attachment = createPhoto();
        attachment.contentType = "image/png";
        try (OutputStream out = new FileOutputStream(attachment.file())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException exception) {
            Helpchatter.getInstance().logError("MediaAttachment.fromBitmap: error=" + exception);
        }
        return attachment;
    }

    File file() {
        return new File(filePath);
    }

    /**
     * Copies the picked file into the cache, so that it can be shown before it is sent.
     */
    public boolean prepare(Uri uri, ContentResolver resolver) {
        String type = resolver.getType(uri);
        if (type != null) {
            contentType = type;
        }
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file())) {
            out.write(ServerApiHelper.readAll(in));
            return true;
        } catch (IOException | RuntimeException exception) {
            Helpchatter.getInstance().logError("MediaAttachment.prepare: error=" + exception);
            return false;
        }
    }

    /**
     * Without access to the photos, the permission explainer opens and the pick ends here.
     */
    public boolean hasPermission(Activity activity) {
        if (activity.checkSelfPermission(PermissionHelper.getPermission(PermissionType.SAVE_PHOTO)) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        PermissionDescriptionActivity.permissionType = PermissionType.SAVE_PHOTO;
        activity.startActivity(new Intent(activity, PermissionDescriptionActivity.class));
        return false;
    }

    /**
     * Decodes the photo and writes it as a JPEG, scaled down to MAX_PHOTO_SIDE; false when it is
     * no image.
     */
    public boolean loadPhoto(Uri uri, ContentResolver resolver) {
        try (InputStream in = resolver.openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return false;
            }
            float scale = Math.min(1f, (float) MAX_PHOTO_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            if (scale < 1f) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            }
            try (OutputStream out = new FileOutputStream(file())) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
            contentType = "image/jpeg";
            return true;
        } catch (IOException | RuntimeException exception) {
            Helpchatter.getInstance().logError("MediaAttachment.loadPhoto: error=" + exception);
            return false;
        }
    }

    /**
     * The video goes as it was picked; false when nothing was copied.
     */
    public boolean loadVideo(Uri uri, ContentResolver resolver) {
        return file().length() > 0;
    }

    public void release() {
        file().delete();
    }
}
