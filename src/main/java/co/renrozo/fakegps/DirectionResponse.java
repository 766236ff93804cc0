/*
 * Gson target for a JSON object {code, msg, data: {points: [{latitude, longitude}]}}. Direction
 * and LocationInfo are the nested levels, filled by reflection through the @SerializedName keys.
 */
package co.renrozo.fakegps;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of a direction response with code, msg and data holding the route's points.
 */
public class DirectionResponse {

    @SerializedName("code")
    private int mCode;
    @SerializedName("msg")
    private String mMsg;
    /**
     * getmData returns null when the JSON data is null or missing, so the code field tells which
     * case applies.
     */
    @SerializedName("data")
    private Direction mData;

    public int getCode() {
        return mCode;
    }

    public String getMsg() {
        return mMsg;
    }

    public Direction getmData() {
        return mData;
    }

    public static class Direction {
        @SerializedName("points")
        private List<LocationInfo> mPoints;

        public List<LocationInfo> getPoints() {
            return mPoints;
        }
    }

    public static class LocationInfo {
        /**
         * A point that lacks latitude or longitude in the JSON gets 0.0 for that coordinate.
         */
        @SerializedName("latitude")
        private double mLatitude;
        @SerializedName("longitude")
        private double mLongitude;

        public double getLatitude() {
            return mLatitude;
        }

        public double getLongitude() {
            return mLongitude;
        }
    }
}
