// Stands in for Zebra's printer SDK, which no registry serves. This machine has no Bluetooth radio,
// so a valid address reaches the printer stand-in at the setting zebra.standin.
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;

public class BluetoothConnectionInsecure extends TcpConnection {
    private final String macAddress;

    public BluetoothConnectionInsecure(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public void open() throws ConnectionException {
        if (!BluetoothAdapter.checkBluetoothAddress(macAddress))
            throw new ConnectionException("Not a Bluetooth address: " + macAddress);
        super.open();
    }
}
