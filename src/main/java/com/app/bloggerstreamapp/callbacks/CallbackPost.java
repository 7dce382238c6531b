package com.app.bloggerstreamapp.callbacks;

import com.app.bloggerstreamapp.models.Post;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of Blogger posts. Blogger leaves "items" out when a page is empty, which then stays an
 * empty list; nextPageToken is null on the last page.
 */
public class CallbackPost {

    public List<Post> items = new ArrayList<>();
    public String nextPageToken;

}
