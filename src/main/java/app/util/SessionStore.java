package app.util;

import com.mellazo.starteam.LoginActivity;

public class SessionStore {
    /**
     * Falls back to the value "1" when no token is stored, so a header is always built.
     */
    public static String getAuthorizationHeader(){
        return "Bearer " + LoginActivity.x.getString("jwt", "1");
    }
    public static String getRefreshToken(){
        return LoginActivity.x.getString("refresh_token", "-1");
    }
    public static String getUserId(){
        return LoginActivity.x.getString("userId", "-1");
    }
    public static void setJwt(String jwt){
        // commit writes synchronously on the calling thread.
        LoginActivity.x.edit().putString("jwt", jwt).commit();
    }
    public static void setUserId(String userId){
        LoginActivity.x.edit().putString("userId", userId).commit();
    }
}
