/*
 * Persists shift state; SkoWriter calls it after each successful write.
 */
package by.calrimex.titanpossdklib;

public interface IShiftStateWriter {
    void saveToPersistent();
}
