/*
 * Serializable named category with a sort order and its list of channels.
 */
package com.app.bloggerstreamapp.models;

import java.io.Serializable;
import java.util.List;

public class CategoryTV implements Serializable {
    public String nombre;
    public int orden;
    public List<ChannelTV> canales;
}
