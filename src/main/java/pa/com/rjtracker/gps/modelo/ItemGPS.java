/*
 * Wraps one tracked unit's JSON record and derives display values from it. Fields are read and
 * written as strings through getField and setField, and both swallow JSON errors. calcularCampos
 * rewrites "velocidad", "estado" and "ultimo_sincronizacion" in the same record. The two resource
 * getters then read those fields back to pick marker and signal drawables. Running calcularCampos
 * first turns a blank speed into "0", which getResourceVehicleStatus then parses.
 */
package pa.com.rjtracker.gps.modelo;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import pa.com.rjtracker.gps.R;

public class ItemGPS{

    public JSONObject unit;
    public ItemGPS(JSONObject unit){
        this.unit = unit;
    }

    /**
     * Returns an empty string when the key is missing or getString fails, so callers cannot tell
     * an absent field from an empty one.
     */
    public String getField(String index){
        try {
            return unit.getString(index);
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * A JSONException from put is dropped, so a failed write leaves the record unchanged without
     * notice.
     */
    public void setField(String index, String value){
        try {
            unit.put(index, value);
        } catch (JSONException e) {
        }
    }

    public String getEstado(){
        return getField("estado");
    }

    public String getID(){
        return getField("id");
    }

    /**
     * Both timestamps are parsed before anything else. If either one fails to parse, the unit gets
     * "ultimo_evento"="Error" and "estado"="0", and the method returns without setting the sync
     * text.
     */
    @SuppressLint("SimpleDateFormat")
    public void calcularCampos(){

        Date time = null;
        Date last_active = null;
        long final_diff = 0;

        try {
            // A blank speed, or a speed of 3 or less, is stored as "0", so small readings count as
            // fully stopped.
            if(getField("velocidad").isEmpty() || Float.parseFloat(getField("velocidad")) <= 3){
                setField("velocidad","0");
            }

            // "time" uses compact digits and "fecha_activo" uses a dashed form. Both are parsed in
            // the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            time = sdf.parse(getField("time"));

            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            last_active = sdf.parse(getField("fecha_activo"));
        } catch (ParseException e) {
            try {
                unit.put("ultimo_evento","Error");
                unit.put("estado","0");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            return;
        }

        long now = System.currentTimeMillis() / 1000;
        long time_diff = time.getTime() / 1000;
        // Seconds since the last activity. A future "fecha_activo" gives a negative diff, so
        // final_diff stays 0 and the text reads "Justo ahora"; estado still becomes "1" because
        // diff is below 1200.
        long diff = now - (last_active.getTime() / 1000);

        if(diff >= 0){
            final_diff = diff;
        }

        // Example: final_diff = 3725 gives hours 1, minutes 2 and seconds 5, shown as "Hace
        // 1h:02m". Integer division already truncates, so floor changes nothing.
        long hours = (long) Math.floor(final_diff / 3600);
        long minutes = (long) Math.floor((final_diff % 3600) / 60);
        long seconds = final_diff % 60;

        String m = ""+minutes;

        if(minutes < 10) {
            m = "0"+minutes;
        }

        try {
            // Up to 5 seconds reads "Justo ahora" and 6 to 59 seconds reads "Menos de 1m". From
            // one minute on, the hours:minutes form is used, with only the minutes zero-padded.
            if (minutes <= 0 && hours <= 0 && seconds <= 5) {
                unit.put("ultimo_sincronizacion", "Justo ahora");
            }
            else if (minutes <= 0 && hours <= 0) {
                unit.put("ultimo_sincronizacion", "Menos de 1m");
            } else {
                unit.put("ultimo_sincronizacion", "Hace " + hours + "h:" + m + "m");
            }

            // inactiva si pasaron 20 minutos o mas desde la ultima actividad
            if(diff >= 1200) {
                unit.put("estado", "0");
            }
            else{
                unit.put("estado", "1");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Speeds up to 5 pick a stopped marker, based on the first character of "entradas" and on
     * whether the speed is exactly 0. Example: speed "4" with entradas "10" gives
     * marker_rumbo_parado1, because calcularCampos only zeroes speeds of 3 or less.
     */
    public int getResourceVehicleStatus(){
        if((Double.parseDouble(getField("velocidad")) <=  5)){
            if (getField("entradas").substring(0,1).equals("1") && Double.parseDouble(getField("velocidad")) == 0){
                return R.mipmap.marker_rumbo_parado;
            }else if (getField("entradas").substring(0,1).equals("1")){
                return R.mipmap.marker_rumbo_parado1;
            }else{
                return R.mipmap.marker_rumbo_parado0;
            }

        }else{
            return R.mipmap.marker_rumbo;
        }
    }

    /**
     * An inactive unit (estado "0") shows signal0 whatever its strength. Otherwise senial_int 1 to
     * 5 picks signal1 to signal5, and any other integer falls back to signal0.
     */
    public int getResourceSignalStatus(){
        if (getEstado().equals("0")){
            return R.mipmap.signal0;
        }else{
            switch (Integer.parseInt(getField("senial_int"))){
                case 1:
                    return R.mipmap.signal1;
                case 2:
                    return R.mipmap.signal2;
                case 3:
                    return R.mipmap.signal3;
                case 4:
                    return R.mipmap.signal4;
                case 5:
                    return R.mipmap.signal5;
                default:
                    return R.mipmap.signal0;
            }
        }
    }
}
