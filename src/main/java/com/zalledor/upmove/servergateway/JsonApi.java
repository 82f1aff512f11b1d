/*
 * Synchronous client for a JSON web backend. Each public method turns an optional parameter object
 * into an HTTP request against ApiConstants.backend_json() plus an endpoint name, runs it on one
 * shared OkHttp client, and maps a 2xx body to the expected type with Gson. A parameter object
 * makes the request a POST with a JSON body; no parameter makes it a GET. Every request carries a
 * Basic Authorization header taken from a static field. login and logout replace that field, so
 * they decide which account every later call runs as. On failure the methods return null, false or
 * a default code, and print the stack trace instead of throwing IOException to the caller.
 */
package com.zalledor.upmove.servergateway;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalledor.upmove.config.ApiConstants;
import com.zalledor.upmove.data.BannerAd;
import com.zalledor.upmove.data.api.AccountData;
import com.zalledor.upmove.data.api.Activity;
import com.zalledor.upmove.data.api.CategorieRoadType;
import com.zalledor.upmove.data.api.Categories;
import com.zalledor.upmove.data.api.CommunityMessage;
import com.zalledor.upmove.data.api.ConfigurationParamContainer;
import com.zalledor.upmove.data.api.Country;
import com.zalledor.upmove.data.api.Event;
import com.zalledor.upmove.data.api.ForumAnswer;
import com.zalledor.upmove.data.api.ForumArea;
import com.zalledor.upmove.data.api.ForumCategory;
import com.zalledor.upmove.data.api.ForumTopic;
import com.zalledor.upmove.data.api.GetActivityDataParameter;
import com.zalledor.upmove.data.api.Lap;
import com.zalledor.upmove.data.api.MyMessage;
import com.zalledor.upmove.data.api.OnTour;
import com.zalledor.upmove.data.api.PurchaseItem;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.api.TrackData;
import com.zalledor.upmove.data.api.TrackProfileData;
import com.zalledor.upmove.data.api.User;
import com.zalledor.upmove.data.api.models.TourFolder;
import com.zalledor.upmove.data.parameter.AddPurchaseParameter;
import com.zalledor.upmove.data.parameter.CreateForumEntryParameter;
import com.zalledor.upmove.data.parameter.DeleteTrackParameter;
import com.zalledor.upmove.data.parameter.DownloadTrackDataParameter;
import com.zalledor.upmove.data.parameter.DownloadTrackProfileDataParameter;
import com.zalledor.upmove.data.parameter.FindEventsParameter;
import com.zalledor.upmove.data.parameter.FindOnTourParameter;
import com.zalledor.upmove.data.parameter.FindTracksParameter;
import com.zalledor.upmove.data.parameter.FindUserParameter;
import com.zalledor.upmove.data.parameter.GetBannerAdsParameter;
import com.zalledor.upmove.data.parameter.GetCategorieRoadTypesParameter;
import com.zalledor.upmove.data.parameter.GetCommunityMessagesParameter;
import com.zalledor.upmove.data.parameter.GetConfigurationParamAndroidParameter;
import com.zalledor.upmove.data.parameter.GetForumCategoriesParameter;
import com.zalledor.upmove.data.parameter.GetForumTopicsParameter;
import com.zalledor.upmove.data.parameter.GetMessagesParameter;
import com.zalledor.upmove.data.parameter.MarkAsDownloadedParameter;
import com.zalledor.upmove.data.parameter.RegisterParameter;
import com.zalledor.upmove.data.parameter.SendBlogEntryParameter;
import com.zalledor.upmove.data.parameter.SendMessageParameter;
import com.zalledor.upmove.data.parameter.SendPushTokenParameter;
import com.zalledor.upmove.data.parameter.UpdateShowBannerAdsParameter;
import com.zalledor.upmove.data.parameter.UpdateTrackParameter;
import com.zalledor.upmove.data.parameter.UploadActivityParameter;
import com.zalledor.upmove.data.parameter.UploadLapCoordinatesParameter;
import com.zalledor.upmove.data.parameter.UploadTrackParameter;
import com.zalledor.upmove.data.parameter.ViewForumTopicParameter;
import com.zalledor.upmove.data.parameter.ViewMessageParameter;
import com.zalledor.upmove.data.response.MarkAsDownloadedResponse;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

