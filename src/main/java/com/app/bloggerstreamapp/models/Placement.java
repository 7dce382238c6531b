package com.app.bloggerstreamapp.models;

import java.io.Serializable;

/**
 * Where ads may appear. Every flag defaults to false.
 */
public class Placement implements Serializable {

    public boolean banner_home;
    public boolean banner_category_details;
    public boolean interstitial_channel_list;
    public boolean native_channel_list;

}
