/*
 * Presents the login form and signs the user in by posting credentials through RestClient, storing
 * the returned user in SessionManager and then opening RJTrackerActivity. On creation, if the
 * session already reports a logged-in user, the stored username and MD5 password are resubmitted
 * automatically. attemptLogin hides the keyboard and hands off to checkLogin. checkLogin shows a
 * progress dialog and handles success, server-reported errors, malformed JSON and connection
 * failures. Replies that arrive after the fragment has left its activity are dropped.
 */
package pa.com.rjtracker.gps.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import pa.com.rjtracker.gps.R;
import pa.com.rjtracker.gps.activities.RJTrackerActivity;
import pa.com.rjtracker.gps.utils.AppConfig;
import pa.com.rjtracker.gps.utils.CustomToast;
import pa.com.rjtracker.gps.utils.RestClient;
import pa.com.rjtracker.gps.utils.SessionManager;
import pa.com.rjtracker.gps.utils.dialogs.DialogInformacion;

/**
 * A simple {@link Fragment} subclass.
 */
public class Login_Fragment extends Fragment implements View.OnClickListener {

    private View view;

    private EditText emailid, password;
    private Button loginButton;
    private TextView forgotPassword, signUp;
    private FragmentManager fragmentManager;
    private Animation shakeAnimation;
    private LinearLayout loginLayout;

    ProgressDialog pDialog;

    SessionManager session;

    Button _btnIniciarSesion;

    EditText _txtUsuario,_txtPassword;

    CheckBox _chkMantenerSesion;

