package co.renrozo.fakegps;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a response with code and msg.
 */
public class BaseResponse {

    @SerializedName("code")
    private int mCode;

    public int getmCode() {
        return mCode;
    }
}
