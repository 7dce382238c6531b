/*
 * Wraps raw Gson JSON objects for a live match and exposes typed getters over them. Each getter
 * catches any exception, including a missing key or a null object, and falls back to an empty
 * string or 0. Scores are found by turning a team id into a key of scoreStatus, and isLive builds
 * on getCurrentMinute.
 */
package com.app.bloggerstreamapp.models;

import com.google.gson.JsonObject;

import java.io.Serializable;

public class MatchLive implements Serializable {
    public JsonObject match;
    public JsonObject status;
    public JsonObject scoreStatus;

    public String getHomeTeamName() {
        try {
            return match.get("homeTeamName").getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    public String getAwayTeamName() {
        try {
            return match.get("awayTeamName").getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    public int getHomeTeamId() {
        try {
            return match.get("homeTeamId").getAsInt();
        } catch (Exception e) {
            return 0;
        }
    }

    public int getAwayTeamId() {
        try {
            return match.get("awayTeamId").getAsInt();
        } catch (Exception e) {
            return 0;
        }
    }

    public int getHomeScore() {
        try {
            // The id becomes a string key, so home id 123 reads scoreStatus["123"]["score"]; a
            // missing id falls back to 0, giving the key "0".
            String homeTeamId = String.valueOf(getHomeTeamId());
            JsonObject homeScore;
            // A missing team entry or a JSON null score returns 0 instead of throwing.
            if (scoreStatus.getAsJsonObject(homeTeamId) != null && !scoreStatus.getAsJsonObject(homeTeamId).get("score").isJsonNull()) {
                homeScore = scoreStatus.getAsJsonObject(homeTeamId);
                return homeScore.get("score").getAsInt();
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }

    public int getAwayScore() {
        try {
            String awayTeamId = String.valueOf(getAwayTeamId());
            JsonObject awayScore;
            if (scoreStatus.getAsJsonObject(awayTeamId) != null && !scoreStatus.getAsJsonObject(awayTeamId).get("score").isJsonNull()) {
                awayScore = scoreStatus.getAsJsonObject(awayTeamId);
                return awayScore.get("score").getAsInt();
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }

    public int getCurrentMinute() {
        try {
            // A JSON null minute gives 0; a missing key makes get return null, which throws and is
            // also caught as 0.
            if (!status.get("currentMinutes").isJsonNull()) {
                return status.get("currentMinutes").getAsInt();
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }

    public String getPeriod() {
        try {
            if (!status.get("value").isJsonNull()) {
                return status.get("value").getAsString();
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    public boolean isLive() {
        // Only a positive minute counts as live, so minute 0, a null minute or a missing status
        // all read as not live.
        return getCurrentMinute() > 0;
    }
}
