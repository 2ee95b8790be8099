/*
 * UUID constants for the light's two GATT services and their write and notify characteristics.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import java.util.UUID;

/**
 * GATT services of a connectable light: the message service (commands, replies and state pushes)
 * and the firmware-update service. Each has a write characteristic and a notify characteristic.
 */
public class Service {

    /**
     * The Bluetooth base UUID suffix: each UUID below is a 16-bit id expanded with it, so fff0
     * becomes 0000fff0-0000-1000-8000-00805f9b34fb.
     */
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";

    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0" + BASE);
    public static final UUID WRITE_UUID = UUID.fromString("0000fff1" + BASE);
    public static final UUID READ_UUID = UUID.fromString("0000fff2" + BASE);

    public static final UUID OTA_SERVICE_UUID = UUID.fromString("0000fee0" + BASE);
    public static final UUID OTA_WRITE_UUID = UUID.fromString("0000fee1" + BASE);
    public static final UUID OTA_READ_UUID = UUID.fromString("0000fee2" + BASE);
}
