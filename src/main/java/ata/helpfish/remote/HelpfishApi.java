/*
 * Declares the ticket endpoints as Retrofit methods that return RxJava Observables, so each
 * request runs when it is subscribed to. Paths are relative to the base URL Helpfish.init sets,
 * and @Field parameters go out as URL-encoded form bodies.
 */
package ata.helpfish.remote;

import ata.helpfish.remote.model.RemoteMessage;
import ata.helpfish.remote.model.RemoteTicket;
import ata.helpfish.remote.model.TicketsResultCO;
import ata.helpfish.remote.model.UserDetails;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * The ticket API. The user is the one Helpfish.init names in the request headers; times go both
 * ways in seconds.
 */
public interface HelpfishApi {

    @PUT("users/{user_id}/details/")
    Observable<Void> sendDetails(@Path("user_id") int userId, @Body UserDetails details);

    @FormUrlEncoded
    @POST("tickets/")
    Observable<RemoteTicket> createTicket(@Field("message") String message);

    /**
     * Tickets changed at or after the given time, with the server time to ask from next.
     */
    @GET("tickets/")
    Observable<TicketsResultCO> getTickets(@Query("since") long since);

    @FormUrlEncoded
    @POST("tickets/{ticket_id}/messages/")
    Observable<RemoteMessage> sendMessage(@Path("ticket_id") long ticketId, @Field("content") String content);

    @FormUrlEncoded
    @PUT("tickets/{ticket_id}/last_read/")
    Observable<Void> updateLastReadTime(@Path("ticket_id") Long ticketId, @Field("timestamp") long timestamp);
}
