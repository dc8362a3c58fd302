/*
 * UUIDs of the rotator's GATT service and of its write and notify characteristics.
 */
package app.pivo.protocol;

import java.util.UUID;

public interface BleUuids {

    UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000ff07-0000-1000-8000-00805f9b34fb");
    UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    UUID SERVICE_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
}
