/*
 * Turns Android package broadcasts into PackageEventListener calls, once per registered Flutter
 * event sink. startListening builds one BroadcastReceiver on first use, adds the sink, and
 * registers the receiver. The receiver takes the package name from the intent and picks a notify
 * method by action. Each notify method hands that name and every sink in turn to the listener.
 * stopListening unregisters the receiver and drops all sinks.
 */
package app.packages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.flutter.plugin.common.EventChannel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PackageChangeReceiver {

  private final PackageEventListener listener;
  private BroadcastReceiver receiver;
  /**
   * A HashSet, so adding the same sink twice keeps one copy and each sink gets one call per event.
   */
  private final Set sinks;

  public PackageChangeReceiver(PackageEventListener listener) {
    this.listener = listener;
    this.sinks = new HashSet(1);
  }

  private void createReceiver() {
    this.receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Data strings have the form "package:com.example.app", so removing the prefix leaves the
        // bare name.
        String packageName = intent.getDataString().replace("package:", "");
        // EXTRA_REPLACING is set on the ADDED and REMOVED broadcasts sent during an update, so
        // skipping those reports an update only through ACTION_PACKAGE_REPLACED.
        boolean replacing = intent.getExtras().getBoolean(Intent.EXTRA_REPLACING, false);
        switch (intent.getAction()) {
          case Intent.ACTION_PACKAGE_ADDED:
            if (!replacing) {
              notifyAdded(packageName);
            }
            break;
          case Intent.ACTION_PACKAGE_REPLACED:
            notifyReplaced(packageName);
            break;
          case Intent.ACTION_PACKAGE_CHANGED:
            String[] list = intent.getExtras().getStringArray(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST);
            // Reported only when the changed-component list holds just the package name, meaning
            // the whole package changed; any other list is ignored.
            if (list.length == 1 && list[0].equalsIgnoreCase(packageName)) {
              notifyChanged(packageName);
            }
            break;
          case Intent.ACTION_PACKAGE_REMOVED:
            if (!replacing) {
              notifyRemoved(packageName);
            }
            break;
        }
      }
    };
  }

  void notifyChanged(String packageName) {
    Iterator<EventChannel.EventSink> iterator = sinks.iterator();
    while (iterator.hasNext()) {
      listener.onChanged(packageName, iterator.next());
    }
  }

  void notifyAdded(String packageName) {
    Iterator<EventChannel.EventSink> iterator = sinks.iterator();
    while (iterator.hasNext()) {
      listener.onAdded(packageName, iterator.next());
    }
  }

  void notifyRemoved(String packageName) {
    Iterator<EventChannel.EventSink> iterator = sinks.iterator();
    while (iterator.hasNext()) {
      listener.onRemoved(packageName, iterator.next());
    }
  }

  void notifyReplaced(String packageName) {
    Iterator<EventChannel.EventSink> iterator = sinks.iterator();
    while (iterator.hasNext()) {
      listener.onReplaced(packageName, iterator.next());
    }
  }

  public void startListening(Context context, EventChannel.EventSink events) {
    // The receiver is created once and reused, so later calls add sinks and register the same
    // receiver again.
    if (receiver == null) {
      createReceiver();
    }
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_PACKAGE_ADDED);
    filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
    filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
    filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
    filter.addDataScheme("package");
    sinks.add(events);
    context.registerReceiver(receiver, filter);
  }

  public void stopListening(Context context) {
    if (receiver != null) {
      context.unregisterReceiver(receiver);
    }
    // Sinks are cleared even if no receiver was made; the receiver object is kept for the next
    // startListening.
    sinks.clear();
  }
}
