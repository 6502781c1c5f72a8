package app.outcome;

import kotlin.coroutines.Continuation;

/**
 * Declares outcome-sending operations in Kotlin continuation-passing style: each takes a
 * Continuation and returns an Object holding either the result or a suspension marker.
 */
public interface OutcomeEventController {
    Object sendOutcomeEvent(String name, Continuation continuation);
    Object sendOutcomeEventWithValue(String name, float weight, Continuation continuation);
    Object sendUniqueOutcomeEvent(String name, Continuation continuation);
    Object sendSessionEndOutcomeEvent(long sessionTime, Continuation continuation);
}
