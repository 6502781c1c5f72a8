package plugins;

/**
 * A plugin's settings; nothing reads its members yet.
 */
public class PluginConfig {
}
