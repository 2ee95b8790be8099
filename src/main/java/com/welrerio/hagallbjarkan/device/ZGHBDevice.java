/*
 * Turns a raw Bluetooth LE advertisement into a device record. It splits the record into
 * length/type/data structures and reads fixed byte offsets either from a service-data structure
 * paired with a manufacturer-data one, or from a manufacturer-data structure alone. newDevice is
 * the entry point: it returns null for anything that does not match the expected layout, and
 * otherwise fills fields through setDeviceInfo and then setDeviceName. setZGHBDevice copies a
 * freshly parsed record into an existing one, and the Parcelable members carry the parsed fields
 * after the base ones.
 */
package com.welrerio.hagallbjarkan.device;

import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.util.Log;

import androidx.annotation.Keep;

import com.welrerio.hagallbjarkan.utils.ConvertUtil;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

@Keep
public class ZGHBDevice extends BaseDevice {

    private static final String TAG = ZGHBDevice.class.getName();

    /**
     * Advertising data type 9 is the complete local name in the Bluetooth LE format, and a record
     * without it is rejected.
     */
    private static final int NAME_AD_TYPE=9;

    private String deviceName;
    private int sta;
    private int manufacturer;
    private int bleVersion; //广播版本
    private int productId;
    private int firmwareVer;
    private int ledVersion; //LED版本,产品类型
    private int checkKeyFlag;
    private int firmwareFlag;
    private byte[] state;
    private byte[] rfu;
    /**
     * Boxed so that null can mean no icon byte was seen; among the parsing paths, only the
     * service-data path at version 7 or later with a manufacturer block of at least 29 bytes sets
     * it.
     */
    private Integer iconFlag;

    public ZGHBDevice(ScanResult result){
        super(result);
    }

    /**
     * Linear scan that returns the position of the first matching type, or -1; if a type occurs
     * twice, the later copies are never looked at.
     */
    private static int getIndex(List<Integer> dataTypes,int value){
        for (int i=0;i<dataTypes.size();i++){
            if(dataTypes.get(i)==value){
                return i;
            }
        }
        return -1;
    }

    public static ZGHBDevice newDevice(byte[] scanRecord,ScanResult result){
        // Records shorter than 32 bytes are refused before any parsing.
        if((scanRecord==null)||(scanRecord.length<32)){
            return null;
        }
        try{
            int pos=0;
            List<Integer> dataTypes=new LinkedList<>();
            List<byte[]> data=new LinkedList<>();
            // Each structure is a length byte, a type byte and len-1 data bytes, so the next one
            // starts len+1 further on. For example, bytes 02 01 06 give type 0x01 with data {06}
            // and move pos from 0 to 3. A zero length ends the loop, and a length that runs past
            // the buffer throws, which the catch below turns into a null result.
            do {
                int len=scanRecord[pos]&0xff;//长度byte
                if(len==0){
                    break;
                }
                int dt=scanRecord[pos+1]&0xff;//数据类型byte
                byte[] d=new byte[len-1];//去掉自己，剩余数据
                System.arraycopy(scanRecord,pos+2,d,0,len-1);//拷贝len-1长度的byte数组
                dataTypes.add(dt);//添加数据类型
                data.add(d);//添加数据
                pos=pos+len+1;//向前移动
            }while (pos!=scanRecord.length);
            int dc=dataTypes.size();
            int ds=data.size();
            int idx=getIndex(dataTypes,NAME_AD_TYPE);
            if(idx==-1)
                return null;
            if(dc!=ds){
                    return null;
            }
            // Type 0x16 is service data and 0xff is manufacturer-specific data. When service data
            // is present, the device fields come from it, but the manufacturer block is still
            // required and must carry a known id.
            if(dataTypes.contains(0x16)){
                if(dataTypes.contains(0xff)){
                    int idx16=getIndex(dataTypes,0x16);
                    int idx127=getIndex(dataTypes,0xff);
                    byte[] a=(byte[])data.get(idx16);
                    byte[] b=(byte[])data.get(idx127);
                        // Only 16- or 29-byte service data is accepted, which keeps the reads up
                        // to index 15 below in range.
                        if((a.length!=16)&&(a.length!=29)){
                            return null;
                        }
                    int manufacturer1=getManufacturer(a);
                    int manufacturer2=getManufacturer(b);
                    if((manufacturer1==-1)||(manufacturer2==-1)){
                        return null;
                    }else {
                        ZGHBDevice device=new ZGHBDevice(result);
                        setDeviceInfo(device,result.getDevice().getName(),manufacturer1,a);
                        if(device.getBleVersion()>=5){
                            // From version 5, the low two bits of byte 14 hold the key-check flag,
                            // and byte 15 is taken whole as the firmware flag, unlike the five-bit
                            // mask used in the manufacturer-only path.
                            byte b1=(byte)(((byte)a[14])&0b0000_0011);
                            byte b2=(byte)(((byte)a[15])&0xff);
                            device.setCheckKeyFlag(b1);
                            device.setFirmwareFlag(b2);
                            // Version 7 or later takes exactly 24 state bytes starting at index 3
                            // of the manufacturer block, and its last byte, read as a signed value
                            // from -128 to 127, becomes the icon flag; older versions take
                            // everything from index 3 on.
                            if(device.getBleVersion()>=7){
                                byte[] c=new byte[24];
                                System.arraycopy(b,3,c,0,24);
                                device.setState(c);
                                if(b.length>=29){
                                    device.setIconFlag((int)b[b.length-1]);
                                }
                            }else {
                                byte[] c=new byte[b.length-3];
                                System.arraycopy(b,3,c,0,b.length-3);
                                device.setState(c);
                            }
                            // Bytes 27 and 28 of the manufacturer block become rfu only when the
                            // block is long enough to hold them.
                            if(b.length>=29){
                                device.setRfu(new byte[]{b[27],b[28]});
                            }
                        }
                        setDeviceName(dataTypes,data,device);
                        return device;
                    }
                }else{
                    return null;
                }
            }else if(dataTypes.contains(0xff)){
                int idx1=getIndex(dataTypes,0xff);
                if(idx1==-1)
                    return null;
                byte[] b=(byte[])data.get(idx1);
                // Without service data, the manufacturer block must be exactly 29 bytes and is
                // read with the same leading layout.
                if(((b.length!=29)))
                    return null;
                int manufacturer=getManufacturer(b);
                    if(manufacturer==-1){
                        return null;
                    }else {
                        ZGHBDevice device=new ZGHBDevice(result);
                        setDeviceInfo(device,result.getDevice().getName(),manufacturer,b);
                        if(device.getBleVersion()>=5){
                            byte b1=(byte)(((byte)b[14])&0b0000_0011);
                            byte b2=(byte)(((byte)b[15])&0b0001_1111);
                            device.setCheckKeyFlag(b1);
                            device.setFirmwareFlag(b2);
                            // For version 5 or later, bytes 16 to 26 are the 11 state bytes and
                            // bytes 27 to 28 the rfu; earlier versions leave state null and keep
                            // all 13 bytes from index 16 on as rfu.
                            byte[] c=new byte[11];
                            System.arraycopy(b,16,c,0,11);
                            device.setState(c);
                            device.setRfu(new byte[]{b[27],b[28]});
                        }else {
                            byte[] d=new byte[b.length-16];
                            System.arraycopy(b,16,d,0,b.length-16);
                            device.setRfu(d);
                        }
                        setDeviceName(dataTypes,data,device);
                        return device;
                    }
            }else {
                return null;
            }
        }catch (Exception e){
            // Any parse error, such as an index out of range from a malformed record, is logged
            // and ends in the null return below.
            Log.e(TAG,String.valueOf(e.getMessage()));
        }
        return null;
    }

