/*
 * Message box with a transparent window and one accept button that dismisses it. Views are bound
 * in onCreate, which runs on the first show, so setMessage works only after show().
 */
package pa.com.rjtracker.gps.utils.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import pa.com.rjtracker.gps.R;

public class DialogInformacion extends Dialog {
	public Activity activity;
	public ImageView imgIcon;
	public Button btnAceptar , btnCancelar;
	public TextView lblMensaje;
	   
	public DialogInformacion(Activity activity) {
	    super(activity);
	    this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	   
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.dialog_informacion);
	    // The transparent window background leaves only the layout's own background visible,
	    // without the default dialog frame.
	    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    findViewById(R.id.btnAceptar).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();				
			}
		});
	    lblMensaje = findViewById(R.id.lblMensaje);
	}
	
	/**
	 * The text goes through Html.fromHtml, so markup such as <b> or <font> renders as formatting.
	 */
	public void setMessage(String mensaje){
		lblMensaje.setText(Html.fromHtml(mensaje));
	}
}
