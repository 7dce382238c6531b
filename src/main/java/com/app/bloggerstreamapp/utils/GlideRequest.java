/*
 * Typed Glide request builder that extends RequestBuilder and re-declares its fluent option and
 * load methods, so each call returns GlideRequest instead of the base type and a chain keeps this
 * subtype to the end. Each override only forwards to the superclass and casts its result; no
 * option has its own logic here. Builders come from GlideRequests.as, which passes its Glide,
 * manager and context to the four-argument constructor, and from getDownloadOnlyRequest, which
 * copies an existing builder. The casts rely on the superclass returning this builder or a clone
 * of it, and a clone keeps the runtime class.
 */
package com.app.bloggerstreamapp.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;
import java.net.URL;
import java.util.List;

public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    GlideRequest(Class<TranscodeType> transcodeClass, RequestBuilder<?> other) {
        // Starts from the settings of other under a new transcode class; getDownloadOnlyRequest
        // uses this to turn a builder into a File request.
        super(transcodeClass, other);
    }

    GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        // Fresh builder bound to a request manager and context; within this package
        // GlideRequests.as is the caller.
        super(glide, requestManager, transcodeClass, context);
    }

    @NonNull
    @CheckResult
    protected GlideRequest<File> getDownloadOnlyRequest() {
        // The copy keeps this builder's settings, and DOWNLOAD_ONLY_OPTIONS are applied on top, so
        // the result is still a GlideRequest that callers can chain.
        return new GlideRequest<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        // Scales the target size before decoding, e.g. 0.5 against a 400x300 target asks for
        // 200x150.
        return (GlideRequest<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (GlideRequest<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(flag);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> useAnimationPool(boolean flag) {
        return (GlideRequest<TranscodeType>) super.useAnimationPool(flag);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean flag) {
        // With true the load fails instead of fetching when the resource is not already cached.
        return (GlideRequest<TranscodeType>) super.onlyRetrieveFromCache(flag);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        // Chooses whether source data, the decoded result, both or neither go to the disk cache.
        return (GlideRequest<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> priority(@NonNull Priority priority) {
        // Orders this load against other queued loads.
        return (GlideRequest<TranscodeType>) super.priority(priority);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> placeholder(@Nullable Drawable drawable) {
        // Shown in the target while the load runs; the Drawable and resource-id forms replace each
        // other, so the last call wins.
        return (GlideRequest<TranscodeType>) super.placeholder(drawable);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> placeholder(@DrawableRes int resourceId) {
        return (GlideRequest<TranscodeType>) super.placeholder(resourceId);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> fallback(@Nullable Drawable drawable) {
        // Shown when the model passed to load is null.
        return (GlideRequest<TranscodeType>) super.fallback(drawable);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> fallback(@DrawableRes int resourceId) {
        return (GlideRequest<TranscodeType>) super.fallback(resourceId);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> error(@Nullable Drawable drawable) {
        // Shown when the load fails; error(RequestBuilder) further down runs a whole second
        // request instead.
        return (GlideRequest<TranscodeType>) super.error(drawable);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> error(int resourceId) {
        return (GlideRequest<TranscodeType>) super.error(resourceId);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> theme(Resources.Theme theme) {
        // Theme used to resolve the placeholder, fallback and error resource ids.
        return (GlideRequest<TranscodeType>) super.theme(theme);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> skipMemoryCache(boolean skip) {
        // true keeps the result out of the memory cache for this load.
        return (GlideRequest<TranscodeType>) super.skipMemoryCache(skip);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> override(int width, int height) {
        // Fixed decode size in pixels that takes the place of the target view's size.
        return (GlideRequest<TranscodeType>) super.override(width, height);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> override(int size) {
        // Square shorthand: override(300) asks for 300x300.
        return (GlideRequest<TranscodeType>) super.override(size);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> signature(@NonNull Key key) {
        // Becomes part of the cache key, so a changed key makes earlier cached results miss.
        return (GlideRequest<TranscodeType>) super.signature(key);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public <Y> GlideRequest<TranscodeType> set(@NonNull Option<Y> option, @NonNull Y y) {
        // Stores a typed option value that decoders and encoders read.
        return (GlideRequest<TranscodeType>) super.set(option, y);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> decode(@NonNull Class<?> clazz) {
        // Sets the class the source is decoded into before it is transcoded to TranscodeType.
        return (GlideRequest<TranscodeType>) super.decode(clazz);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> encodeFormat(@NonNull Bitmap.CompressFormat format) {
        // Compression format used when decoded bitmaps are written to the disk cache.
        return (GlideRequest<TranscodeType>) super.encodeFormat(format);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> encodeQuality(int quality) {
        // Quality for those writes on the 0 to 100 scale of Bitmap.compress, e.g. 90.
        return (GlideRequest<TranscodeType>) super.encodeQuality(quality);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> frame(long frameTimeMicros) {
        // Time in microseconds of the video frame to decode, so 2_000_000 takes the frame at two
        // seconds.
        return (GlideRequest<TranscodeType>) super.frame(frameTimeMicros);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> format(@NonNull DecodeFormat format) {
        // Preferred bitmap config: RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, so a
        // 1000x1000 image takes 2,000,000 bytes instead of 4,000,000.
        return (GlideRequest<TranscodeType>) super.format(format);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> disallowHardwareConfig() {
        // Keeps bitmaps out of the hardware config, whose pixels cannot be read back in software.
        return (GlideRequest<TranscodeType>) super.disallowHardwareConfig();
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> downsample(@NonNull DownsampleStrategy strategy) {
        // Rule for reducing the source toward the requested size while decoding.
        return (GlideRequest<TranscodeType>) super.downsample(strategy);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> timeout(int timeout) {
        // Timeout in milliseconds for fetching the source over the network.
        return (GlideRequest<TranscodeType>) super.timeout(timeout);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> optionalCenterCrop() {
        // The optional variants skip resource types the transformation cannot handle, while the
        // plain forms such as centerCrop make it required.
        return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> centerCrop() {
        // Scales to fill the target and crops the overflow: a 400x200 source for 100x100 is scaled
        // to 200x100, then 50 pixels are cut from each side.
        return (GlideRequest<TranscodeType>) super.centerCrop();
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> optionalFitCenter() {
        return (GlideRequest<TranscodeType>) super.optionalFitCenter();
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> fitCenter() {
        // Scales to fit inside the target, keeping the aspect ratio: 400x200 into 100x100 becomes
        // 100x50.
        return (GlideRequest<TranscodeType>) super.fitCenter();
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> optionalCenterInside() {
        return (GlideRequest<TranscodeType>) super.optionalCenterInside();
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> centerInside() {
        // Like fitCenter but never enlarges, so a 50x50 source in a 100x100 target stays 50x50.
        return (GlideRequest<TranscodeType>) super.centerInside();
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> optionalCircleCrop() {
        return (GlideRequest<TranscodeType>) super.optionalCircleCrop();
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> circleCrop() {
        // Crops to a circle over the centered square of the image.
        return (GlideRequest<TranscodeType>) super.circleCrop();
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.transform(transformation);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap>... transformations) {
        // The transformations run in the given order as one combined transformation.
        return (GlideRequest<TranscodeType>) super.transform(transformations);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({"unchecked", "varargs"})
    @Deprecated
    public GlideRequest<TranscodeType> transforms(@NonNull Transformation<Bitmap>... transformations) {
        return (GlideRequest<TranscodeType>) super.transforms(transformations);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> optionalTransform(@NonNull Transformation<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.optionalTransform(transformation);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public <Y> GlideRequest<TranscodeType> optionalTransform(@NonNull Class<Y> clazz, @NonNull Transformation<Y> transformation) {
        // Per-class form: the transformation is registered only for resources of clazz.
        return (GlideRequest<TranscodeType>) super.optionalTransform(clazz, transformation);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public <Y> GlideRequest<TranscodeType> transform(@NonNull Class<Y> clazz, @NonNull Transformation<Y> transformation) {
        return (GlideRequest<TranscodeType>) super.transform(clazz, transformation);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> dontTransform() {
        // Drops the transformations set so far and stops into(ImageView) from adding one based on
        // the view's scale type.
        return (GlideRequest<TranscodeType>) super.dontTransform();
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> dontAnimate() {
        // Turns off the transition animation when the result is shown.
        return (GlideRequest<TranscodeType>) super.dontAnimate();
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> lock() {
        // Freezes these options; later changes throw unless autoClone is also on.
        return (GlideRequest<TranscodeType>) super.lock();
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> autoClone() {
        // From now on each change acts on a copy and returns it, leaving this builder unchanged;
        // it also locks this builder.
        return (GlideRequest<TranscodeType>) super.autoClone();
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> apply(@NonNull BaseRequestOptions<?> other) {
        // Merges the options set on other into this builder; options that other leaves unset keep
        // their current values.
        return (GlideRequest<TranscodeType>) super.apply(other);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> transition(@NonNull TransitionOptions<?, ? super TranscodeType> options) {
        // Animation played when the result is shown.
        return (GlideRequest<TranscodeType>) super.transition(options);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> listener(@Nullable RequestListener<TranscodeType> listener) {
        // Replaces any listeners added earlier with this one, or clears them when it is null.
        return (GlideRequest<TranscodeType>) super.listener(listener);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> addListener(@Nullable RequestListener<TranscodeType> listener) {
        // Appends to the listener list, so several listeners all receive callbacks.
        return (GlideRequest<TranscodeType>) super.addListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> error(@Nullable RequestBuilder<TranscodeType> builder) {
        // Starts this second request when the main one fails.
        return (GlideRequest<TranscodeType>) super.error(builder);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> error(@Nullable Object o) {
        // Builds the error request by loading o with a copy of this builder's settings.
        return (GlideRequest<TranscodeType>) super.error(o);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType> builder) {
        // Runs builder alongside the main load and shows its result until the main result arrives.
        return (GlideRequest<TranscodeType>) super.thumbnail(builder);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({"unchecked", "varargs"})
    @SafeVarargs
    @CheckResult
    public final GlideRequest<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType>... builders) {
        // final because Java allows @SafeVarargs on an instance method only when it cannot be
        // overridden.
        return (GlideRequest<TranscodeType>) super.thumbnail(builders);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    public GlideRequest<TranscodeType> thumbnail(@Nullable List<RequestBuilder<TranscodeType>> builders) {
        return (GlideRequest<TranscodeType>) super.thumbnail(builders);
    }

    /**
     * {@inheritDoc}
     */
    @CheckResult
    @SuppressWarnings("unchecked")
    @Deprecated
    public GlideRequest<TranscodeType> thumbnail(float sizeMultiplier) {
        // Thumbnail from the same model at this fraction of the size, e.g. 0.25 of 800x600 gives
        // 200x150.
        return (GlideRequest<TranscodeType>) super.thumbnail(sizeMultiplier);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> load(@Nullable Object model) {
        // Sets the model to load; its runtime type decides which registered loader fetches it, and
        // the typed overloads below do the same for known types.
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> load(@Nullable Bitmap bitmap) {
        return (GlideRequest<TranscodeType>) super.load(bitmap);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> load(@Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.load(drawable);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> load(@Nullable String string) {
        return (GlideRequest<TranscodeType>) super.load(string);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> load(@Nullable Uri uri) {
        return (GlideRequest<TranscodeType>) super.load(uri);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> load(@Nullable File file) {
        return (GlideRequest<TranscodeType>) super.load(file);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> load(@RawRes @DrawableRes @Nullable Integer resourceId) {
        // Android raw or drawable resource id as the model.
        return (GlideRequest<TranscodeType>) super.load(resourceId);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @CheckResult
    @Override
    @Deprecated
    public GlideRequest<TranscodeType> load(@Nullable URL url) {
        return (GlideRequest<TranscodeType>) super.load(url);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> load(@Nullable byte[] model) {
        // Decodes from bytes already in memory instead of fetching anything.
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> clone() {
        // Copy to branch from; later changes to the copy or to this builder don't affect the
        // other.
        return (GlideRequest<TranscodeType>) super.clone();
    }
}
