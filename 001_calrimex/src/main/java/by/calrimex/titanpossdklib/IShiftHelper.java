/*
 * Reports whether a shift is open; it gates time synchronization.
 */
package by.calrimex.titanpossdklib;

public interface IShiftHelper {
    boolean isShiftOpened();
}
