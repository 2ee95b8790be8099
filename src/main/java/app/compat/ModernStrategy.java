/*
 * Empty DeviceStrategy returned for SDK 26 and above, or an unknown SDK.
 */
package app.compat;

import app.strategy.DeviceStrategy;

public final class ModernStrategy implements DeviceStrategy {
   ModernStrategy() {
   }
}
