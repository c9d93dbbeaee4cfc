/*
 * Reads and writes session values in LoginActivity.sessionPrefs, which must be set before any
 * method here runs. Missing values fall back to fixed defaults, so before login the header is
 * "Bearer 1" and the getters return "-1". Setters commit synchronously.
 */
package app.util;

import com.mellazo.starteam.LoginActivity;

public class SessionStore {
    public static String getAuthorizationHeader(){
        return "Bearer " + LoginActivity.sessionPrefs.getString("jwt", "1");
    }
    public static String getRefreshToken(){
        return LoginActivity.sessionPrefs.getString("refresh_token", "-1");
    }
    public static String getUserId(){
        return LoginActivity.sessionPrefs.getString("userId", "-1");
    }
    public static void setJwt(String jwt){
        LoginActivity.sessionPrefs.edit().putString("jwt", jwt).commit();
    }
    public static void setUserId(String userId){
        LoginActivity.sessionPrefs.edit().putString("userId", userId).commit();
    }
}
