/*
 * Serializable channel entry holding a name, logo, stream url, type and user agent.
 */
package com.app.bloggerstreamapp.models;

import java.io.Serializable;

public class ChannelTV implements Serializable {
    public String nombre;
    public String logo;
    public String url;
    public String tipo;
    public String user_agent;
}
