/*
 * Declares the backend calls. requestaccess posts a push token to ask for a client key. direction
 * fetches a route between two places and sends the key in the Client-Key header. notice says
 * whether an announcement is active.
 */
package co.renrozo.fakegps;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface Endpoints {
    @POST("/requestaccess")
    Call<BaseResponse> requestClientKey(@Body TokenRequest tokenRequest);

    @GET("/direction/{origin}/{destination}")
    Call<DirectionResponse> getDirection(@Header("Client-Key") String accessToken, @Path("origin") String origin, @Path("destination") String destination);

    @GET("/notice")
    Call<NotificationResponse> checkNotify();
}
