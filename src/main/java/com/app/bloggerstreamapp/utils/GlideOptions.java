package com.app.bloggerstreamapp.utils;

import com.bumptech.glide.request.RequestOptions;

/**
 * The app's options type of Glide's generated API. GlideRequests keeps its default options as this
 * type; no app-specific options are added.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
