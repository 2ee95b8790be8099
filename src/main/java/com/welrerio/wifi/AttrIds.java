/*
 * Holds static int arrays of ids, each paired with index fields that name positions in it. The
 * static initializer fills them all once, when the class is first used. Callers read an entry as
 * array[indexField], so each index field must stay below the length of its array.
 */
package com.welrerio.wifi;

/**
 * Abstract, with only static members, so it carries no instance state and cannot be created
 * directly with new.
 */
public abstract class AttrIds
{
  /**
   * These fields stay null until the static block runs, and class initialization runs that block
   * before any outside read.
   */
  public static int[] attrs7f040004;
  public static int[] attrs7f0401fa;
  public static int[] attrs7f0401dc;
  public static int[] attrs7f040012;
  public static int[] attrs0101011d;
  public static int[] attrs7f040379;
  public static int[] attrs7f04046f;
  public static int[] attrs7f0401db;
  /**
   * Declared apart from its siblings but set in the same block as them, so its position here has
   * no effect on its value.
   */
  public static int attrs7f0401dbIndex2;
  public static int attrs7f0401faIndex0;
  public static int attrs7f0401faIndex1;
  public static int attrs7f0401faIndex2;
  public static int attrs7f0401faIndex3;
  public static int attrs7f0401faIndex4;
  public static int attrs7f0401faIndex5;
  public static int attrs7f0401faIndex6;
  public static int attrs7f0401faIndex7;
  public static int attrs7f0401faIndex8;
  public static int attrs7f0401faIndex9;
  public static int attrs7f0401faIndex10;
  public static int attrs7f0401faIndex11;
  public static int attrs7f0401faIndex12;
  public static int attrs7f0401faIndex13;
  public static int attrs7f0401faIndex14;
  public static int attrs7f0401faIndex15;
  public static int attrs7f0401faIndex16;
  public static int attrs7f0401faIndex17;
  public static int attrs7f0401faIndex18;
  public static int attrs7f0401faIndex19;
  public static int attrs7f040004Index0;
  public static int attrs7f0401dcIndex0;
  public static int attrs7f0401dcIndex1;
  public static int attrs7f040012Index0;
  public static int attrs0101011dIndex0;
  public static int attrs0101011dIndex1;
  public static int attrs0101011dIndex2;
  public static int attrs0101011dIndex3;
  public static int attrs0101011dIndex4;
  public static int attrs0101011dIndex5;
  public static int attrs0101011dIndex6;
  public static int attrs0101011dIndex7;
  public static int attrs0101011dIndex8;
  public static int attrs7f040379Index0;
  public static int attrs7f040379Index1;
  public static int attrs7f040379Index2;
  public static int attrs7f040379Index3;
  public static int attrs7f040379Index4;
  public static int attrs7f0401dbIndex0;
  public static int attrs7f0401dbIndex1;
  
