/*
 * Empty DeviceStrategy that CompatProvider returns when the reported SDK is below 26.
 */
package app.compat;

import app.strategy.DeviceStrategy;

public final class LegacyStrategy implements DeviceStrategy {
   LegacyStrategy() {
   }
}
