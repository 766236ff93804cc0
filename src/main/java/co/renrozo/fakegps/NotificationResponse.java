/*
 * Holds a reply parsed by Gson with a code, a message and a boolean data flag; getmData reads a
 * missing or null "data" as false.
 */
package co.renrozo.fakegps;

import com.google.gson.annotations.SerializedName;

public class NotificationResponse {

    @SerializedName("code")
    private int mCode;
    @SerializedName("msg")
    private String mMsg;
    @SerializedName("data")
    private Boolean mData;

    public int getmCode() {
        return mCode;
    }

    public String getmMsg() {
        return mMsg;
    }

    public Boolean getmData() {
        return mData == null ? false : mData;
    }
}
