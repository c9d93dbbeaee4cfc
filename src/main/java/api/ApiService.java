/*
 * Declares every server call the app makes; ApiClient's Retrofit turns each method into a Call
 * that the caller runs once with execute or enqueue, and enqueue callbacks arrive on the main
 * thread through that Retrofit's executor. That Retrofit has no converter factory, so a body must
 * be a ready RequestBody or multipart parts, and every reply comes back as a raw ResponseBody that
 * the caller reads itself. Relative paths have no leading slash, so they resolve under the api_url
 * base, while methods with a Url parameter take their whole address from the caller.
 */
package api;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Multipart;
import retrofit2.http.Part;
import retrofit2.http.Url;
import retrofit2.http.PUT;

/**
 * The server's routes; bodies and replies are AES text unless a route says otherwise.
 */
public interface ApiService {

    /**
     * Runs before there is a session, so it sends only Device-Info and no Authorization; the body
     * goes out exactly as the caller built it.
     */
    @POST("mobile/user/login")
    Call<ResponseBody> login(@Header("Device-Info") String deviceInfo, @Body RequestBody body);

    // events: agenda, registration, check-in, feedback, notifications, participants, ranking
    @GET("mobile/events/{eventId}/days")
    Call<ResponseBody> getEventDays(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("eventId") String eventId);

    /**
     * Retrofit URL-encodes path values such as dayId, so an id holding a slash stays one segment
     * instead of adding a level to the path.
     */
    @GET("mobile/events/days/{dayId}/items")
    Call<ResponseBody> getDayItems(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("dayId") String dayId);

    /**
     * Uses the same item id as the checkin, notes and feedback routes; only the last path segment
     * picks which view of the item is requested.
     */
    @GET("mobile/events/items/{itemId}/checkin-details")
    Call<ResponseBody> getItemCheckinDetails(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("itemId") String itemId);

    /**
     * GET and POST share this path; the verb alone decides whether feedback is read or sent.
     */
    @GET("mobile/events/items/{itemId}/feedback")
    Call<ResponseBody> getItemFeedback(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("itemId") String itemId);

    /**
     * With no converter factory, the caller must already have built the RequestBody, media type
     * included; Retrofit rejects a null Body argument.
     */
    @POST("mobile/events/items/{itemId}/feedback")
    Call<ResponseBody> postItemFeedback(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("itemId") String itemId, @Body RequestBody body);

    /**
     * Reaches the item's checkin route by id alone, while getItemCheckin below goes through a
     * scanned code in the query.
     */
    @GET("mobile/events/items/{itemId}/checkin")
    Call<ResponseBody> getItemManualCheckin(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("itemId") String itemId);

    /**
     * This is the read side of the notes path that postItemNote writes to.
     */
    @GET("mobile/events/items/{itemId}/notes")
    Call<ResponseBody> getItemNotes(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("itemId") String itemId);

    /**
     * A Retrofit Call runs only once, so a retry of this post needs clone() or a fresh call.
     */
    @POST("mobile/events/items/{itemId}/notes")
    Call<ResponseBody> postItemNote(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("itemId") String itemId, @Body RequestBody body);

    /**
     * Questions have only a POST in this interface; no route here reads them back.
     */
    @POST("mobile/events/items/{itemId}/questions")
    Call<ResponseBody> postItemQuestion(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("itemId") String itemId, @Body RequestBody body);

    /**
     * The scanned text travels in the code query parameter, encoded by Retrofit; a null code drops
     * the parameter from the URL.
     */
    @GET("mobile/events/items/qr-checkin")
    Call<ResponseBody> getItemCheckin(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Query("code") String qr);

    /**
     * Takes the same code parameter as getItemCheckin, but on the event-level path, so the same
     * scan text can go to either level.
     */
    @GET("mobile/events/qr-checkin")
    Call<ResponseBody> getCheckin(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Query("code") String qr);

    /**
     * Reads the form by event id, while postRegisterForm sends its answers to a fixed path without
     * the event id.
     */
    @GET("mobile/events/{eventId}/register-form")
    Call<ResponseBody> getRegisterForm(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("eventId") String eventId);

