/*
 * Mutable holder pairing a text description, empty by default, with an integer code that starts at
 * zero, read and written through plain getters and setters.
 */
package com.weldenia.utills;

public class BasicResponse {
    private String mDescription = "";
    private int mCode;

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String desc) {
        this.mDescription = desc;
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        this.mCode = code;
    }

}
