/*
 * Holds the permission name string under the nested permission class.
 */
package com.fenvaro.myshape;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.fenvaro.myshape.permission.C2D_MESSAGE";
  }
}
