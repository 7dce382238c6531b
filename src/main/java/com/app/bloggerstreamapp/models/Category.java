/*
 * Serializable category record with type, term, url and an image that defaults to empty.
 */
package com.app.bloggerstreamapp.models;

import java.io.Serializable;

public class Category implements Serializable {

    public String type;
    public String term;
    public String url;
    public String image = "";

}
