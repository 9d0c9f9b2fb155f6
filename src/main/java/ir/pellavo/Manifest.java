/*
 * Holds the custom C2D message permission name as a nested string constant.
 */
package ir.pellavo;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "ir.pellavo.app.permission.C2D_MESSAGE";
  }
}
