/*
 * Callbacks for package added, removed, changed and replaced events, each given the package name
 * and the event sink to report to.
 */
package app.packages;

import io.flutter.plugin.common.EventChannel;

public interface PackageEventListener {

  public void onAdded(String packageName, EventChannel.EventSink eventSink);

  public void onRemoved(String packageName, EventChannel.EventSink eventSink);

  public void onChanged(String packageName, EventChannel.EventSink eventSink);

  public void onReplaced(String packageName, EventChannel.EventSink eventSink);
}