    /**
     * Reads the common leading layout: byte 0 is sta, bytes 1-2 the manufacturer, 3 the version,
     * and 4-9 a six-byte address that replaces the one from the scan. Bytes 10-11 are the product
     * id big-endian (01 2A gives 298), 12 the firmware and 13 the LED version. The system-reported
     * name set here is later replaced by setDeviceName.
     */
    private static void setDeviceInfo(ZGHBDevice device,String name,int manufacturer,byte[] adData){
        device.setDeviceName(name);
        device.setSta(adData[0]&0xff);
        device.setManufacturer(manufacturer);
        device.setBleVersion(adData[3]&0xff);
        device.setMacAddress(ConvertUtil.byte2HexStr(new byte[]{adData[4],adData[5],adData[6],adData[7],adData[8],adData[9]}
                ,6));
        device.setProductId(((adData[10]&0xff)<<8)|adData[11]&0xff);
        device.setFirmwareVer(adData[12]&0xff);
        device.setLedVersion(adData[13]&0xff);
        // From version 6, the top six bits of byte 14 become the firmware high byte: with byte 14
        // = 0x07 and byte 12 = 0x05, (7>>2)<<8 | 5 = 261.
        if((device.getBleVersion()>=6)&&(adData.length>=15)){
            device.setFirmwareVer(((adData[14]&0xff)>>2)<<8|adData[12]&0xff);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public int getBleVersion() {
        return bleVersion;
    }

    public int getCheckKeyFlag() {
        return checkKeyFlag;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getFirmwareFlag() {
        return firmwareFlag;
    }

    public int getFirmwareVer() {
        return firmwareVer;
    }

    public Integer getIconFlag() {
        return iconFlag;
    }

    public int getLedVersion() {
        return ledVersion;
    }

    public int getManufacturer() {
        return manufacturer;
    }

    public int getProductId() {
        return productId;
    }

    public byte[] getRfu() {
        return rfu;
    }

    public int getSta() {
        return sta;
    }

    public byte[] getState() {
        return state;
    }

    public void setBleVersion(int bleVersion) {
        this.bleVersion = bleVersion;
    }

    public void setCheckKeyFlag(int checkKeyFlag) {
        this.checkKeyFlag = checkKeyFlag;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setFirmwareFlag(int firmwareFlag) {
        this.firmwareFlag = firmwareFlag;
    }

    public void setFirmwareVer(int firmwareVer) {
        this.firmwareVer = firmwareVer;
    }

    public void setIconFlag(int iconFlag) {
        this.iconFlag = iconFlag;
    }

    public void setLedVersion(int ledVersion) {
        this.ledVersion = ledVersion;
    }

    public void setManufacturer(int manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setRfu(byte[] rfu) {
        this.rfu = rfu;
    }

    public void setSta(int sta) {
        this.sta = sta;
    }

    public void setState(byte[] state) {
        this.state = state;
    }

    /**
     * setScanResult resets lastTime and takes the address from the scan's device, so setMacAddress
     * must follow it to restore the payload-derived address. The state and rfu arrays are shared
     * with the source, not copied.
     */
    public void setZGHBDevice(ZGHBDevice device){
        setScanResult(device.getResult());
        setMacAddress(device.getMacAddress());
        setStatus(device.isStatus());
        this.deviceName=device.getDeviceName();
        this.sta=device.getSta();
        this.manufacturer=device.getManufacturer();
        this.bleVersion=device.getBleVersion();
        this.productId=device.getProductId();
        this.firmwareVer=device.getFirmwareVer();
        this.ledVersion=device.getLedVersion();
        this.checkKeyFlag=device.getCheckKeyFlag();
        this.firmwareFlag=device.getFirmwareFlag();
        this.state=device.getState();
        this.rfu=device.getRfu();
        this.iconFlag=device.getIconFlag();
    }

    @Override
    public String toString() {
        return "ZGHBDevice{" +
                "deviceName='" + deviceName + '\'' +
                ", sta=" + sta +
                ", manufacturer=" + manufacturer +
                ", bleVersion=" + bleVersion +
                ", productId=" + productId +
                ", firmwareVer=" + firmwareVer +
                ", ledVersion=" + ledVersion +
                ", checkKeyFlag=" + checkKeyFlag +
                ", firmwareFlag=" + firmwareFlag +
                ", state=" + Arrays.toString(state) +
                ", rfu=" + Arrays.toString(rfu) +
                ", iconFlag=" + iconFlag +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.deviceName);
        dest.writeInt(this.sta);
        dest.writeInt(this.manufacturer);
        dest.writeInt(this.bleVersion);
        dest.writeInt(this.productId);
        dest.writeInt(this.firmwareVer);
        dest.writeInt(this.ledVersion);
        dest.writeInt(this.checkKeyFlag);
        dest.writeInt(this.firmwareFlag);
        dest.writeByteArray(this.state);
        dest.writeByteArray(this.rfu);
        if (this.iconFlag == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.iconFlag);
        }
    }

    protected ZGHBDevice(Parcel in) {
        super(in);
        this.deviceName = in.readString();
        this.sta = in.readInt();
        this.manufacturer = in.readInt();
        this.bleVersion = in.readInt();
        this.productId = in.readInt();
        this.firmwareVer = in.readInt();
        this.ledVersion = in.readInt();
        this.checkKeyFlag = in.readInt();
        this.firmwareFlag = in.readInt();
        this.state = in.createByteArray();
        this.rfu = in.createByteArray();
        byte iconFlagNotNull = in.readByte();
        this.iconFlag = iconFlagNotNull == 0 ? null : in.readInt();
    }

    public static final Creator<ZGHBDevice> CREATOR = new Creator<ZGHBDevice>() {
        @Override
        public ZGHBDevice createFromParcel(Parcel source) {
            return new ZGHBDevice(source);
        }

        @Override
        public ZGHBDevice[] newArray(int size) {
            return new ZGHBDevice[size];
        }
    };

    // returns the manufacturer id if it is a known one, else -1
    private static int getManufacturer(byte[] a){
        // Bytes 1 and 2 form a big-endian id. For example, 0x5A and 0x53 give 90*256+83 = 23123,
        // which is in the accepted list and so is returned unchanged.
        int x=((int)a[1]&0XFF)<<8|(int)a[2]&0XFF;
        return ((x==23123)||x==23124||x==23125)
                ||((x==23129)||x==23128)
                ||((x==23130)||x==23126)
                ||((x==23131)||x==23127)
                ||((x==23133))
                ||((x>=23072&&x<=23087))
                ||((x>=23152&&x<=23167))
                ||((x>=23168&&x<=23183))
                ||((x>=23136&&x<=23151))?x:-1;
    }

    /**
     * newDevice has already refused records without a name structure, so this always finds one
     * here and replaces the system-reported name with those bytes decoded in the platform default
     * charset.
     */
    private static void setDeviceName(List<Integer> dt,List<byte[]> da,ZGHBDevice device){
        int idx=getIndex(dt,NAME_AD_TYPE);
        if(idx!=-1){
            byte[] name=da.get(idx);
            device.setDeviceName(new String(name));
        }
    }

}