    /**
     * The path is fixed, so only the body says what is being registered.
     */
    @POST("mobile/events/register")
    Call<ResponseBody> postRegisterForm(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Body RequestBody body);

    /**
     * Event-wide feedback goes to a fixed path, apart from the per-item feedback route above.
     */
    @POST("mobile/events/feedback")
    Call<ResponseBody> postEventFeedback(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Body RequestBody body);

    /**
     * getUnreadNotifications at the end of this interface reaches the unread sub-path under the
     * same prefix.
     */
    @GET("mobile/events/{eventId}/notifications")
    Call<ResponseBody> getNotifications(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("eventId") String eventId);

    /**
     * Both ids are ints that Retrofit writes as decimal text, while getNotifications takes its
     * event id as a String. With no Body argument on a POST, Retrofit sends an empty body.
     */
    @POST("mobile/events/{eventId}/notifications/{notificationId}/read")
    Call<ResponseBody> markNotificationRead(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("eventId") int eventId, @Path("notificationId") int notificationId);

    /**
     * When filter is null the parameter is left out, so the URL carries no filter at all.
     */
    @GET("mobile/events/{eventId}/participants")
    Call<ResponseBody> getParticipants(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("eventId") String eventId, @Query("filter") String filter);

    /**
     * getChallenge and the answers routes further down share this eventId/challengeId prefix.
     */
    @GET("mobile/events/{eventId}/challenges/{challengeId}/ranking")
    Call<ResponseBody> getChallengeRanking(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("eventId") String eventId, @Path("challengeId") String challengeId);
    // account screens and QuickAccess
    @POST("mobile/user/reset_password")
    Call<ResponseBody> resetPassword(@Header("Device-Info") String deviceInfo, @Body RequestBody body);

    /** Confirms a web sign-in code: AES text, or plain JSON when the body says application/json. */
    @POST("mobile/user/qr_login")
    Call<ResponseBody> postTestQr(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Body RequestBody body);
    // event gallery
    @GET
    Call<ResponseBody> getByUrl(@Header("Authorization") String auth, @Header("Device-Info") String deviceInfo, @Url String url);

    /**
     * Four path segments build the target: the ints become decimal text and type is encoded. Each
     * element of files becomes one part of the body. Because Part carries no name here, each
     * MultipartBody.Part must bring its own form name, as createFormData gives it.
     */
    @Multipart
    @POST("mobile/jalvedor/gallery/upload/{serviceProvider}/{jalvedorId}/{userId}/{type}")
    Call<ResponseBody> uploadGalleryMedia(@Header("Authorization") String auth, @Header("Device-Info") String deviceInfo, @Path("serviceProvider") int serviceProvider, @Path("jalvedorId") int jalvedorId, @Path("userId") int userId, @Path("type") String type, @Part List<MultipartBody.Part> files);

    /**
     * A like is sent only as a body; no photo id appears in the path.
     */
    @POST("mobile/jalvedor/gallery/like")
    Call<ResponseBody> postPhotoLike(@Header("Authorization") String auth, @Header("Device-Info") String deviceInfo, @Body RequestBody body);
    // ticket form: create a ticket, move it to its next status
    @POST
    Call<ResponseBody> createTicket(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Url String url, @Body RequestBody body);

    /**
     * There are two getDynamicFieldOptions overloads, and Java tells them apart by their
     * parameters. This one takes the whole address as a String url; the other takes an int userId
     * and a company query.
     */
    @GET
    Call<ResponseBody> getDynamicFieldOptions(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Url String url);

    /**
     * As with createTicket, the caller supplies the address. An absolute url replaces the api_url
     * base, and a relative one resolves against it.
     */
    @POST
    Call<ResponseBody> changeTicketStatus(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Url String url, @Body RequestBody body);

    /**
     * Sends Device-Info but no Authorization. ticket and service_provider are int queries, so they
     * are always present, and the one file part must carry its own form name.
     */
    @Multipart
    @POST
    Call<ResponseBody> uploadFile(@Header("Device-Info") String deviceInfo, @Url String url, @Query("ticket") int ticket, @Query("service_provider") int serviceProvider, @Part MultipartBody.Part file);

