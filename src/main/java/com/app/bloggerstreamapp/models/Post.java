package com.app.bloggerstreamapp.models;

import java.io.Serializable;

/**
 * One Blogger post. Serializable so it can travel in an Intent. A Post with a null title marks a
 * native ad row in the lists.
 */
public class Post implements Serializable {

    public String id;
    public String title;
    public String content;
    public String published;
    public String url;

}
