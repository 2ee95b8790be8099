/*
 * Converts an ADVModel (op code, network id, sn, MAC-address int, product and firmware ids, nine
 * param bytes, two CRC bytes) to and from six tagged 4-byte groups, in two layouts. encoder packs
 * the fields into 32-bit words whose fields cross byte borders, and decoder reads the 29-byte form
 * that encoder(ADVModel) returns. encoderAdvModel builds byte-aligned rows with a header byte per
 * row, and decoderAdvModel reads that layout once each group is byte-reversed. Both decoders
 * return null unless the network id is in the filter list. All methods are static and share no
 * state.
 */
package com.welrerio.hagallbjarkan.protocol.nonconnect;

import androidx.core.util.Consumer;

import com.welrerio.hagallbjarkan.utils.ConvertUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class ProtocolAnalyser {

    private static final String TAG = ProtocolAnalyser.class.getName();

    //crc here only uses the sum of the data bytes
    private static byte[] createCRC(byte[][] data) {
        int sum = 0;
        for (byte[] datum : data) {
            for (byte b : datum) {
                // Masking adds each byte as 0 to 255, so a byte such as 0xF0 counts as 240, not
                // -16.
                int value = b & 0xff;
                sum += value;
            }
        }
        // Only the low 16 bits of the sum are kept, so carries past 0xFFFF are lost; for example,
        // a sum of 0x11234 gives {0x12, 0x34}.
        int hi = (sum & 0xff00) >> 8;
        int lo = sum & 0xff;
        byte[] crc = new byte[]{(byte) hi, (byte) lo};
        return crc;
    }

    public static ADVModel decoder(byte[] data, List<Integer> filterList) {
        // Returns null for fewer than 29 bytes or when byte 4 is not 5; encoder(ADVModel) writes
        // 0x05 at that index before its six words.
        if (data == null || data.length < 29) return null;
        int advType = data[4] & 0xff;
        if (advType != 5) return null;
        // Reads the caller's array as it is, without reordering its bytes.
        System.out.println(ConvertUtil.byte2HexStr(data,data.length));
        byte partOpCode = data[5];
        byte partOpCode2 = data[6];
        // Bits 1 to 5 come from the low five bits of data[5], and bit 0 comes from the top bit of
        // data[6]; for example, 0x2A and 0x80 give (0x0A << 1) | 1 = 0x15.
        byte operationCode = (byte) ((partOpCode & 0x1f) << 1 | (partOpCode2 & 0x80) >> 7);
        int partNetworkId = (partOpCode2 & 0x7f) << 17;
        int partNetworkId1 = ((data[7] & 0xff) << 9);
        int partNetworkId2 = ((data[8] & 0xff) << 1);
        int partNetworkId3 = (data[9] & 0x10) >> 4;
        // This assembles a 24-bit id: bits 17 to 23 from data[6], 9 to 16 from data[7], 1 to 8
        // from data[8], and bit 0 from bit 4 of data[9].
        int networkId = partNetworkId | partNetworkId1 | partNetworkId2 | partNetworkId3;
        // A null or empty filter list rejects every packet.
        if (!filterId(networkId, filterList)) {
            return null;
        }
        int partSn = (data[9] & 0xf) << 4 | (data[10] & 0xf0) >> 4;
        // The MAC int is spread over data[10] to data[14]; its top four bits come from the low
        // nibble of data[10].
        int partMac = (data[10] & 0xf) << (4 + 12 + 12);
        int partMac1 = (data[11] & 0xff) << 20;
        int partMac2 = (data[12] & 0xff) << 12;
        int partMac3 = (data[13] & 0x1f) << 7;
        int partMac4 = (data[14] & 0xfe) >> 1;
        int macAddress = partMac | partMac1 | partMac2 | partMac3 | partMac4;
        int partProductId = (data[14] & 0x1) << 15;
        int partProductId1 = (data[15] & 0xff) << 7;
        int partProductId2 = (data[16] & 0xfe) >> 1;
        int productIdAndFirmwareId = partProductId | partProductId1 | partProductId2;
        int partParam = (data[16] & 1) << 7;
        int partParam1 = (data[17] & 0x1f) << 2;
        int partParam2 = (data[18] & 0xd0) >> 6;
        byte param1 = (byte) (partParam | partParam1 | partParam2);
        byte param2 = (byte) ((data[18] & 0x3f) << 2 | (data[19] & 0xd0) >> 6);
        byte param3 = (byte) ((data[19] & 0x3f) << 2 | (data[20] & 0xd0) >> 6);
        byte param4 = (byte) ((data[20] & 0x3f) << 2 | (data[21] & 0x18) >> 3);
        byte param5 = (byte) ((data[21] & 0x7) << 5 | (data[22] & 0xf8) >> 3);
        byte param6 = (byte) ((data[22] & 0x7) << 5 | (data[23] & 0xf8) >> 3);
        byte param7 = (byte) ((data[23] & 0x7) << 5 | (data[24] & 0xf8) >> 3);
        byte param8 = (byte) ((data[24] & 0x7) << 5 | (data[25] & 0x1f));
        byte param9 = data[26];
        byte[] param = new byte[]{param1, param2, param3, param4, param5, param6, param7, param8, param9};
        // The CRC bytes are copied as received and are not checked against the payload.
        byte crc1 = data[27];
        byte crc2 = data[28];
        byte[] crc = new byte[]{crc1, crc2};

        ADVModel model = new ADVModel();
        model.setOpCode(operationCode);
        model.setNetworkId(networkId);
        model.setSn(partSn & 0xff);
        model.setMacAddress(macAddress);
        model.setProductId((productIdAndFirmwareId&0xfff0)>>4);
        model.setFirmwareId(productIdAndFirmwareId&0xf);
        model.setParam(param);
        model.setCrc(crc);
        System.out.println(model.toString() + " toString");
        return model;
    }


    public static ADVModel decoderAdvModel(byte[] scanData, List<Integer> filterList) {
        if (scanData == null || scanData.length <26) return null;
        // The copy keeps the in-place reverseByte call from changing the caller's scan array.
        byte[] data = Arrays.copyOf(scanData,scanData.length);
        reverseByte(data);
        // the first byte of each 4-byte group carries op code, sn and param bits
        byte pa = data[2];
        byte pb = data[6];
        byte pc = data[10];
        byte pd = data[14];
        byte pe = data[18];
        byte pf = data[22];

        // Each group header holds one op-code bit in bit 4; pa gives bit 5 down to pf giving bit
        // 0, so a 0x10 in pa alone yields 0x20.
        int operation_code = 0;
        operation_code = (pf & 0x10)>>4;
        operation_code |= (pe & 0x10)>>3;
        operation_code |= (pd & 0x10)>>2;
        operation_code |= (pc & 0x10)>>1;
        operation_code |= (pb & 0x10);
        operation_code |= (pa & 0x10)<<1;

        int networkId = 0;
        // After reversal, indices 2 to 25 hold encoderAdvModel's rows in order, so data[3..5] is
        // the big-endian 24-bit network id.
        networkId = ((data[3]&0xFF)<<16) |((data[4]&0xFF)<<8 )| (data[5]&0xFF) ;
        if (!filterId(networkId,filterList)){
            return null;
        }

        // The high nibble of sn is in the low four bits of pa, and the low nibble is in pb.
        int sn = 0;
        sn = (pa&0xf)<<4;
        sn |= (pb &0xf);

        // data[10] is skipped because it is the third group's header, so the fourth MAC byte is
        // data[11].
        int mac = 0;
        mac = (data[7] &0xFF)<<24;
        mac |= (data[8]&0xFF)<< 16;
        mac |= (data[9] & 0xFF)<<8;
        mac |=( data[11] &0xFF);

        int product_id = (data[12]&0xFF) <<4;
        product_id|=((data[13] &0xf0) >>4);
        int firmware_id = (data[13]&0xf);

        // param[0] and param[1] are rebuilt from the low nibbles of headers pc to pf, and the
        // other seven are whole body bytes.
        byte[] param = new byte[9];
        param[0] = (byte)((pc&0xf)<<4|(pd&0xf));
        param[1] = (byte)((pe&0xf)<<4|(pf&0xf));
        param[2] =data[15] ;
        param[3] =data[16] ;
        param[4] =data[17] ;
        param[5] =data[19] ;
        param[6] =data[20] ;
        param[7] =data[21] ;
        param[8] =data[23] ;


        ADVModel model = new ADVModel();
        model.setOpCode((byte)operation_code);
        model.setNetworkId(networkId);
        model.setSn((byte)sn&0xff);
        model.setMacAddress(mac);
        model.setProductId(product_id);
        model.setFirmwareId(firmware_id);
        model.setParam(param);
        model.setCrc(new byte[]{data[24],data[25]});

        return model;
    }


    public static void encoder(ADVModel model, Consumer<String> advData) {
        // The network id is limited to 24 bits; bits 1 to 23 go in the low 23 bits of the first
        // word, and bit 0 goes into bit 28 of the second word.
        int networkId29 = ((model.getNetworkId() & 0xFFFFFF) >> 1);
        int operationCode6 = (model.getOpCode() & 0x3F);
        int networkId1 = (model.getNetworkId() & 0x01);
        int sn8 = model.getSn() & 0xff;
        // This holds the top 20 bits of the MAC int, and the unsigned shift keeps a negative MAC
        // from filling with ones.
        int productId12 = (model.getMacAddress() & 0xFFFFF000) >>> 12;
        int mac21_32 = model.getMacAddress() & 0xFFF;
        int productId1 = (model.getProductId() & 0xFFF) >> 4;
        int firmwareId = model.getFirmwareId() & 0x0F;
        int productId2 = (model.getProductId() & 0x0F) << 4;

        byte[] param = model.getParam();

        // crc[1] becomes the high byte and crc[0] the low byte; the call throws if getParam() has
        // fewer than nine entries or getCrc() has fewer than two.
        int crc37_40 = ((model.getCrc()[1] & 0xFF) << 8) | (model.getCrc()[0]&0xFF);
        // Each word carries a tag in bits 29 to 31 (0x2, 0x4, 0x6, 0x8, 0xA, then 0xC), and the
        // fields fill bits 0 to 28 from high to low.
        int[] bytes = new int[]{
                networkId29 | operationCode6 << 23 | 0x20000000,
                networkId1 << 28 | sn8 << 20 | productId12 | 0x40000000,
                mac21_32 << 17 | 0x60000000 | productId1 << 9 | (productId2 | firmwareId) << 1 | (param[8] & 0x80) >> 7,
                (param[8] & 0x7F) << 22 | 0x80000000 | (param[7] & 0xFF) << 14 | (param[6] & 0xFF) << 6 | (param[5] & 0xFD) >> 2,
                (param[5] & 0x03) << 27 | 0xA0000000 | (param[4] & 0xFF) << 19 | (param[3] & 0xFF) << 11 | (param[2] & 0xFF) << 3 | (param[1] & 0xE0) >> 5,
                (param[1] & 0x1F) << 24 | 0xC0000000 | (param[0] & 0xFF) << 16 | crc37_40
        };

        // The consumer is called six times, once per word, with the word's four big-endian bytes
        // as a hex string.
        for (int aByte : bytes) {
            byte[] array = ByteBuffer.allocate(4).putInt(aByte).array();
            advData.accept(ConvertUtil.byte2HexStr(array, array.length));
        }
    }

    public static byte[][] encoderAdvModel(ADVModel model) {
        byte operation_code = model.getOpCode();
        // A param array shorter than nine is zero-padded and a null one is replaced, both by
        // writing back into the model, so the caller's model changes; longer arrays are kept, and
        // entries past index 8 are ignored.
        if (model.getParam() != null && model.getParam().length <9) {
            int length = model.getParam().length;
            byte[] mParams = new byte[9];
            System.arraycopy(model.getParam(), 0, mParams, 0, length);
            model.setParam(mParams);
        }else if (model.getParam() == null) {
            model.setParam(new byte[9]);
        }
        byte[][] bytes = new byte[6][4];

        // Each row's first byte is a 3-bit tag (0x20 to 0xC0), one op-code bit moved to bit 4, and
        // a nibble; for example, op 0x20 and sn 0x5A give 0x10 | 0x20 | 0x05 = 0x35.
        byte temp = 0;
        temp = (byte) ((operation_code & 0x20) >> 1);
        temp |= (byte) 0x20;

        temp |= (byte) ((model.getSn() & 0xF0) >> 4);
        bytes[0][0] = temp;
        bytes[0][1] = (byte) ((model.getNetworkId() & 0xFF0000) >> 16);
        bytes[0][2] = (byte) ((model.getNetworkId() & 0xFF00) >> 8);
        bytes[0][3] = (byte) (model.getNetworkId() & 0xFF);

        temp = (byte) ((operation_code & 0x10));
        temp |= (byte) 0x40;
        temp |= (byte)(model.getSn() & 0x0F) ;
        bytes[1][0] = temp;
        bytes[1][1] = (byte) ((model.getMacAddress() & 0xFF000000) >> 24);
        bytes[1][2] = (byte) ((model.getMacAddress() & 0xFF0000) >> 16);
        bytes[1][3] = (byte) ((model.getMacAddress() & 0xFF00) >> 8);

        temp = (byte) ((operation_code & 0x08) << 1);
        temp |= 0x60;
        temp |= (byte)((model.getParam()[0]&0xf0) >> 4);
        bytes[2][0] = temp;
        bytes[2][1] = (byte) ((model.getMacAddress()& 0xff));
        bytes[2][2] = (byte)((0xff0 & model.getProductId()) >> 4);
        bytes[2][3] = (byte)(((model.getProductId() & 0x0F) << 4) | (model.getFirmwareId() & 0x0F));

        temp = (byte) ((operation_code & 0x04) << 2);
        temp |= (byte) 0x80;
        temp |= (byte)(model.getParam()[0]&0xf) ;
        bytes[3][0] = temp;
        bytes[3][1] = model.getParam()[2];
        bytes[3][2] = model.getParam()[3];
        bytes[3][3] = model.getParam()[4];

        temp = (byte) ((operation_code & 0x02) << 3);;
        temp |= 0xA0;
        temp |= (byte)((model.getParam()[1]&0xf0) >> 4);
        bytes[4][0] = temp;
        bytes[4][1] = model.getParam()[5];
        bytes[4][2] = model.getParam()[6];
        bytes[4][3] = model.getParam()[7];

        temp = (byte) ((operation_code & 0x01) << 4);
        temp |= 0xC0;
        temp |= (byte)(model.getParam()[1]&0xf) ;
        bytes[5][0] = temp;
        bytes[5][1] = model.getParam()[8];
        // The sum runs before bytes[5][2] and bytes[5][3] are set, so those two zero bytes add
        // nothing to it.
        byte[] crc = createCRC(bytes);
        bytes[5][2] = crc[0];
        bytes[5][3] = crc[1];

        return bytes;
    }

    private static boolean filterId(int id, List<Integer> filterList) {
        if (filterList != null)
            for (Integer i : filterList) {
                // Each element is unboxed for the comparison; the loop returns on the first match,
                // and duplicates have no effect.
                if (i == id) {
                    return true;
                }
            }
        return false;
    }

    // reverses the byte order of six 4-byte groups starting at index 2
    public static void reverseByte(byte[] array) {
        // The array needs at least 26 bytes, because the groups cover indices 2 to 25 and indices
        // 0 and 1 stay in place.
        int offset =2,len =4;
        int temp = 0;
        int head = offset, tail = offset + len - 1;
        for (int j = 0; j < 6; j++) {
            // head moves up and tail moves down, so each group of four needs two swaps; for
            // example, A B C D becomes D C B A.
            for (int i=head ;i<tail;i++ ){
                temp = array[tail];
                array[tail] = array[i];
                array[i] = (byte) temp;
                tail--;
            }
            head = head + len;
            tail = head + len - 1;
        }
    }


    public static byte[] encoder(ADVModel model) {
        int networkId29 = ((model.getNetworkId() & 0xFFFFFF) >> 1);
        int operationCode6 = (model.getOpCode() & 0x3F);
        int networkId1 = (model.getNetworkId() & 0x01);
        int sn8 = model.getSn() & 0xff;
        int productId12 = (model.getMacAddress() & 0xFFFFF000) >>> 12;
        int mac21_32 = model.getMacAddress() & 0xFFF;
        int productId1 = (model.getProductId() & 0xFFF) >> 4;
        int firmwareId = model.getFirmwareId() & 0x0F;
        int productId2 = (model.getProductId() & 0x0F) << 4;

        byte[] param = model.getParam();

        int crc37_40 = ((model.getCrc()[1] & 0xFF) << 8) | (model.getCrc()[0]&0xFF) ;
        // These words match encoder(ADVModel, Consumer) except the last tag, which here is
        // 0xE0000000 instead of 0xC0000000.
        int[] bytes = new int[]{
                networkId29 | operationCode6 << 23 | 0x20000000,
                networkId1 << 28 | sn8 << 20 | productId12 | 0x40000000,
                mac21_32 << 17 | 0x60000000 | productId1 << 9 | (productId2 | firmwareId) << 1 | (param[8] & 0x80) >> 7,
                (param[8] & 0x7F) << 22 | 0x80000000 | (param[7] & 0xFF) << 14 | (param[6] & 0xFF) << 6 | (param[5] & 0xFD) >> 2,
                (param[5] & 0x03) << 27 | 0xA0000000 | (param[4] & 0xFF) << 19 | (param[3] & 0xFF) << 11 | (param[2] & 0xFF) << 3 | (param[1] & 0xE0) >> 5,
                (param[1] & 0x1F) << 24 | 0xE0000000 | (param[0] & 0xFF) << 16 | crc37_40
        };

        // The five header bytes plus six 4-byte words fill the 29-byte buffer exactly, so putInt
        // never overflows, and index 4 holds the 0x05 that decoder requires.
        ByteBuffer buffer = ByteBuffer.allocate(29).put(new byte[]{0x00, 0x00, 0x00, 0x00, 0x05});
        for (int aByte : bytes) {
            buffer.putInt(aByte);
        }
        return buffer.array();
    }
}