    // tickets: escalate, remove an escalation
    @GET("mobile/api/easeedesk/tickets/dynamic_field_options/{userId}")
    Call<ResponseBody> getDynamicFieldOptions(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("userId") int userId, @Query("company") String company);

    /**
     * userId is an int here, as on the other easeedesk routes, while the event routes take their
     * ids as Strings.
     */
    @GET("mobile/api/easeedesk/tickets/external_providers/{userId}")
    Call<ResponseBody> getExternalProviders(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("userId") int userId);

    /**
     * No ticket id appears in this path or in escalation_actions below; both post only a body.
     */
    @POST("mobile/api/easeedesk/tickets/escalate")
    Call<ResponseBody> escalateTicket(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Body RequestBody body);

    /**
     * Posts to a fixed path beside escalate, so what is done is carried entirely in the body.
     */
    @POST("mobile/api/easeedesk/tickets/escalation_actions")
    Call<ResponseBody> postEscalationActions(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Body RequestBody body);
    // daily report
    @POST("mobile/report/daily")
    Call<ResponseBody> postDailyReport(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Body RequestBody body);

    /**
     * A null search leaves the parameter out rather than sending an empty one.
     */
    @GET("mobile/conversation/owners")
    Call<ResponseBody> getConversationOwners(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Query("search") String search);

    /**
     * Unlike the easeedesk routes, this takes the user id as a String path segment.
     */
    @GET("mobile/tickets/resolved/{userId}")
    Call<ResponseBody> getAgentResolved(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("userId") String userId);

    // conversations and remote control
    @GET("mobile/tickets/{ticketId}/conversation")
    Call<ResponseBody> getTicketConversation(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("ticketId") String ticketId);

    /**
     * GET and PUT share this path, and updateConversationMessage sends its body to the same
     * conversationId.
     */
    @GET("mobile/conversation/{conversationId}")
    Call<ResponseBody> getConversationMessages(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("conversationId") String conversationId);

    @PUT("mobile/conversation/{conversationId}")
    Call<ResponseBody> updateConversationMessage(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("conversationId") String conversationId, @Body RequestBody body);

    /**
     * New messages go to the collection path, which holds no id.
     */
    @POST("mobile/conversation")
    Call<ResponseBody> postConversationMessage(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Body RequestBody body);

    /**
     * The only route in this interface that sends Authorization without Device-Info; the device id
     * is an int path segment.
     */
    @GET("mobile/device/summary/{deviceId}")
    Call<ResponseBody> getDeviceSummary(@Header("Authorization") String authorization, @Path("deviceId") int deviceId);

    /**
     * Commands go as a body to one fixed path, with no device in the URL.
     */
    @POST("mobile/device/command")
    Call<ResponseBody> postDeviceCommand(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Body RequestBody body);

    // events: quizzes, team answers, polls and poll results
    @GET("mobile/events/{eventId}/challenges/{challengeId}")
    Call<ResponseBody> getChallenge(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("eventId") String eventId, @Path("challengeId") String challengeId);

    /**
     * Answers upload as multipart parts, one list element per part, each named by itself as in the
     * gallery upload; getChallengeAnswers reads the same path with GET.
     */
    @Multipart
    @POST("mobile/events/{eventId}/challenges/{challengeId}/answers")
    Call<ResponseBody> uploadChallengeAnswers(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("eventId") String eventId, @Path("challengeId") String challengeId, @Part List<MultipartBody.Part> answers);

    @GET("mobile/events/{eventId}/challenges/{challengeId}/answers")
    Call<ResponseBody> getChallengeAnswers(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("eventId") String eventId, @Path("challengeId") String challengeId);

    /**
     * getPoll and updatePoll reach one poll under this same prefix.
     */
    @GET("mobile/events/{eventId}/polls")
    Call<ResponseBody> getPolls(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("eventId") String eventId);

    /**
     * Answers are posted to the poll's answers sub-path, while getPoll below reads the poll
     * itself.
     */
    @POST("mobile/events/{eventId}/polls/{pollId}/answers")
    Call<ResponseBody> updatePoll(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("eventId") String eventId, @Path("pollId") String pollId, @Body RequestBody body);

