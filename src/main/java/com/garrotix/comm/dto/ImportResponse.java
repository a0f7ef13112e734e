/*
 * Import result whose status string is tested by four predicates against fixed values. A null or
 * unrecognized status makes all four return false.
 */
package com.garrotix.comm.dto;

public class ImportResponse {

    private static final String STATUS_OK = "ok";
    private static final String STATUS_FAIL = "fail";
    private static final String STATUS_DATE_TIME_FORMAT_FAIL = "datetime_format_fail";
    private static final String STATUS_FILE_FORMAT_FAIL = "file_format_fail";

    public String status;
    public int count;
    public String dateTimeFormat;
    public String fileName;
    public String source;
    public String sourceBrand;

    public boolean isOK() {
        // Calling equals on the constant keeps a null status from throwing.
        return STATUS_OK.equals(status);
    }
    public boolean isFail() {
        return STATUS_FAIL.equals(status);
    }
    public boolean isDateTimeFormatFail() {
        return STATUS_DATE_TIME_FORMAT_FAIL.equals(status);
    }
    public boolean isFileFormatFail() {
        return STATUS_FILE_FORMAT_FAIL.equals(status);
    }
}
