/*
 * Upload callbacks, fired in order: before and after preparation, before upload, progress counts,
 * after upload.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.firmware;

public interface FirmwareUploadProgress {
    void onBeforePrepareUpload();
    void onAfterPrepareUpload();

    void onBeforeUpload();
    void onUploading(int uploaded, int total);
    void onAfterUpload();
}
