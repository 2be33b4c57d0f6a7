/*
 * Password prompt with a slide-to-confirm control. Callers work with the public slideAceptar and
 * editPassword fields directly, as CommandsDialog does. Every view field is null until onCreate
 * runs on the first show(), so setMessage, setIcon and any listener setup must come after show().
 */
package pa.com.rjtracker.gps.utils.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ncorti.slidetoact.SlideToActView;

import pa.com.rjtracker.gps.R;

public class DialogPassword extends Dialog{
	public Activity activity;
	public ImageView imgIcon;
	public SlideToActView slideAceptar;
	public TextView lblMensaje;
	public EditText editPassword;
	private int icon;
	   
	public DialogPassword(Activity activity) {
	    super(activity);
	    this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	   
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.dialog_password);
	    
	    // A transparent window background removes the default dialog frame around the layout.
	    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    lblMensaje = findViewById(R.id.lblMensaje);
	    editPassword = findViewById(R.id.editPassword);
	    imgIcon = findViewById(R.id.icono_puntaje);
	    slideAceptar = findViewById(R.id.slideAceptar);	    
	}
	
	public void setIcon(int icondrawable){
		imgIcon.setImageResource(icondrawable);	
	}
	
	/**
	 * The message is parsed as HTML, so callers can pass <font> and <b> tags for color and
	 * emphasis.
	 */
	public void setMessage(String mensaje){
		lblMensaje.setText(Html.fromHtml(mensaje));
	}

}
