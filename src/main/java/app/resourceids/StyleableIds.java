/*
 * Holds plain int values and int arrays as public static fields, read by other code without an
 * instance. No field is final, so any code can reassign a field or overwrite an array element, and
 * every later reader sees the change. In each non-empty array the values are listed in increasing
 * order. Many arrays share entries with other arrays, and styleableAttrs08 and styleableAttrs35
 * hold exactly the same values.
 */
package app.resourceids;

public abstract class StyleableIds {
    /**
     * enumValueR to enumValueT run 0, 1, 2. A second run starts at unsetV with 0 and goes up by
     * one to enumValue11 at 11, so unsetV equals enumValueR, enumValueW equals enumValueS and
     * enumValueX equals enumValueT.
     */
    public static int enumValueR = 0;
    public static int enumValueS = 1;
    public static int enumValueT = 2;
    public static int unsetV = 0;
    public static int enumValueW = 1;
    public static int enumValueX = 2;
    public static int enumValueY = 3;
    public static int enumValueZ = 4;
    public static int enumValue05 = 5;
    public static int enumValue06 = 6;
    public static int enumValue07 = 7;
    public static int enumValue08 = 8;
    public static int enumValue09 = 9;
    public static int enumValue10 = 10;
    public static int enumValue11 = 11;

