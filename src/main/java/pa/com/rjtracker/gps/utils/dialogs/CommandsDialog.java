/*
 * Dialog that sends door and ignition commands to the device held in AppConfig.MComDevice.
 * showDialog binds four buttons, and each one calls mensajeConfirmacion with a command name and an
 * "on" or "off" action. That method opens a DialogPassword, and completing its slider emits
 * "procesar_salida" with the device id, typed password, command and action over
 * AppConfig.TrackerAct's socket. MComDevice and TrackerAct must be set before showDialog, and MAct
 * or TrackerAct must be non-null to host the popups.
 */
package pa.com.rjtracker.gps.utils.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ncorti.slidetoact.SlideToActView;

import org.json.JSONException;
import org.json.JSONObject;

import pa.com.rjtracker.gps.R;
import pa.com.rjtracker.gps.utils.AppConfig;

public class CommandsDialog extends Dialog {
	ProgressDialog pDialog;
	
	Button btnBloqueoOFF, btnBloqueoON,btnEngineOFF, btnEngineON;
	TextView textGPS;
	
	private void showDialogProgress() {
        if(pDialog != null && !pDialog.isShowing()) {
        	pDialog.show();
        }
    }

    private void hideDialogProgress() {
        if(pDialog != null && pDialog.isShowing()) {
        	pDialog.dismiss();
        }
    }

	/**
	 * requestWindowFeature has to come before setContentView, so both run here in the constructor,
	 * ahead of any show.
	 */
	public CommandsDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setContentView(R.layout.commands_dialog);
        pDialog = new ProgressDialog(context);
        pDialog.setCancelable(false);
        pDialog.setTitle(null);
	}

    /**
     * Views are looked up and listeners registered on each call, so a second call simply replaces
     * the listeners.
     */
    public void showDialog() {
        btnBloqueoOFF = findViewById(R.id.btnBloqueoOFF);
        btnBloqueoON = findViewById(R.id.btnBloqueoON);
        
        btnEngineON = findViewById(R.id.btnEngineON);
        btnEngineOFF = findViewById(R.id.btnEngineOFF);
        
        textGPS = findViewById(R.id.textGPS);
        textGPS.setText(AppConfig.MComDevice.getField("nombre"));
        
        btnBloqueoOFF.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mensajeConfirmacion(
						"<font color=red>Confirme que desea <b>DESBLOQUEAR</b> las puertas</font>",
						"puertas",
						"off",
						Color.RED);				
			}
		});
        
        btnBloqueoON.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mensajeConfirmacion(
						"<font color=darkgreen>Confirme que desea <b>BLOQUEAR</b> las puertas</font>",
						"puertas",
						"on",
						Color.WHITE);		
			}
		});
        
        btnEngineOFF.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unlike the other buttons, disabling ignition first calls solicitarUbicacionGPS
				// with the device id, and only then asks for confirmation.
				AppConfig.TrackerAct.solicitarUbicacionGPS(AppConfig.MComDevice.getID());
				mensajeConfirmacion(
						"<font color=red>Confirme que desea <b>DESHABILITAR</b> el encendido del vehículo</font>",
						"ignicion",
						"off",
						Color.RED);		
			}
		});
      
        btnEngineON.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mensajeConfirmacion(
						"<font color=darkgreen>Confirme que desea <b>HABILITAR</b> el encendido del vehículo</font>",
						"ignicion",
						"on",
						Color.WHITE);		
			}
		});
        
        this.show();
    }
    
    /**
     * show() runs before setMessage and the slider setup because DialogPassword binds its views in
     * onCreate, which runs on the first show. Called earlier, those fields would still be null.
     */
    public void mensajeConfirmacion(String mensaje,final String comando,final String action,int color){
    	final DialogPassword dialogPassword = new DialogPassword((AppConfig.MAct != null ? AppConfig.MAct : AppConfig.TrackerAct));
        dialogPassword.show();
        dialogPassword.setMessage(mensaje);
        // WHITE means "keep the default": the ON actions pass it and leave the slider color alone,
        // while the OFF actions tint it red.
        if(color != Color.WHITE){
        	dialogPassword.slideAceptar.setInnerColor(color);
        }        
        dialogPassword.slideAceptar.setOnSlideCompleteListener(new SlideToActView.OnSlideCompleteListener() {
			
			@Override
			public void onSlideComplete(SlideToActView slideView) {
				// The password is read when the slide completes. Example payload: gps_id, pass,
				// comando "puertas", action "off".
				JSONObject parametros = new JSONObject();
				try {
					parametros.put("gps_id",AppConfig.MComDevice.getID());
					parametros.put("pass",dialogPassword.editPassword.getText().toString());
					parametros.put("comando",comando);
					parametros.put("action",action);
					
					AppConfig.TrackerAct.mSocket.emit("procesar_salida",parametros);
				} catch (JSONException e) {
					DialogInformacion dialogInfo = new DialogInformacion((AppConfig.MAct != null ? AppConfig.MAct : AppConfig.TrackerAct));
			        dialogInfo.show();
			        dialogInfo.setMessage("Error al intentar transmitir el comando");
				}	
				dialogPassword.dismiss();		
			}
		});
    }

}
