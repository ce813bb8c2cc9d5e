/*
 * Builds a User from a JSON object: fromJSON first runs the inherited initFromJSON, then fills the
 * account fields and the nested user_profile from their keys. If any JSONException is thrown it
 * returns null rather than a partly filled User. The getters and setters hold plain state with no
 * checks, and emailVerified and banned start false.
 */
package com.selmetec.mookieapp.model.data;

import com.selmetec.mookieapp.util.JsonBox;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends BaseObject implements Serializable {
    private String username;
    private String password;
    private String email;
    private boolean emailVerified = false;
    private boolean banned = false;
    private UserProfile userProfile;
    private String clientSignupVersion;
    private String clientSignupIP;


    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public boolean isBanned() {
        return banned;
    }

    public void setBanned(boolean banned) {
        this.banned = banned;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public String getClientSignupVersion() {
        return clientSignupVersion;
    }

    public void setClientSignupVersion(String clientSignupVersion) {
        this.clientSignupVersion = clientSignupVersion;
    }

    public String getClientSignupIP() {
        return clientSignupIP;
    }

    public void setClientSignupIP(String clientSignupIP) {
        this.clientSignupIP = clientSignupIP;
    }

    // parse JSON object into object
    public static User fromJSON(JSONObject obj) {
        User user = new User();
        try {
            user.initFromJSON(obj);
            // the password is never kept from the parsed data
            user.setPassword(null);
            user.setUsername(JsonBox.jsonGetString(obj, "username", null));
            user.setEmail(JsonBox.jsonGetString(obj, "email", null));
            // Only the integer 1 marks a user as banned; 0, any other number and the 0 given as
            // the fallback all give false. The same rule applies to is_email_verified on the next
            // line.
            user.setBanned(JsonBox.jsonGetInt(obj, "is_banned", 0) == 1);
            user.setEmailVerified(JsonBox.jsonGetInt(obj, "is_email_verified", 0) == 1);
            user.setClientSignupVersion(JsonBox.jsonGetString(obj, "client_signup_version", null));
            user.setClientSignupIP(JsonBox.jsonGetString(obj, "client_signup_ip", null));
            // A missing user_profile key leaves userProfile null. If the key holds something other
            // than an object, getJSONObject throws and the whole User becomes null. If
            // UserProfile.fromJSON returns null, the User is still returned, with no profile.
            if (obj.has("user_profile")) {
                JSONObject objUserProfile = obj.getJSONObject("user_profile");
                UserProfile userProfile = UserProfile.fromJSON(objUserProfile);
                if (userProfile != null) {
                    user.setUserProfile(userProfile);
                }
            }
        } catch (JSONException e) {
            // A parse failure is only printed to the stack trace, so callers must check for the
            // null result.
            e.printStackTrace();
            user = null;
        }
        return user;
    }

}
