/*
 * Launcher activity: hosts Login_Fragment in frameContainer, which signs the user in (or resends a
 * saved session) and opens RJTrackerActivity.
 */
package pa.com.rjtracker.gps.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import pa.com.rjtracker.gps.R;
import pa.com.rjtracker.gps.fragments.Login_Fragment;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameContainer, new Login_Fragment(), "Login_Fragment").commit();
        }
    }
}