    /**
     * Five of the six values in styleableAttrs05 also appear here, all except 2130968792;
     * styleableAttrs39 repeats the six consecutive values 2130968830 to 2130968835 from this
     * array.
     */
    public static int[] styleableAttrs01 = {
            2130968661, 2130968668, 2130968669, 2130968830, 2130968831,
            2130968832, 2130968833, 2130968834, 2130968835, 2130968873,
            2130968893, 2130968894, 2130968919, 2130969012, 2130969019,
            2130969025, 2130969026, 2130969029, 2130969043, 2130969063,
            2130969201, 2130969283, 2130969336, 2130969344, 2130969345,
            2130969541, 2130969545, 2130969637, 2130969649
    };
    /**
     * A one-element array whose value is also the first entry of styleableAttrs25.
     */
    public static int[] styleableAttrs02 = {
            16842931
    };
    public static int[] styleableAttrs03 = {
            16843071
    };
    /**
     * An empty array of length 0: any loop over it runs no times, and any index into it throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] styleableAttrs04 = {};
    public static int[] styleableAttrs05 = {
            2130968661, 2130968668, 2130968792, 2130969012, 2130969545,
            2130969649
    };
    public static int[] styleableAttrs06 = {
            2130968942, 2130969049
    };
    public static int[] styleableAttrs07 = {
            16842994, 2130968715, 2130968716, 2130969189, 2130969190,
            2130969278, 2130969500, 2130969502
    };
    /**
     * Holds the same six values, in the same order, as styleableAttrs35; the two are separate
     * array objects, so writing an element of one leaves the other unchanged.
     */
    public static int[] styleableAttrs08 = {
            16843036, 16843156, 16843157, 16843158, 16843532,
            16843533
    };
    public static int[] styleableAttrs09 = {
            16842960, 16843161
    };
    /**
     * Starts with 16843161, which is also the last value of styleableAttrs09 and the only entry of
     * styleableAttrs36.
     */
    public static int[] styleableAttrs10 = {
            16843161, 16843849, 16843850, 16843851
    };
    public static int[] styleableAttrs11 = {
            16843033, 2130969519, 2130969635, 2130969636
    };
    public static int[] styleableAttrs12 = {
            16843074, 2130969631, 2130969632, 2130969633
    };
    public static int[] styleableAttrs13 = {
            16842804, 16843117, 16843118, 16843119, 16843120,
            16843666, 16843667
    };
    /**
     * Its first value, 16842804, is also the first value of styleableAttrs13. Its last six values
     * are 2130968991, 2130969000, 2130969106, 2130969182, 2130969587 and 2130969615, and
     * styleableAttrs38 ends with the same sequence minus 2130969106 and 2130969182.
     */
    public static int[] styleableAttrs14 = {
            16842804, 2130968655, 2130968656, 2130968657, 2130968658,
            2130968659, 2130968902, 2130968903, 2130968904, 2130968905,
            2130968907, 2130968908, 2130968909, 2130968910, 2130968922,
            2130968969, 2130968991, 2130969000, 2130969106, 2130969182,
            2130969587, 2130969615
    };
    /**
     * The longest array in this class; its value 2130969025 also appears in styleableAttrs01, and
     * 16842926 also appears in styleableAttrs29.
     */
    public static int[] styleableAttrs15 = {
            16842839, 16842926, 2130968596, 2130968597, 2130968598,
            2130968599, 2130968600, 2130968601, 2130968602, 2130968603,
            2130968604, 2130968605, 2130968606, 2130968607, 2130968608,
            2130968610, 2130968611, 2130968612, 2130968613, 2130968614,
            2130968615, 2130968616, 2130968617, 2130968618, 2130968619,
            2130968620, 2130968621, 2130968622, 2130968623, 2130968624,
            2130968625, 2130968626, 2130968627, 2130968628, 2130968633,
            2130968635, 2130968636, 2130968637, 2130968638, 2130968654,
            2130968691, 2130968708, 2130968709, 2130968710, 2130968711,
            2130968712, 2130968718, 2130968719, 2130968741, 2130968750,
            2130968800, 2130968801, 2130968802, 2130968803, 2130968804,
            2130968805, 2130968806, 2130968813, 2130968814, 2130968821,
            2130968845, 2130968890, 2130968891, 2130968892, 2130968895,
            2130968897, 2130968913, 2130968914, 2130968916, 2130968917,
            2130968918, 2130969025, 2130969040, 2130969185, 2130969186,
            2130969187, 2130969188, 2130969191, 2130969192, 2130969193,
            2130969194, 2130969195, 2130969196, 2130969197, 2130969198,
            2130969199, 2130969309, 2130969310, 2130969311, 2130969335,
            2130969337, 2130969393, 2130969395, 2130969396, 2130969397,
            2130969477, 2130969481, 2130969482, 2130969483, 2130969512,
            2130969513, 2130969553, 2130969598, 2130969600, 2130969601,
            2130969602, 2130969604, 2130969605, 2130969606, 2130969607,
            2130969610, 2130969611, 2130969651, 2130969652, 2130969653,
            2130969654, 2130969708, 2130969723, 2130969724, 2130969725,
            2130969726, 2130969727, 2130969728, 2130969729, 2130969730,
            2130969731, 2130969732
    };
    public static int[] styleableAttrs16 = {
            2130968639
    };
    /**
     * Its first value, 16843173, is also the first value of styleableAttrs23.
     */
    public static int[] styleableAttrs17 = {
            16843173, 16843551, 16844359, 2130968640, 2130969102
    };
    public static int[] styleableAttrs18 = {
            16843015, 2130968713, 2130968720, 2130968721
    };
    public static int[] styleableAttrs19 = {
            2130968651, 2130968652, 2130968675, 2130968799, 2130968906,
            2130969005, 2130969511, 2130969619
    };
    /**
     * Seven consecutive values, from 2130968992 to 2130968998.
     */
    public static int[] styleableAttrs20 = {
            2130968992, 2130968993, 2130968994, 2130968995, 2130968996,
            2130968997, 2130968998
    };
    public static int[] styleableAttrs21 = {
            16844082, 16844083, 16844095, 16844143, 16844144,
            2130968990, 2130968999, 2130969000, 2130969001, 2130969677
    };
    public static int[] styleableAttrs22 = {
            16843165, 16843166, 16843169, 16843170, 16843171,
            16843172, 16843265, 16843275, 16844048, 16844049,
            16844050, 16844051
    };
    public static int[] styleableAttrs23 = {
            16843173, 16844052
    };
    public static int[] styleableAttrs24 = {
            16842927, 16842948, 16843046, 16843047, 16843048,
            2130968894, 2130968896, 2130969242, 2130969495
    };
    public static int[] styleableAttrs25 = {
            16842931, 16842996, 16842997, 16843137
    };
    public static int[] styleableAttrs26 = {
            16843436, 16843437
    };
    /**
     * Five of its six values also appear in styleableAttrs28; only 16843232 does not.
     */
    public static int[] styleableAttrs27 = {
            16842766, 16842960, 16843156, 16843230, 16843231,
            16843232
    };
    public static int[] styleableAttrs28 = {
            16842754, 16842766, 16842960, 16843014, 16843156,
            16843230, 16843231, 16843233, 16843234, 16843235,
            16843236, 16843237, 16843375, 2130968609, 2130968629,
            2130968631, 2130968641, 2130968829, 2130969035, 2130969036,
            2130969292, 2130969493, 2130969656
    };
    public static int[] styleableAttrs29 = {
            16842926, 16843052, 16843053, 16843054, 16843055,
            16843056, 16843057, 2130969341, 2130969539
    };
    public static int[] styleableAttrs30 = {
            16843126, 16843465, 2130969299
    };
    public static int[] styleableAttrs31 = {
            2130969528
    };
    public static int[] styleableAttrs32 = {
            2130969301, 2130969307
    };
    public static int[] styleableAttrs33 = {
            16842970, 16843039, 16843296, 16843364, 2130968785,
            2130968822, 2130968884, 2130969007, 2130969037, 2130969112,
            2130969390, 2130969391, 2130969475, 2130969476, 2130969540,
            2130969549, 2130969710
    };
    /**
     * 16843126 is also in styleableAttrs30, and 2130969336 is also in styleableAttrs01 and
     * styleableAttrs39.
     */
    public static int[] styleableAttrs34 = {
            16842930, 16843126, 16843131, 16843362, 2130969336
    };
    public static int[] styleableAttrs35 = {
            16843036, 16843156, 16843157, 16843158, 16843532,
            16843533
    };
    public static int[] styleableAttrs36 = {
            16843161
    };
    public static int[] styleableAttrs37 = {
            16843044, 16843045, 16843074, 2130969499, 2130969518,
            2130969551, 2130969552, 2130969554, 2130969625, 2130969626,
            2130969627, 2130969660, 2130969667, 2130969668
    };
    public static int[] styleableAttrs38 = {
            16842901, 16842902, 16842903, 16842904, 16842906,
            16842907, 16843105, 16843106, 16843107, 16843108,
            16843692, 16844165, 2130968991, 2130969000, 2130969587,
            2130969615
    };
    public static int[] styleableAttrs39 = {
            16842927, 16843072, 2130968714, 2130968793, 2130968794,
            2130968830, 2130968831, 2130968832, 2130968833, 2130968834,
            2130968835, 2130969201, 2130969202, 2130969235, 2130969243,
            2130969280, 2130969281, 2130969336, 2130969541, 2130969543,
            2130969544, 2130969637, 2130969641, 2130969642, 2130969643,
            2130969644, 2130969645, 2130969646, 2130969647, 2130969648
    };
    public static int[] styleableAttrs40 = {
            16842752, 16842970, 2130969303, 2130969306, 2130969617
    };
    public static int[] styleableAttrs41 = {
            16842964, 2130968670, 2130968671
    };
    /**
     * 16842960 is shared with styleableAttrs09, styleableAttrs27 and styleableAttrs28, and
     * 16842994 is shared with styleableAttrs07.
     */
    public static int[] styleableAttrs42 = {
            16842960, 16842994, 16842995
    };
    /**
     * Three consecutive values, 2130969678 to 2130969680; the next value, 2130969681, is the first
     * entry of styleableAttrs44.
     */
    public static int[] styleableAttrs43 = {
            2130969678, 2130969679, 2130969680
    };
    /**
     * Thirteen consecutive values, from 2130969681 to 2130969693.
     */
    public static int[] styleableAttrs44 = {
            2130969681, 2130969682, 2130969683, 2130969684, 2130969685,
            2130969686, 2130969687, 2130969688, 2130969689, 2130969690,
            2130969691, 2130969692, 2130969693
    };
}
