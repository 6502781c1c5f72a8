package app.outcome;

import session.Session;

import org.json.JSONArray;

/**
 * Read-only view of one outcome event and its session.
 */
public interface OutcomeEvent {
    Session getSession();
    String getName();
    long getTimestamp();
    JSONArray getNotificationIds();
    long getSessionTime();
    float getWeight();
}
