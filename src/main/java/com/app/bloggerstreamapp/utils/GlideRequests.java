/*
 * Glide request manager whose builders are all GlideRequest. The as override creates them, and
 * RequestManager's typed entry points such as asBitmap and load build through as, so each override
 * here only forwards to the superclass and narrows the return type by cast. Default options given
 * to this manager are always stored as GlideOptions, through the setRequestOptions override at the
 * end.
 */
package com.app.bloggerstreamapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class GlideRequests extends RequestManager {

    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        // Requests started from this manager follow lifecycle's start, stop and destroy events;
        // treeNode links it to the managers below it.
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @CheckResult
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Every typed builder of this manager starts here, which is why the casts to GlideRequest
        // in this class hold.
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @CheckResult
    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        // Merges requestOptions into the defaults for later requests; synchronized is not
        // inherited in Java, so it is declared again to hold this manager's lock while the
        // defaults change.
        return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public synchronized GlideRequests setDefaultRequestOptions(
            @NonNull RequestOptions requestOptions) {
        // Replaces the defaults instead of merging them into the current ones.
        return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized GlideRequests clearOnStop() {
        // Clears this manager's requests when its lifecycle stops, not only when it is destroyed.
        return (GlideRequests) super.clearOnStop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GlideRequests addDefaultRequestListener(
            RequestListener<Object> requestListener) {
        // Listener added to each request this manager starts from now on.
        return (GlideRequests) super.addDefaultRequestListener(requestListener);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Bitmap> asBitmap() {
        // Decodes to a Bitmap, even when the source is animated.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<GifDrawable> asGif() {
        // Allows only GIF decoding, so sources that are not GIFs fail.
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> asDrawable() {
        // Drawable is also the result type of each load overload below.
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
        return (GlideRequest<Drawable>) super.load(bitmap);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
        return (GlideRequest<Drawable>) super.load(drawable);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable String string) {
        return (GlideRequest<Drawable>) super.load(string);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable Uri uri) {
        return (GlideRequest<Drawable>) super.load(uri);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable File file) {
        return (GlideRequest<Drawable>) super.load(file);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@RawRes @DrawableRes @Nullable Integer resourceId) {
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @NonNull
    @CheckResult
    @Override
    @Deprecated
    public GlideRequest<Drawable> load(@Nullable URL url) {
        return (GlideRequest<Drawable>) super.load(url);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable byte[] model) {
        return (GlideRequest<Drawable>) super.load(model);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<Drawable> load(@Nullable Object model) {
        // The model's runtime type decides which loader fetches it.
        return (GlideRequest<Drawable>) super.load(model);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<File> downloadOnly() {
        // File-typed builder with download-only options; choose the model with load afterwards.
        return (GlideRequest<File>) super.downloadOnly();
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<File> download(@Nullable Object model) {
        // Fetches model into the disk cache and yields the cached File.
        return (GlideRequest<File>) super.download(model);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<File> asFile() {
        // Plain File-typed builder, without the extra options that downloadOnly applies.
        return (GlideRequest<File>) super.asFile();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        // A GlideOptions instance is stored as it is; any other RequestOptions is copied into a
        // new GlideOptions first.
        if (toSet instanceof GlideOptions) {
            super.setRequestOptions(toSet);
        } else {
            // apply merges the settings of toSet into the new GlideOptions, so the copy keeps
            // them.
            super.setRequestOptions(new GlideOptions().apply(toSet));
        }
    }
}
