package session;

/**
 * The session an outcome event belongs to.
 */
public interface Session {
}