    @GET("mobile/events/{eventId}/polls/{pollId}")
    Call<ResponseBody> getPoll(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("eventId") String eventId, @Path("pollId") String pollId);

    // tickets: one ticket, its configuration, history and comments
    @GET("mobile/api/easeedesk/check_cache/{userId}")
    Call<ResponseBody> getCheckCache(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("userId") int userId);

    /**
     * Like getCheckCache above, each configuration route here takes only the int user id and no
     * body.
     */
    @GET("mobile/api/easeedesk/tickets/workflows/{userId}")
    Call<ResponseBody> getTicketWorkflows(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("userId") int userId);

    @GET("mobile/api/easeedesk/tickets/forms_field_options/{userId}")
    Call<ResponseBody> getFormFieldOptions(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("userId") int userId);

    @GET("mobile/api/easeedesk/tickets/escalation_forms/{userId}")
    Call<ResponseBody> getEscalationForms(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("userId") int userId);

    /**
     * A GET with no body, so the user id in the path is all that is sent besides the headers.
     */
    @GET("mobile/api/easeedesk/tickets/remove_escalation_form/{userId}")
    Call<ResponseBody> removeEscalationForm(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("userId") int userId);

    @GET("mobile/api/easeedesk/tickets/custom_field_options/{userId}")
    Call<ResponseBody> getCustomFieldOptions(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("userId") int userId);

    @GET("mobile/api/easeedesk/tickets/forms_configuration/{userId}")
    Call<ResponseBody> getFormsConfiguration(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("userId") int userId);

    /**
     * Ticket ids are Strings on these routes, unlike the int user ids of the configuration routes
     * above.
     */
    @GET("mobile/api/easeedesk/tickets/{ticketId}")
    Call<ResponseBody> getTicket(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("ticketId") String ticketId);

    /**
     * The signature requires a body, and Retrofit throws if a null is passed for it.
     */
    @POST("mobile/api/easeedesk/tickets/{ticketId}/take_over")
    Call<ResponseBody> takeOverTicket(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("ticketId") String ticketId, @Body RequestBody body);

    @GET("mobile/api/easeedesk/tickets/{ticketId}/history")
    Call<ResponseBody> getTicketHistory(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("ticketId") String ticketId);

    /**
     * Reads one comment by both ids; postTicketComment posts to the collection path without a
     * comment id.
     */
    @GET("mobile/api/easeedesk/tickets/{ticketId}/comments/{commentId}")
    Call<ResponseBody> getTicketComment(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("ticketId") String ticketId, @Path("commentId") String commentId);

    @POST("mobile/api/easeedesk/tickets/{ticketId}/comments")
    Call<ResponseBody> postTicketComment(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("ticketId") String ticketId, @Body RequestBody body);
    // events list, event home and info tab
    @GET("mobile/events/user/{userId}")
    Call<ResponseBody> getActiveEvents(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("userId") String userId);

    /**
     * getChallenge reads one of these challenges by id under the same prefix.
     */
    @GET("mobile/events/{eventId}/challenges")
    Call<ResponseBody> getChallenges(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("eventId") String eventId);

    @GET("mobile/events/{eventId}/details")
    Call<ResponseBody> getEventDetails(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("eventId") String eventId);

    /**
     * Both ids are String path segments and there is no Body argument, so Retrofit sends an empty
     * POST body.
     */
    @POST("mobile/events/{eventId}/badge/{userId}")
    Call<ResponseBody> printBadge(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("eventId") String eventId, @Path("userId") String userId);

    /**
     * This POST also has no body argument; only the event id in the path and the headers are sent.
     */
    @POST("mobile/events/{eventId}/checkin")
    Call<ResponseBody> checkInEvent(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("eventId") String eventId);

    /**
     * This is the read counterpart of checkInEvent under the same event prefix.
     */
    @GET("mobile/events/{eventId}/checkin-details")
    Call<ResponseBody> getEventCheckInDetails(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("eventId") String eventId);

    /**
     * This is a sub-path of the getNotifications route.
     */
    @GET("mobile/events/{eventId}/notifications/unread")
    Call<ResponseBody> getUnreadNotifications(@Header("Authorization") String authorization, @Header("Device-Info") String deviceInfo, @Path("eventId") String eventId);
}
