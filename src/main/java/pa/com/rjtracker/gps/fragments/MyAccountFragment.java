/*
 * Shows the signed-in user's name, email and phone, read once from AppConfig.user when the view is
 * created. The values are not refreshed while the view exists, so a changed user appears only
 * after the view is rebuilt.
 */
package pa.com.rjtracker.gps.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import pa.com.rjtracker.gps.R;
import pa.com.rjtracker.gps.utils.AppConfig;

/**
 * A simple {@link Fragment} subclass.
 */
public class MyAccountFragment extends Fragment {

    public MyAccountFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_my_account, container, false);

        TextView txtNombre = v.findViewById(R.id.txtUNombre);
        TextView txtEmail = v.findViewById(R.id.txtUEmail);
        TextView txtTelefono = v.findViewById(R.id.txtUTelefono);

        // AppConfig.user must already be set when this view is built; each value is looked up by
        // its field key.
        txtNombre.setText(AppConfig.user.getField("nombre"));
        txtEmail.setText(AppConfig.user.getField("email"));
        txtTelefono.setText(AppConfig.user.getField("telefono"));

        return v;
    }
}
