/*
 * Wraps Sko.writeDocument, keeping the Sko's last error text; after each successful write it asks
 * an optionally registered IShiftStateWriter to persist state.
 */
package by.calrimex.titanpossdklib;

import by.calrimex.jskotools.Sko;
import by.calrimex.skodocumens.SkoDocumentBase;

public class SkoWriter {

    private final Sko mSko;
    private IShiftStateWriter mShiftStateWriter = null;
    public SkoWriter(Sko sko) {
        mSko = sko;
    }

    public void registerShiftStateWriter(IShiftStateWriter shiftStateWriter) {
        mShiftStateWriter = shiftStateWriter;
    }

    public String getLastError() {
        return mLastError;
    }

    private String mLastError = "";

    public boolean writeDocument(SkoDocumentBase document) {
        boolean res = mSko.writeDocument(document);
        // The error text is copied after every write, whether it succeeds or fails.
        mLastError = mSko.getLastError();

        if (res && (mShiftStateWriter != null)) {
            mShiftStateWriter.saveToPersistent();
        }

        return res;
    }
}
