/*
 * Holds one SMS message as public fields for BackpAdapter to write to the backup table or the
 * system SMS provider; uri and readTime start null unless assigned.
 */
package com.weldenia.data;

public class SMSDetail {

    public String uri;
    public long date = 0;
    public int _id = 0;
    public String odate = "";
    public String otime = "";
    public String readTime;
    public String body = "";
    public String number = "";
    public String address = "";
    public String type = "";
    public int locked = 0;
    public String service_center = "";
    public String subject = "";
    public int read;
    public int count = 0;
}
