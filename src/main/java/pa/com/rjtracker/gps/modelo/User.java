/*
 * Holds the logged-in user's JSON record, which SessionManager sets through AppConfig.user. The
 * accessors read and write it as strings.
 */
package pa.com.rjtracker.gps.modelo;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public JSONObject user;

    public void setUser(JSONObject user){
        this.user = user;
    }

    public void clearData(){
        user = null;
    }
    /**
     * Returns an empty string when no record is set (before setUser or after clearData), when the
     * key is missing, or when getString fails.
     */
    public String getField(String index){
        if(user == null){
            return "";
        }
        try {
            return user.getString(index);
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Does nothing when there is no record, and drops JSON errors from put.
     */
    public void setField(String index, String value){
        if(user == null){
            return;
        }
        try {
            user.put(index, value);
        } catch (JSONException e) {
        }
    }

    public String getId(){
        return getField("id");
    }
    public String getEstado(){
        return getField("estado");
    }

}
