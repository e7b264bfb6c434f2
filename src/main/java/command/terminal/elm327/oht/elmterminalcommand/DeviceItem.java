/*
 * Mutable holder of one Bluetooth device's name and address, read through its getters by
 * DeviceAdapter to fill a row; the empty constructor leaves both fields null.
 */
package command.terminal.elm327.oht.elmterminalcommand;

/**
 * One row of the Bluetooth device list: the device's name and address.
 */
public class DeviceItem {
    public String name;
    public String address;

    public DeviceItem() {
    }

    public DeviceItem(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