  /**
   * Runs once per class loader, at first use. Arrays are built before the index fields are set,
   * though no index assignment reads an array.
   */
  static
  {
    attrs7f040004 = new int[1];
    attrs7f040004[0] = 2130968580;
    
    // Twenty entries, each one greater than the one before; reordering them would change what
    // every attrs7f0401faIndexN selects.
    attrs7f0401fa = new int[20];
    attrs7f0401fa[0] = 2130969082;
    attrs7f0401fa[1] = 2130969083;
    attrs7f0401fa[2] = 2130969084;
    attrs7f0401fa[3] = 2130969085;
    attrs7f0401fa[4] = 2130969086;
    attrs7f0401fa[5] = 2130969087;
    attrs7f0401fa[6] = 2130969088;
    attrs7f0401fa[7] = 2130969089;
    attrs7f0401fa[8] = 2130969090;
    attrs7f0401fa[9] = 2130969091;
    attrs7f0401fa[10] = 2130969092;
    attrs7f0401fa[11] = 2130969093;
    attrs7f0401fa[12] = 2130969094;
    attrs7f0401fa[13] = 2130969095;
    attrs7f0401fa[14] = 2130969096;
    attrs7f0401fa[15] = 2130969097;
    attrs7f0401fa[16] = 2130969098;
    attrs7f0401fa[17] = 2130969099;
    attrs7f0401fa[18] = 2130969100;
    attrs7f0401fa[19] = 2130969101;
    
    // Two entries that are not adjacent values, addressed by attrs7f0401dcIndex0 and
    // attrs7f0401dcIndex1.
    attrs7f0401dc = new int[2];
    attrs7f0401dc[0] = 2130969052;
    attrs7f0401dc[1] = 2130969496;
    
    attrs7f040012 = new int[1];
    attrs7f040012[0] = 2130968594;
    
    // Nine entries: the first stands apart from the eight consecutive values after it, and index
    // fields 0 to 8 address all nine.
    attrs0101011d = new int[9];
    attrs0101011d[0] = 16843037;
    attrs0101011d[1] = 2130969405;
    attrs0101011d[2] = 2130969406;
    attrs0101011d[3] = 2130969407;
    attrs0101011d[4] = 2130969408;
    attrs0101011d[5] = 2130969409;
    attrs0101011d[6] = 2130969410;
    attrs0101011d[7] = 2130969411;
    attrs0101011d[8] = 2130969412;
    
    attrs7f040379 = new int[5];
    attrs7f040379[0] = 2130969465;
    attrs7f040379[1] = 2130969466;
    attrs7f040379[2] = 2130969467;
    attrs7f040379[3] = 2130969468;
    attrs7f040379[4] = 2130969469;
    
    // Six consecutive entries; this array gets no index fields below.
    attrs7f04046f = new int[6];
    attrs7f04046f[0] = 2130969711;
    attrs7f04046f[1] = 2130969712;
    attrs7f04046f[2] = 2130969713;
    attrs7f04046f[3] = 2130969714;
    attrs7f04046f[4] = 2130969715;
    attrs7f04046f[5] = 2130969716;
    
    // Three entries that are not consecutive; attrs7f0401dbIndex0 to attrs7f0401dbIndex2 pick them
    // in this order.
    attrs7f0401db = new int[3];
    attrs7f0401db[0] = 2130969051;
    attrs7f0401db[1] = 2130969178;
    attrs7f0401db[2] = 2130969550;
    
    // Each index equals its suffix, e.g. attrs7f0401faIndex19 = 19 is the last slot of the
    // 20-entry array, so growing an array needs a matching new field set here.
    attrs7f0401dbIndex2 = 2;
    attrs7f0401faIndex0 = 0;
    attrs7f0401faIndex1 = 1;
    attrs7f0401faIndex2 = 2;
    attrs7f0401faIndex3 = 3;
    attrs7f0401faIndex4 = 4;
    attrs7f0401faIndex5 = 5;
    attrs7f0401faIndex6 = 6;
    attrs7f0401faIndex7 = 7;
    attrs7f0401faIndex8 = 8;
    attrs7f0401faIndex9 = 9;
    attrs7f0401faIndex10 = 10;
    attrs7f0401faIndex11 = 11;
    attrs7f0401faIndex12 = 12;
    attrs7f0401faIndex13 = 13;
    attrs7f0401faIndex14 = 14;
    attrs7f0401faIndex15 = 15;
    attrs7f0401faIndex16 = 16;
    attrs7f0401faIndex17 = 17;
    attrs7f0401faIndex18 = 18;
    attrs7f0401faIndex19 = 19;
    // Single-entry arrays get only an index 0.
    attrs7f040004Index0 = 0;
    attrs7f0401dcIndex0 = 0;
    attrs7f0401dcIndex1 = 1;
    attrs7f040012Index0 = 0;
    attrs0101011dIndex0 = 0;
    attrs0101011dIndex1 = 1;
    attrs0101011dIndex2 = 2;
    attrs0101011dIndex3 = 3;
    attrs0101011dIndex4 = 4;
    attrs0101011dIndex5 = 5;
    attrs0101011dIndex6 = 6;
    attrs0101011dIndex7 = 7;
    attrs0101011dIndex8 = 8;
    attrs7f040379Index0 = 0;
    attrs7f040379Index1 = 1;
    attrs7f040379Index2 = 2;
    attrs7f040379Index3 = 3;
    attrs7f040379Index4 = 4;
    attrs7f0401dbIndex0 = 0;
    attrs7f0401dbIndex1 = 1;
    
  }
}
