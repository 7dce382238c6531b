package com.app.bloggerstreamapp.rests;

import com.app.bloggerstreamapp.callbacks.CallbackPost;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface BloggerService {

    /**
     * Relative to ".../blogs/{bloggerId}/". A null pageToken is left out, which asks for the first
     * page.
     */
    @GET("posts")
    Call<CallbackPost> getPosts(
            @Query("status") String status,
            @Query("key") String key,
            @Query("maxResults") int maxResults,
            @Query("pageToken") String pageToken
    );

    /**
     * Posts carrying the given label, in Blogger's default page size.
     */
    @GET("posts")
    Call<CallbackPost> getCategoryDetail(
            @Query("labels") String labels,
            @Query("status") String status,
            @Query("key") String key,
            @Query("pageToken") String pageToken
    );

    /**
     * Posts whose text matches the query.
     */
    @GET("posts/search")
    Call<CallbackPost> getSearchPosts(
            @Query("q") String query,
            @Query("key") String key,
            @Query("pageToken") String pageToken
    );
}
