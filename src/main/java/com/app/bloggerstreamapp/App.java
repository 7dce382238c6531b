/*
 * Reads assets/settings.json at each process start and copies its parts into the stores the rest
 * of the app reads: blog id and API key plus the config block into SharedPref, the ads object into
 * AdsPref, the labels into DbLabel, and the teams into the static SharedPref.teamList with one
 * saved logo per team. The VPN monitor is started first. An unreadable file stops start-up with
 * IllegalStateException, and a missing key fails on its get(...) call, because JsonObject.get
 * returns null.
 */
package com.app.bloggerstreamapp;

import android.app.Application;

import com.app.bloggerstreamapp.database.prefs.AdsPref;
import com.app.bloggerstreamapp.database.prefs.SharedPref;
import com.app.bloggerstreamapp.database.sqlite.DbLabel;
import com.app.bloggerstreamapp.models.Ads;
import com.app.bloggerstreamapp.models.Category;
import com.app.bloggerstreamapp.models.Team;
import com.app.bloggerstreamapp.utils.VpnDetector;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Starts the VPN guard and loads the app's settings from assets/settings.json on every start.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        new VpnDetector().startMonitoring(this);
        loadSettings();
    }

    private void loadSettings() {
        Gson gson = new Gson();
        JsonObject settings;
        // The charset is given explicitly so that the JSON is decoded the same way whatever the
        // device default is; try-with-resources closes the asset stream on both paths.
        try (Reader reader = new InputStreamReader(getAssets().open("settings.json"), StandardCharsets.UTF_8)) {
            settings = gson.fromJson(reader, JsonObject.class);
        } catch (IOException e) {
            // onCreate cannot throw checked exceptions, so the IOException is wrapped, and the app
            // start fails instead of running without settings.
            throw new IllegalStateException("assets/settings.json cannot be read", e);
        }
        SharedPref sharedPref = new SharedPref(this);
        sharedPref.saveBlogCredentials(settings.get("blogger_id").getAsString(), settings.get("api_key").getAsString());

        JsonObject config = settings.getAsJsonObject("config");
        // All five config keys must be present, and custom_label_list must be a JSON boolean for
        // getAsBoolean to succeed.
        sharedPref.saveConfig(config.get("email").getAsString(), config.get("custom_label_list").getAsBoolean(),
                config.get("privacy_policy_url").getAsString(), config.get("more_apps_url").getAsString(),
                config.get("redirect_url").getAsString());

        new AdsPref(this).saveAds(gson.fromJson(settings.get("ads"), Ads.class));

        // The TypeToken keeps the element type that erasure would drop, so Gson builds Category
        // objects rather than maps.
        List<Category> labels = gson.fromJson(settings.get("labels"), new TypeToken<List<Category>>() {}.getType());
        DbLabel dbLabel = new DbLabel(this);
        dbLabel.replaceAllCategory(labels, "label");
        // The helper is closed as soon as the labels are written; nothing else in this method uses
        // it.
        dbLabel.close();

        List<Team> teams = gson.fromJson(settings.get("teams"), new TypeToken<List<Team>>() {}.getType());
        // This is a process-wide static list, filled before the logos are saved, and readable by
        // any class without a SharedPref instance.
        SharedPref.teamList = teams;
        for (Team team : teams) {
            sharedPref.saveTeamLogo(team.name, team.logo);
        }
    }
}
