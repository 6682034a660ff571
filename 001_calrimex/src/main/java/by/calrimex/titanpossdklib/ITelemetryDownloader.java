/*
 * Single method returning downloaded telemetry content as a String.
 */
package by.calrimex.titanpossdklib;

public interface ITelemetryDownloader {
    String DownloadTelemetry();
}
