/*
 * Plain holder pairing a team's name with its logo.
 */
package com.app.bloggerstreamapp.models;

public class Team {
    public String logo;
    public String name;
}