/**
 * All members are static and the class keeps no per-instance state. The only mutable shared state
 * is the credentials field, which is read each time a request is built.
 */
public final class JsonApi {

    private static final String TAG = JsonApi.class.getSimpleName();
    /**
     * A single client is shared by every call here except postJson, so they all use the same
     * connection pool and default timeouts.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Media type for every JSON request body; the UTF-8 charset tells OkHttp how to encode the
     * Gson string into bytes.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Holds the ready-made header value ("Basic " plus base64 of user:password) rather than the
     * raw user and password. It starts with the default account and is reassigned only by login
     * and logout.
     */
    private static String credentials = Credentials.basic(ApiConstants.API_DEFAULT_USER, ApiConstants.API_DEFAULT_PASS);
    /**
     * One Gson instance is used both to serialise parameter objects and to parse response bodies,
     * so both directions use the same default field-name mapping.
     */
    private static final Gson gson = new Gson();

    /**
     * Shared request builder. The URL is plain string concatenation with no separator added, so
     * method must be the exact endpoint suffix: "GetCategories" becomes backend_json() followed
     * directly by "GetCategories".
     */
    private final static Request request(String method, Object parameter) {
        Log.v(TAG,"[request] " + method + ", " + parameter);

        Request.Builder builder = new Request.Builder();
        builder.url(ApiConstants.backend_json().concat(method));
        // The header is set per request rather than on the client, so a login call takes effect on
        // the next request built, but not on one already built.
        builder.header("Authorization", credentials);

        // requests with a parameter are sent as POST with a JSON body, others as GET
        if(parameter!=null) {
            // Gson serialises the parameter's fields by their Java names, and by default it leaves
            // out fields that are null.
            RequestBody body = RequestBody.create(JSON, gson.toJson(parameter));
            builder = builder.post(body);
        }

        // Without the post call the builder keeps OkHttp's default method, GET, with no body.
        return builder.build();
    }

    /**
     * Generic form of the call pattern used by the named methods: build, execute, and parse to
     * clazz only on a 2xx status. It returns null on a non-2xx status or an IOException.
     */
    public static final <T> T request(String method, Object parameter, Class<T> clazz) {
        Log.v(TAG,"[request] " + parameter + ", " + clazz);

        T data = null;

        Request request = request(method, parameter);
        try {
            // execute() blocks the calling thread until the response headers arrive, so on Android
            // these methods must be called off the main thread.
            Response response = client.newCall(request).execute();

            // isSuccessful is true only for status codes 200 to 299. Any other status skips
            // parsing and leaves data null.
            if (response.isSuccessful()) {
                // Gson reads straight from the body stream. An empty body parses to null.
                // Malformed JSON throws JsonSyntaxException, which is unchecked and is not caught
                // here.
                data = gson.fromJson(response.body().charStream(), clazz);
            }
        } catch (IOException ex) {
            // The failure is printed to standard error rather than to the Android log, and the
            // caller only sees the null result.
            ex.printStackTrace();
        }

        return data;
    }

    /**
     * Builds the same authenticated GET that request(method, null) would build, then parses a JSON
     * array. Returns null on a non-2xx status or an I/O failure.
     */
    public final static Country[] GetCountryList(Context context) {
        Log.d(TAG, "[GetCountryList]");
        Country[] data = null;

        Request request = new Request.Builder()
                .url(ApiConstants.backend_json().concat("GetCountryList"))
                .header("Authorization", credentials)
                .build();
        try {
            Response response = client.newCall(request).execute();

            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), Country[].class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return data;
    }

