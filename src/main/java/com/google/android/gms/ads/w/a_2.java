/*
 * Holds seven public static final int constants, s1 to s7, in a final class for other code to
 * reference by name.
 */
package com.google.android.gms.ads.w;

/**
 * Resource identifiers.
 */
public final class a_2 {
  public static final int s1 =  2131558451;
  public static final int s2 =  2131558452;
  public static final int s3 =  2131558453;
  public static final int s4 =  2131558454;
  public static final int s5 =  2131558455;
  public static final int s6 =  2131558456;
  public static final int s7 =  2131558457;
}
