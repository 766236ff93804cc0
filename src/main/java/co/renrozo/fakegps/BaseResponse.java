/*
 * Gson fills mCode by reflection from the JSON field code; it stays 0 when that field is absent.
 */
package co.renrozo.fakegps;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a response, of which only the code is read.
 */
public class BaseResponse {

    @SerializedName("code")
    private int mCode;

    public int getmCode() {
        return mCode;
    }
}
