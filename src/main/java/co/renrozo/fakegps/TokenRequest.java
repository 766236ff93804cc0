/*
 * Gson serializes this as {"push_token": token}. With default Gson settings a null token is left
 * out entirely.
 */
package co.renrozo.fakegps;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the key request: the push token that the client key is sent to.
 */
public class TokenRequest {

    @SerializedName("push_token")
    private String mPushToken;

    public TokenRequest(String pushToken) {
        mPushToken = pushToken;
    }
}
