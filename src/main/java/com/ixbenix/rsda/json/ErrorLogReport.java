/*
 * Two-string payload of a log text and a device id. The snake_case field names match the keys in
 * the sample JSON below, while the accessors use camelCase names.
 */
package com.ixbenix.rsda.json;

public class ErrorLogReport {

    /*
            {"report_log":"ERROR Log","device_id":"1234545454"}
     */

    private String report_log;

    private String device_id;

    public String getReportLog() {
        return report_log;
    }

    public void setReportLog(String report_log) {
        this.report_log = report_log;
    }

    public String getDeviceId() {
        return device_id;
    }

    public void setDeviceId(String device_id) {
        this.device_id = device_id;
    }
}
