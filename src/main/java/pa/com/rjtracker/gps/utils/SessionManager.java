/*
 * Persists the login session in private SharedPreferences named after APPNAME, and mirrors the
 * current user into AppConfig.user. setUser can write six string keys and then sets the in-memory
 * user. destroySession blanks those same keys and clears the in-memory user. Login state comes
 * from the stored username and password, so a session survives app restarts until destroySession
 * runs.
 */
package pa.com.rjtracker.gps.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

public class SessionManager {

    // Shared preferences
    SharedPreferences pref; 
     
    // Editor for Shared preferences
    SharedPreferences.Editor editor;
     
    // Context
    Context _context;
     
    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // All Shared Preferences Keys
    private static final String KEY_ID = "id";
    private static final String KEY_REGID = "reg_id";
    private static final String KEY_USERNAME = "usuario";
    private static final String KEY_PASSWORD = "clave";
    private static final String KEY_NOMBRE = "nombre";
    private static final String KEY_PERFILID = "perfil_id";

    /**
     * One Editor is created here and reused by every write. Each batch ends in commit(), which
     * writes synchronously.
     */
    @SuppressLint("CommitPrefEdits")
	public SessionManager(Context context){
        this._context = context;
        pref = _context.getSharedPreferences(AppConfig.APPNAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * With save set, all six keys must be present: JSONObject.get throws on a missing key, which
     * is logged and skips the commit. The in-memory user is set whether or not saving succeeded.
     */
    public void setUser(JSONObject user, boolean save){
    	if(save){
	    	try {
	            editor.putString(KEY_USERNAME, user.get(KEY_USERNAME).toString());
	            editor.putString(KEY_PASSWORD, user.get(KEY_PASSWORD).toString());
	            editor.putString(KEY_ID, user.get(KEY_ID).toString());
	            editor.putString(KEY_NOMBRE, user.get(KEY_NOMBRE).toString());
	            editor.putString(KEY_PERFILID, user.get(KEY_PERFILID).toString());
	            editor.putString(KEY_REGID, user.get(KEY_REGID).toString());
	            editor.commit();
	        }
	        catch(Exception e){Log.e("ERROR",e.getMessage());}
    	}
    	AppConfig.user.setUser(user);
    }

    /**
     * Keys are overwritten with empty strings rather than removed, which is enough for isLoggedIn
     * to return false.
     */
    public void destroySession(){
        editor.putString(KEY_USERNAME, "");
        editor.putString(KEY_PASSWORD, "");
        editor.putString(KEY_ID, "");
        editor.putString(KEY_NOMBRE, "");
        editor.putString(KEY_PERFILID, "");
        editor.putString(KEY_REGID, "");
        editor.commit();
        AppConfig.user.clearData();
    }

    
    /**
     * Get stored session data
     * */
    
    public boolean isLoggedIn(){
    	// Both username and password must be non-empty. A missing key reads as "" and counts as
    	// absent.
    	if(!pref.getString(KEY_USERNAME, "").equals("") && !pref.getString(KEY_PASSWORD, "").equals(""))
    		return true;
    	return false;
    }
    
    public String getUsername(){
    	return pref.getString(KEY_USERNAME, "");
    }
    
    public String getMD5Password(){
    	return pref.getString(KEY_PASSWORD, "");
    }
    
    public String getNombre(){
    	return pref.getString(KEY_NOMBRE, "");
    }
    
    public String getPerfilid(){
    	return pref.getString(KEY_PERFILID, "");
    }
    
    public String getID(){
    	return pref.getString(KEY_ID, "");
    }
}
