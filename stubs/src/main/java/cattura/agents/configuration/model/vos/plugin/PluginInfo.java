// Stand-in for the host's plug-in info (not served); the plug-in reads none of it.
package cattura.agents.configuration.model.vos.plugin;

public final class PluginInfo {
  public static class Configuration {}
}
