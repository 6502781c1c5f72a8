package app.outcome;

import com.onesignal.session.internal.influence.InfluenceType;

import org.json.JSONArray;

/**
 * Describes a recorded outcome event through getters, with its influence type returned by
 * getSession and its notification IDs held in a JSON array.
 */
public interface OutcomeEvent {
    InfluenceType getSession();
    String getName();
    long getTimestamp();
    JSONArray getNotificationIds();
    long getSessionTime();
    float getWeight();
}
