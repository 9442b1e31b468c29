package com.lantevo.scasmartcarassistant;

/**
 * Holds the app's package-qualified permission name as a compile-time constant.
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.lantevo.scasmartcarassistant.permission.C2D_MESSAGE";
  }
}
