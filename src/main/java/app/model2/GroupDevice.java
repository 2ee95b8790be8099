/*
 * Holds the id, name and MAC address of one device in a group; LocalGroup.toServiceInfo reads its
 * fields directly because both share this package.
 */
package app.model2;

public class GroupDevice {
    String uniId;
    String name;
    String macAddress;

    public String getMacAddress() {

        return this.macAddress;
    }

    public String getName() {

        return this.name;
    }
    public String getUniId() {
        return this.uniId;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUniId(String uniId) {
        this.uniId = uniId;
    }
}
