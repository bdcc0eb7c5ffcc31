// Stand-in for the host agent that loads plug-ins (not rebuilt here). It does the host's part and no more:
// loads the class marked @PluginImplementation, injects its @Plugin.Inject fields, calls its @Plugin.On.Load
// method, then runs its @Processor.Factory.Service methods by name from typed lines ("upload pkg1 false true"),
// printing each result or error. Its home folder holds settings.properties (the system settings), store.json
// (the data store) and packages/<id>/ (one recording each). It credits no balance: that is the host's billing.
package standin;

import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.proxies.DataStorageProxy;
import cattura.agents.configuration.model.proxies.TaskQueueProxy;
import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.utils.settings.Settings;

import com.cattura.share.processor.Processor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;

public class Host {
  private final File _home;
  private final TaskQueueProxy _queue = new TaskQueueProxy();
  private Object _plugin;

  public Host(File home) {
    _home = home;
  }

  /** Loads, injects and starts the plug-in class. */
  public Object load(String className) throws Exception {
    Class<?> type = Class.forName(className);
    if (!type.isAnnotationPresent(PluginImplementation.class)) throw new IllegalArgumentException(className + " is not a @PluginImplementation");
    Facade facade = new Facade("host-" + UUID.randomUUID());
    facade.registerProxy(_queue);
    File packages = new File(_home, "packages");
    facade.registerProxy(new MediaPackageProxy(packages));
    facade.registerCommand("CLEAR_TRANSCRIPT", () -> new SimpleCommand() {
      @Override
      public void execute(INotification note) {
        new File(new File(packages, (String) note.getBody()), "transcript.json").delete();
      }
    });
    facade.registerCommand("EMIT_EVENT", () -> new SimpleCommand() {
      @Override
      public void execute(INotification note) {
        System.out.println("event: " + note.getBody());
      }
    });

    _plugin = type.getDeclaredConstructor().newInstance();
    for (Field field : type.getDeclaredFields()) {
      Object value = field.isAnnotationPresent(Plugin.Inject.SystemSettings.class) ? new Settings.Default(new File(_home, "settings.properties"))
          : field.isAnnotationPresent(Plugin.Inject.UserSettings.class) ? new Settings.Default(new File(_home, "user-settings.properties"))
          : field.isAnnotationPresent(Plugin.Inject.Facade.class) ? facade
          : field.isAnnotationPresent(Plugin.Inject.Info.class) ? new PluginInfo.Configuration()
          : field.isAnnotationPresent(Plugin.Inject.DataStore.class) ? new DataStorageProxy.Store(new File(_home, "store.json"))
          : null;
      if (value == null) continue;
      field.setAccessible(true);
      field.set(_plugin, value);
    }
    for (Method method : type.getMethods()) {
      if (method.isAnnotationPresent(Plugin.On.Load.class)) method.invoke(_plugin);
    }
    return _plugin;
  }

  /** Runs one service from a line: its name, then its arguments. */
  public Object call(String line) throws Throwable {
    String[] words = line.trim().split("\\s+");
    String[] args = Arrays.copyOfRange(words, 1, words.length);
    for (Method method : _plugin.getClass().getMethods()) {
      if (!method.isAnnotationPresent(Processor.Factory.Service.class) || !method.getName().equals(words[0]) || method.getParameterCount() != args.length) continue;
      Object[] values = new Object[args.length];
      for (int i = 0; i < args.length; i++) {
        Class<?> param = method.getParameterTypes()[i];
        values[i] = param == boolean.class ? Boolean.parseBoolean(args[i]) : param == int.class ? Integer.parseInt(args[i]) : args[i];
      }
      try {
        return method.invoke(_plugin, values);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }
    throw new IllegalArgumentException("no service " + words[0] + " taking " + args.length + " argument(s)");
  }

  /** Waits for the queued tasks. */
  public void awaitTasks() throws Exception {
    _queue.awaitIdle();
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: Host <home folder> <plug-in class>");
      System.exit(2);
    }
    Host host = new Host(new File(args[0]));
    host.load(args[1]);
    System.out.println("Loaded " + args[1] + "; type a service and its arguments, e.g. isValid");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.isBlank()) continue;
      try {
        Object result = host.call(line);
        System.out.println(result == null ? "ok" : result);
      } catch (Throwable e) {
        System.out.println("error: " + e);
      }
    }
    host.awaitTasks();
    System.exit(0);
  }
}