    public Login_Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.login_layout, container, false);
        // Must run right after inflation. It reads from view and creates pDialog, which
        // the session check below uses.
        initViews();

        setListeners();

        _btnIniciarSesion       = view.findViewById(R.id.loginBtn);
        _chkMantenerSesion      = view.findViewById(R.id.login_mantenersesion);
        _txtUsuario  = view.findViewById(R.id.login_emailid);
        _txtPassword  = view.findViewById(R.id.login_password);

        // Session manager
        session     = new SessionManager(getActivity().getApplicationContext());

        // Check if user is already logged in or not
        if (session.isLoggedIn()) {
            // The stored credentials are resent with the keep-session flag set to true, so a valid
            // stored session reopens the tracker without any typing.
            pDialog.setMessage(getString(R.string.validating_session));
            // User is already logged in. Validate the stored credentials again
            attemptLogin(session.getUsername(), session.getMD5Password(), "login", true);
        }

        _btnIniciarSesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The message is set before attemptLogin so that checkLogin's showDialog displays
                // it. The typed password is sent as entered, while auto-login sends the stored MD5
                // value.
                pDialog.setMessage(getString(R.string.logging));

                attemptLogin(_txtUsuario.getText().toString(), _txtPassword.getText().toString(), "login", _chkMantenerSesion.isChecked());
            }
        });

        return view;
    }

    private void attemptLogin(String usuario, String password, String action, boolean mantenersesion ) {
        // Hide Keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the username field's window token, so that field must already have been found in
        // onCreateView.
        imm.hideSoftInputFromWindow(_txtUsuario.getWindowToken(), 0);

        checkLogin(usuario, password, action, mantenersesion);
    }

    /**
     * Sends the login details to the server and handles the response
     * */
    private void checkLogin(final String usuario, final String password, final String action, final boolean mantenersesion) {
        showDialog();

        // Sent as request parameters through RestClient.post with an empty relative path.
        RequestParams params = new RequestParams();
        params.put("username", usuario);
        params.put("password", password);
        params.put("action", action);

        RestClient.post("", params, new AsyncHttpResponseHandler() {

            @Override
            public void onRetry(int retryNo){
                super.onRetry(retryNo);
                if (getActivity() == null) return;
                // Shown on each retry the HTTP client makes, while the progress dialog stays
                // visible.
                Toast.makeText(getActivity().getApplicationContext(), "Reintentando..." , Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                if (getActivity() == null) return;
                try {

                    // Decoded with the platform default charset.
                    String responseString = new String(response);

                    JSONObject jObj = new JSONObject(responseString);
                    // getString throws JSONException when the key is missing, which leads to the
                    // catch below. An empty string means success; any other text becomes the
                    // message shown to the user.
                    String error = jObj.getString("error");

                    // Check for error node in json
                    if (error.equals("")) {

                        JSONObject user = jObj.getJSONObject("user");

                        session.setUser(user, mantenersesion);

                        // Limpiamos las unidades
                        if( AppConfig.GAdapter != null ){
                            // Empties the shared unit list before the tracker screen opens; the
                            // null check covers a login before any adapter exists.
                            AppConfig.GAdapter.clear();
                        }

                        // The progress dialog is not hidden on this path; onDestroyView cancels it
                        // once the activity finishes.
                        loginAccomplished();

                    } else {

                        DialogInformacion dialog_info = new DialogInformacion(getActivity());
                        dialog_info.show();

                        // The server's error text becomes the dialog body, and the progress dialog
                        // is then hidden so the form can be used again.
                        dialog_info.setMessage(error);

                        hideDialog();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    Toast.makeText(getActivity().getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    hideDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] responseHeaders, byte[] errorResponse, Throwable e) {
                if (getActivity() == null) return;

                // The exception message is placed before the connection help text, and the dialog
                // is hidden so the user can try again.
                Toast.makeText(getActivity().getApplicationContext(), e.getMessage() + " - Error al intentar establecer la conexión con el servidor. Por favor, verifique su conexión a internet e inténtelo nuevamente", Toast.LENGTH_LONG).show();
                hideDialog();
            }

        });
    }

    /**
     * Starts the main tracker screen and finishes the host activity, so Back does not return to
     * the login form.
     */
    public void loginAccomplished(){

        Intent intent = new Intent(getActivity(), RJTrackerActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    // Initiate Views
    private void initViews() {
        // Requires view to be set already, because every lookup below reads from it.
        fragmentManager = getActivity().getSupportFragmentManager();

        emailid         = view.findViewById(R.id.login_emailid);
        password        = view.findViewById(R.id.login_password);
        loginButton     = view.findViewById(R.id.loginBtn);
        forgotPassword  = view.findViewById(R.id.forgot_password);
        signUp          = view.findViewById(R.id.createAccount);
        loginLayout     = view.findViewById(R.id.login_layout);
        shakeAnimation  = AnimationUtils.loadAnimation(getActivity(),
                R.anim.shake);

        // A non-cancelable spinner, so only hideDialog or onDestroyView remove it, and each
        // response path must reach one of them.
        pDialog         = new ProgressDialog(getActivity());
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.setTitle(null);
    }

    private void showDialog() {
        // The isShowing checks make repeated show or hide calls do nothing.
        if (pDialog != null && !pDialog.isShowing()) {
            pDialog.show();
        }
    }

    private void hideDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a dialog that is still showing, as after a successful login, so it does not
        // outlive the view.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.cancel();
        }
    }

    // Set Listeners
    private void setListeners() {
        loginButton.setOnClickListener(this);
        forgotPassword.setOnClickListener(this);
        signUp.setOnClickListener(this);
    }

    // Set Listeners over buttons
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.loginBtn:

                checkValidation();

                break;

            // Swaps ForgotPassword_Fragment into frameContainer with slide animations. It is not
            // added to the back stack, so Back leaves the host activity instead of returning here.
            case R.id.forgot_password:

                // Replace forgot password fragment with animation
                fragmentManager
                        .beginTransaction()
                        .setCustomAnimations(R.anim.right_enter, R.anim.left_out)
                        .replace(R.id.frameContainer,
                                new ForgotPassword_Fragment(),
                                "ForgotPassword_Fragment").commit();
                break;
        }

    }

    // Check Validation before login
    private void checkValidation() {
        // Get email id and password
        String getEmailId = emailid.getText().toString();
        String getPassword = password.getText().toString();

        // Check patter for email id
        Pattern p = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");

        Matcher m = p.matcher(getEmailId);

        // Check for both field is empty or not
        if (getEmailId.equals("") || getEmailId.length() == 0
                || getPassword.equals("") || getPassword.length() == 0) {
            // An empty email or password shakes the form and shows a toast; the email pattern is
            // checked only when both fields are filled.
            loginLayout.startAnimation(shakeAnimation);
            new CustomToast().Show_Toast(getActivity(), view,
                    "Ingresa tus credenciales de acceso.");
        }
        // Check if email id is valid or not
        else if (!m.find()){
            new CustomToast().Show_Toast(getActivity(), view,
                    "Correo electrónico inválido.");
        }
    }
}
