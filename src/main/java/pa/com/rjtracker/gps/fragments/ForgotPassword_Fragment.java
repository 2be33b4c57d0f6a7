/*
 * Asks the server to send the password of the account with the given email (action
 * "forgot_password"), shows the server's reply in DialogInformacion and leads back to
 * Login_Fragment.
 */
package pa.com.rjtracker.gps.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

import pa.com.rjtracker.gps.R;
import pa.com.rjtracker.gps.utils.CustomToast;
import pa.com.rjtracker.gps.utils.RestClient;
import pa.com.rjtracker.gps.utils.dialogs.DialogInformacion;

public class ForgotPassword_Fragment extends Fragment implements View.OnClickListener {

    private View view;
    private EditText emailId;
    /**
     * Spinner shown by submit and dismissed in both the success and the failure callback.
     */
    ProgressDialog pDialog;

    public ForgotPassword_Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.forgotpassword_layout, container, false);
        emailId = view.findViewById(R.id.registered_emailid);
        view.findViewById(R.id.forgot_button).setOnClickListener(this);
        view.findViewById(R.id.backToLoginBtn).setOnClickListener(this);

        pDialog = new ProgressDialog(getActivity());
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so Back cannot close it while a request is pending; only the two
        // callbacks dismiss it.
        pDialog.setCancelable(false);
        pDialog.setTitle(null);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backToLoginBtn:
                // Returns with a new Login_Fragment under the same tag MainActivity uses, with
                // slide animations. replace without a back stack drops this page.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.right_enter, R.anim.left_out)
                        .replace(R.id.frameContainer, new Login_Fragment(), "Login_Fragment").commit();
                break;

            case R.id.forgot_button:
                String email = emailId.getText().toString();
                // Only an empty field is stopped here; whitespace or malformed addresses go to the
                // server as typed.
                if (email.length() == 0) {
                    new CustomToast().Show_Toast(getActivity(), view, "Ingresa tu correo electrónico.");
                } else {
                    submit(email);
                }
                break;
        }
    }

    /**
     * Posts to RestClient's base path with an empty relative URL; the server chooses the handler
     * by the "action" field.
     */
    private void submit(String email) {
        pDialog.show();

        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("action", "forgot_password");

        RestClient.post("", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                pDialog.dismiss();
                try {
                    JSONObject jObj = new JSONObject(new String(response));
                    // A reply without "error" throws JSONException and ends in the "Json error"
                    // toast. An empty error shows "mensaje"; any other value is shown itself. For
                    // example, an unregistered address yields the server's error text.
                    String error = jObj.getString("error");
                    DialogInformacion dialog_info = new DialogInformacion(getActivity());
                    dialog_info.show();
                    dialog_info.setMessage(error.equals("") ? jObj.getString("mensaje") : error);
                } catch (JSONException e) {
                    Toast.makeText(getActivity().getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] responseHeaders, byte[] errorResponse, Throwable e) {
                pDialog.dismiss();
                // Any transport failure ends here; the toast starts with the exception's message,
                // followed by the fixed connection hint.
                Toast.makeText(getActivity().getApplicationContext(), e.getMessage() + " - Error al intentar establecer la conexión con el servidor. Por favor, verifique su conexión a internet e inténtelo nuevamente", Toast.LENGTH_LONG).show();
            }
        });
    }
}