    /**
     * Same GET-and-parse pattern as GetCountryList, mapping the body to a single AccountData
     * object. The result depends on whichever credentials were current when the request was built.
     */
    public final static AccountData GetAccountData(Context context) {
        Log.d(TAG, "[GetAccountData]");
        AccountData ad = null;

        Request request = new Request.Builder()
                .url(ApiConstants.backend_json().concat("GetAccountData"))
                .header("Authorization", credentials)
                .build();
        try {
            Response response = client.newCall(request).execute();

            if(response.isSuccessful()) {
                ad =  gson.fromJson(response.body().charStream(), AccountData.class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return ad;
    }

    /**
     * Same GET-and-parse pattern, returning the User object for the account in the current
     * credentials, or null on failure.
     */
    public final static User GetUserData(Context context) {
        Log.d(TAG, "[GetUserData]");

        User user = null;
        Request request = new Request.Builder()
                .url(ApiConstants.backend_json().concat("GetUserData"))
                .header("Authorization", credentials)
                .build();
        try {
            Response response = client.newCall(request).execute();

            if(response.isSuccessful()) {
                user =  gson.fromJson(response.body().charStream(), User.class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return user;
    }

    public final static void login(Context context, String username, String password) {
        Log.d(TAG, "[login] " + username);
        // Makes no network call and does not check the account; it only replaces the header used
        // by later requests. Each null argument falls back to its default on its own, so a
        // username with a null password is paired with the default password.
        credentials = Credentials.basic(null==username?ApiConstants.API_DEFAULT_USER:username, null==password?ApiConstants.API_DEFAULT_PASS:password);
    }

    public final static void logout(Context context) {
        Log.d(TAG, "[logout]");
        // Restores the value the credentials field had at class load, so later calls run as the
        // default account again.
        credentials = Credentials.basic(ApiConstants.API_DEFAULT_USER, ApiConstants.API_DEFAULT_PASS);
    }

    /**
     * POSTs the parameter as JSON. A null parameter turns the call into a GET, because request()
     * adds a body only for non-null parameters.
     */
    public final static BannerAd[] GetBannerAds(GetBannerAdsParameter parameter) {
        Log.d(TAG, "[GetBannerAds] " + parameter);
        BannerAd[] data = null;

        Request request = request(Method.GetBannerAds, parameter);

        try {
            Response response = client.newCall(request).execute();

            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), BannerAd[].class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return data;
    }

    public final static Categories[] GetCategories() {
        Log.d(TAG, "[GetCategories]");
        Categories[] data = null;

        // Passes null, so this is a GET with only the Authorization header.
        Request request = request(Method.GetCategories, null);

        try {
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), Categories[].class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return data;
    }

    public final static CategorieRoadType[] GetCategorieRoadTypes(GetCategorieRoadTypesParameter parameter) {
        Log.d(TAG, "[GetCategorieRoadTypes] " + parameter);
        CategorieRoadType[] data = null;

        Request request = request(Method.GetCategorieRoadTypes, parameter);

        try {
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), CategorieRoadType[].class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return data;
    }

    /**
     * Success is judged only by the HTTP status and the body is never read: true for any 2xx,
     * false for any other status or an IOException.
     */
    public final static boolean UpdateShowBannerAds(UpdateShowBannerAdsParameter parameter) {
        Log.d(TAG, "[UpdateShowBannerAds] " + parameter);

        Request request = request(Method.UpdateShowBannerAds, parameter);

        try {
            Response response = client.newCall(request).execute();
            if(!response.isSuccessful()) {
                return false;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public final static Integer Register(RegisterParameter parameter) {
        Log.d(TAG, "[Register] " + parameter);
        // Pre-set to ERROR_UNKNOWN (-1), so a non-2xx status or an I/O failure returns -1. On a
        // 2xx the server's integer replaces it, for example 2 for ERROR_EMAIL_IN_USE, and an empty
        // 2xx body replaces it with null.
        Integer data = RegisterResult.ERROR_UNKNOWN;

        Request request = request(Method.Register, parameter);

        try {
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), Integer.class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return data;
    }

    /**
     * Boolean status-only pattern, like UpdateShowBannerAds: true on any 2xx, false otherwise, and
     * the body is ignored.
     */
    public final static boolean SendPushToken(SendPushTokenParameter parameter) {
        Log.d(TAG, "[SendPushToken] " + parameter);

        Request request = request(Method.SendPushToken, parameter);

        try {
            Response response = client.newCall(request).execute();
            if(!response.isSuccessful()) {
                return false;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the PurchaseItem parsed from a 2xx body, or null on any failure, so callers must
     * null-check before using it.
     */
    public final static PurchaseItem AddPurchase(AddPurchaseParameter parameter) {
        Log.d(TAG, "[AddPurchase] " + parameter);
        PurchaseItem data = null;

        Request request = request(Method.AddPurchase, parameter);

        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), PurchaseItem.class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return data;
    }

    /**
     * Returns the Track parsed from the server's 2xx response, or null when the status is not 2xx
     * or the call fails.
     */
    public final static Track UploadTrack(UploadTrackParameter parameter) {
        Log.d(TAG, "[UploadTrack] " + parameter);
        Track data = null;

        Request request = request(Method.UploadTrack, parameter);

        try {
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), Track.class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return data;
    }

    /**
     * Status-only result. Unlike UploadTrack, it does not parse anything the server sends back.
     */
    public final static boolean UpdateTrack(UpdateTrackParameter parameter) {
        Log.d(TAG, "[UpdateTrack] " + parameter);

        Request request = request(Method.UpdateTrack, parameter);

        try {
            Response response = client.newCall(request).execute();
            if(!response.isSuccessful()) {
                return false;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public final static Boolean DeleteTrack(DeleteTrackParameter parameter) {
        Log.d(TAG, "[DeleteTrack] " + parameter);
        // Defaults to false, so failures read as "not deleted". On a 2xx the JSON boolean in the
        // body decides, so a 2xx with a false body also returns false, and an empty 2xx body
        // returns null rather than false.
        Boolean data = false;

        Request request = request(Method.DeleteTrack, parameter);

        try {
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), Boolean.class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return data;
    }

    /**
     * Returns the Activity parsed from a 2xx response, or null on failure.
     */
    public final static Activity UploadActivity(UploadActivityParameter parameter) {
        Log.d(TAG, "[UploadActivity] " + parameter);

        Activity data = null;

        Request request = request(Method.UploadActivity, parameter);

        try {
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), Activity.class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Same pattern as UploadActivity, mapping the response to a Lap object.
     */
    public final static Lap UploadLapCoordinates(UploadLapCoordinatesParameter parameter) {
        Log.d(TAG, "[UploadLapCoordinates] " + parameter);
        Lap data = null;

        Request request = request(Method.UploadLapCoordinates, parameter);

        try {
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), Lap.class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return data;
    }

    public final static Activity[] GetActivities() {
        Log.d(TAG, "[GetActivities]");
        Activity[] data = null;

        // A GET with no body. The list returned depends on the account in the current credentials
        // and on no argument.
        Request request = request(Method.GetActivities, null);

        try {
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), Activity[].class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return data;
    }

    /**
     * POSTs the parameter and maps the response to a single Activity. The return type matches
     * GetActivities' element type, so both can feed the same code.
     */
    public final static Activity GetActivityData(GetActivityDataParameter parameter) {
        Log.d(TAG, "[GetActivityData] " + parameter);
        Activity data = null;

        Request request = request(Method.GetActivityData, parameter);

        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), Activity.class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return data;
    }

    public final static TourFolder[] GetTourFolder() {
        Log.d(TAG, "[GetTourFolder]");
        TourFolder[] data = null;

        // A GET with no parameter that maps the body to a TourFolder array, or null on failure.
        Request request = request(Method.GetTourFolder, null);

        try {
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), TourFolder[].class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * POSTs the search parameter. A 2xx with an empty JSON array gives an empty array, while a
     * failure gives null, so callers can tell "no results" apart from "request failed".
     */
    public final static Track[] FindTracks(FindTracksParameter parameter) {
        Log.d(TAG, "[FindTracks] " + parameter);
        Track[] data = null;

        Request request = request(Method.FindTracks, parameter);

        try {
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), Track[].class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Maps the response to a single TrackData object, or null on failure.
     */
    public final static TrackData DownloadTrackData(DownloadTrackDataParameter parameter) {
        Log.d(TAG, "[DownloadTrackData] " + parameter);
        TrackData data = null;

        Request request = request(Method.DownloadTrackData, parameter);

        try {
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), TrackData.class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Unlike the status-only methods, this parses a MarkAsDownloadedResponse from the body, so the
     * caller gets the server's answer and not just the status.
     */
    public final static MarkAsDownloadedResponse MarkAsDownloaded(MarkAsDownloadedParameter parameter) {
        Log.d(TAG, "[MarkAsDownloaded] " + parameter);

        MarkAsDownloadedResponse data = null;

        Request request = request(Method.MarkAsDownloaded, parameter);

        try {
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), MarkAsDownloadedResponse.class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Maps the body to an array of TrackProfileData, or null on failure.
     */
    public final static TrackProfileData[] DownloadTrackProfileData(DownloadTrackProfileDataParameter parameter) {
        Log.d(TAG, "[DownloadTrackProfileData] " + parameter);
        TrackProfileData[] data = null;

        Request request = request(Method.DownloadTrackProfileData, parameter);

        try {
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), TrackProfileData[].class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * POSTs the parameter and maps the body to a CommunityMessage array, or null on failure.
     */
    public final static CommunityMessage[] GetCommunityMessages(GetCommunityMessagesParameter parameter) {
        Log.d(TAG,"[GetCommunityMessages] " + parameter);

        CommunityMessage[] data = null;

        Request request = request(Method.GetCommunityMessages, parameter);

        try {
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), CommunityMessage[].class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return data;
    }

    public final static ForumArea[] GetForumAreas() {
        Log.d(TAG,"[GetForumAreas]");

        ForumArea[] data = null;

        // GET with no parameter, mapping the body to ForumArea entries.
        Request request = request(Method.GetForumAreas, null);

        try {
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), ForumArea[].class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return data;
    }

    /**
     * Parameterised POST that maps the body to a ForumCategory array.
     */
    public final static ForumCategory[] GetForumCategories(GetForumCategoriesParameter parameter) {
        Log.d(TAG,"[GetForumCategories] " + parameter);
        ForumCategory[] data = null;

        Request request = request(Method.GetForumCategories, parameter);

        try {
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), ForumCategory[].class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return data;
    }

    /**
     * Parameterised POST that maps the body to a ForumTopic array.
     */
    public final static ForumTopic[] GetForumTopics(GetForumTopicsParameter parameter) {
        Log.d(TAG,"[GetForumTopics] " + parameter);
        ForumTopic[] data = null;

        Request request = request(Method.GetForumTopics, parameter);

        try {
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), ForumTopic[].class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Status-only result: a 2xx counts as the entry being created, and the body is not read.
     */
    public final static boolean CreateForumEntry(CreateForumEntryParameter parameter) {
        Log.d(TAG,"[CreateForumEntry] " + parameter);

        Request request = request(Method.CreateForumEntry, parameter);

        try {
            Response response = client.newCall(request).execute();
            if(!response.isSuccessful()) {
                return false;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the answers of a topic as a ForumAnswer array parsed from the body, or null on
     * failure.
     */
    public final static ForumAnswer[] ViewForumTopic(ViewForumTopicParameter parameter) {
        Log.d(TAG,"[ViewForumTopic] " + parameter);

        ForumAnswer[] data = null;

        Request request = request(Method.ViewForumTopic, parameter);

        try {
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), ForumAnswer[].class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * POSTs the search parameter. An empty JSON array and a failed call give different results: an
     * empty array versus null.
     */
    public final static Event[] FindEvents(FindEventsParameter parameter) {
        Log.d(TAG,"[FindEvents] " + parameter);

        Event[] data = null;

        Request request = request(Method.FindEvents, parameter);

        try {
            Response response = client.newCall(request).execute();

            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), Event[].class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Same search pattern as FindEvents, mapping the body to OnTour entries.
     */
    public final static OnTour[] FindOnTour(FindOnTourParameter parameter) {
        Log.d(TAG,"[FindOnTour] " + parameter);

        OnTour[] data = null;

        Request request = request(Method.FindOnTour, parameter);

        try {
            Response response = client.newCall(request).execute();

            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), OnTour[].class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return data;
    }

    // NachrichtenFunktionen

    public final static MyMessage[] GetMessages(GetMessagesParameter parameter) {
        Log.d(TAG,"[GetMessages] " + parameter);

        // The array stays null unless a 2xx body parses. A 2xx with an empty body also gives null.
        MyMessage[] data = null;

        Request request = request(Method.GetMessages, parameter);

        try {
            Response response = client.newCall(request).execute();

            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), MyMessage[].class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Status-only result: true on any 2xx, false on any other status or an IOException.
     */
    public final static boolean SendMessage(SendMessageParameter parameter) {
        Log.d(TAG, "[SendMessage] " + parameter);

        Request request = request(Method.SendMessage, parameter);

        try {
            Response response = client.newCall(request).execute();
            if(!response.isSuccessful()) {
                return false;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Status-only result like SendMessage, and the body is ignored.
     */
    public final static boolean ViewMessage(ViewMessageParameter parameter) {
        Log.d(TAG,"[ViewMessage] " + parameter);

        Request request = request(Method.ViewMessage, parameter);

        try {
            Response response = client.newCall(request).execute();
            if(!response.isSuccessful()) {
                return false;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * POSTs the search parameter and maps the body to User entries, the same element type
     * GetUserData and GetFriends use.
     */
    public final static User[] FindUser(FindUserParameter parameter) {
        Log.d(TAG,"[FindUser] " + parameter);
        User[] data = null;

        Request request = request(Method.FindUser, parameter);

        try {
            Response response = client.newCall(request).execute();

            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), User[].class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return data;
    }

    public final static User[] GetFriends() {
        Log.d(TAG, "[GetFriends]");
        User[] data = null;

        // GET with no parameter, so the list returned depends only on the account in the current
        // credentials.
        Request request = request(Method.GetFriends, null);

        try {
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), User[].class);
            }
        } catch(IOException ex) {
            ex.printStackTrace();
        }
        return data;
    }

    // SonstigeFunktionen

    public final static boolean SendBlogEntry(SendBlogEntryParameter parameter) {
        // Status-only result: true on any 2xx, false otherwise.
        Log.d(TAG, "[SendBlogEntry] " + parameter);

        Request request = request(Method.SendBlogEntry, parameter);

        try {
            Response response = client.newCall(request).execute();
            if(!response.isSuccessful()) {
                return false;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public final static ConfigurationParamContainer[] GetConfigurationParamAndroid(GetConfigurationParamAndroidParameter parameter) {
        Log.d(TAG, "[GetConfigurationParamAndroid] " + parameter);
        // test(parameter) runs first and blocks until its own call completes or fails. Its outcome
        // does not change what this method returns, but it adds its time to this call.
        test(parameter);
        ConfigurationParamContainer[] data = null;

        // The request to the real backend carries the same parameter JSON as the one test just
        // sent.
        Request request = request(Method.GetConfigurationParamAndroid, parameter);

        try {
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                data = gson.fromJson(response.body().charStream(), ConfigurationParamContainer[].class);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return data;
    }

    // sends the configuration request to a public post test server as well; the result is ignored
    static void test(GetConfigurationParamAndroidParameter parameter) {
        // Builds the request itself instead of using request(), so it gets no Authorization
        // header. Like request(), it is a POST only when the parameter is non-null and a GET
        // otherwise.
        Request.Builder builder = new Request.Builder();
        builder.url("http://posttestserver.com/post.php/".concat(Method.GetConfigurationParamAndroid + "&urlparameter=cmon"));

        if(parameter!=null) {
            RequestBody body = RequestBody.create(JSON, gson.toJson(parameter));
            builder = builder.post(body);
        }

        Request request = builder.build();

        try {
            // isSuccessful is evaluated and discarded, so any response status, or an I/O failure,
            // is ignored.
            client.newCall(request).execute().isSuccessful();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static final void testRegister(RegisterParameter param) {
        // Runs the generic request path with Integer as the target type and throws the parsed code
        // away.
        request(Method.Register, param, Integer.class);
    }

    public final static void postJson(Context context, String json) {

        Type collectionType = new TypeToken<List<String>>() {
        }.getType();
        List<String> list = new Gson().fromJson("json_string", collectionType);

        // Creates its own client rather than using the shared static one, so this call does not
        // share its connection pool.
        OkHttpClient client = new OkHttpClient();
        try {
            RequestBody body = RequestBody.create(JSON, json);
            Request request = new Request.Builder()
                    .url("")
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            // Prints the whole body to standard output. string() reads the body into memory at
            // once.
            System.out.println(response.body().string());
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Result codes read by callers of Register. SUCCESS and the positive errors come from the
     * server's JSON body, while ERROR_UNKNOWN is the value Register returns when no body was
     * parsed.
     */
    public static class RegisterResult {
        public static final int SUCCESS = 0;
        public static final int ERROR_NICKNAME_IN_USE = 1;
        public static final int ERROR_EMAIL_IN_USE = 2;
        public static final int ERROR_EMAIL_INVALID = 3;
        public static final int ERROR_UNKNOWN = -1;
    }

    /**
     * Endpoint names. Each value equals its field name and is appended directly to the base URL by
     * request(), so changing a value changes which URL is called.
     */
    private static final class Method {
        public static final String Register = "Register";
        public static final String UpdateShowBannerAds = "UpdateShowBannerAds";
        public static final String SendPushToken = "SendPushToken";
        public static final String AddPurchase = "AddPurchase";
        public static final String GetActivities = "GetActivities";
        public static final String GetActivityData = "GetActivityData";
        public static final String CreateForumEntry = "CreateForumEntry";
        public static final String ViewForumTopic = "ViewForumTopic";
        public static final String GetForumTopics = "GetForumTopics";
        public static final String GetForumCategories = "GetForumCategories";
        public static final String UploadTrack = "UploadTrack";
        public static final String GetCommunityMessages = "GetCommunityMessages";
        public static final String GetCategorieRoadTypes = "GetCategorieRoadTypes";
        public static final String GetBannerAds = "GetBannerAds";
        public static final String GetConfigurationParamAndroid = "GetConfigurationParamAndroid";
        public static final String UploadLapCoordinates = "UploadLapCoordinates";
        public static final String DeleteTrack = "DeleteTrack";
        public static final String UpdateTrack = "UpdateTrack";
        public static final String UpdateParticipationStatus = "UpdateParticipationStatus";
        public static final String CreateMember = "CreateMember";
        public static final String UploadActivity = "UploadActivity";
        public static final String DownloadTrackData = "DownloadTrackData";
        public static final String MarkAsDownloaded = "MarkAsDownloaded";
        public static final String DownloadTrackProfileData = "DownloadTrackProfileData";
        public static final String GetDownloadPrice = "GetDownloadPrice";
        public static final String SynchroniseActivityData = "SynchroniseActivityData";
        public static final String GetCategories = "GetCategories";
        public static final String GetMemberData = "GetMemberData";
        public static final String UpdateMemberGroup = "UpdateMemberGroup";
        public static final String GetParticipationStatus = "GetParticipationStatus";
        public static final String GetTourFolder = "GetTourFolder";
        public static final String GetInterestGroups = "GetInterestGroups";
        public static final String CreateInterestGroup = "CreateInterestGroup";
        public static final String GetTourInvites = "GetTourInvites";
        public static final String SetTourInviteAction = "SetTourInviteAction";
        public static final String FindUser = "FindUser";
        public static final String GetFriends = "GetFriends";
        public static final String CreateInvite = "CreateInvite";
        public static final String UpdateInvite = "UpdateInvite";
        public static final String SendMessage = "SendMessage";
        public static final String GetCountryList = "GetCountryList";
        public static final String GetAccountData = "GetAccountData";
        public static final String FindOnTour = "FindOnTour";
        public static final String GetUserData = "GetUserData";
        public static final String GetConfigurationParam = "GetConfigurationParam";
        public static final String FindTracks = "FindTracks";
        public static final String ViewMessage = "ViewMessage";
        public static final String GetMessages = "GetMessages";

        public static final String FindEvents = "FindEvents";
        public static final String GetForumAreas = "GetForumAreas";
        public static final String SendBlogEntry = "SendBlogEntry";
    }

    private static final class Parameter {
    }

    private static final class Value {
    }


}
