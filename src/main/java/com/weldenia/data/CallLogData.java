/*
 * Holds one call-log entry as public strings, each starting empty rather than null.
 */
package com.weldenia.data;

public class CallLogData {

    public String number = "";
    public String calltype = "";
    public String datetext = "";
    public String datelong = "";
    public String displayname = "";
    public String duration = "";
    public String cachenumbertype = "";
}
