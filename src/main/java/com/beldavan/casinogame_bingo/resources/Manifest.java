/*
 * Holds the app's C2D_MESSAGE permission name as a compile-time string constant, grouped by kind.
 */
package com.beldavan.casinogame_bingo.resources;

public final class Manifest {
  public static final class permission {
    /**
     * Permission value for C2D_MESSAGE.
     */
    public static final java.lang.String C2D_MESSAGE = "com.beldavan.casinogame_bingo.permission.C2D_MESSAGE";
  }
}
