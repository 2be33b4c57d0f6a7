/*
 * Shows the unit list by attaching the shared AppConfig.GAdapter to a RecyclerView, and copies the
 * search box text into AppConfig.filtro_unidades_buscador, which the adapter uses to hide rows.
 * While resumed, it keeps a tracker server connection open through AppConfig.TrackerAct and
 * redraws the list every 10 seconds with a self-reposting Handler task. onPause closes the
 * connection and stops the task.
 */
package pa.com.rjtracker.gps.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import pa.com.rjtracker.gps.R;
import pa.com.rjtracker.gps.activities.RJTrackerActivity;
import pa.com.rjtracker.gps.utils.AppConfig;

public class GPSUnitsFragment extends Fragment {

    private RecyclerView mRecyclerView;

    RJTrackerActivity mainActivity = null;

    /**
     * The framework uses this no-argument constructor to recreate the fragment; mainActivity then
     * stays null.
     */
    public GPSUnitsFragment() {}

    public GPSUnitsFragment(RJTrackerActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * The no-argument Handler constructor binds it to the looper of the thread that builds the
     * fragment, and the refresh task runs there.
     */
    private Handler handler = new Handler();

    //Runnable para el refresco de las ubicaciones de los dispositivos
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            AppConfig.GAdapter.notifyDataSetChanged();

            // Re-posts itself every 10 seconds until stopRefresh clears started and removes the
            // pending run.
            if(started) startRefresh();
        }
    };

    private boolean started = false;

    public void stopRefresh(){
        //Detenemos el runnable
        this.started = false;
        this.handler.removeCallbacks(this.runnable);
    }

    public void startRefresh(){

        //Iniciamos el runnable para realizar el refresco de las unidades GPS
        this.started = true;
        // Each call queues one more delayed run. Calls must stay paired with stopRefresh, as
        // onResume and onPause keep them, or two refresh chains would run at once.
        this.handler.postDelayed(runnable, 10000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_devices, container, false);

        mRecyclerView = v.findViewById(R.id.rv);

        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());

        mRecyclerView.setLayoutManager(llm);

        EditText buscador = v.findViewById(R.id.et_search);

        buscador.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                AppConfig.filtro_unidades_buscador = charSequence.toString();

                AppConfig.GAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Set after the watcher is attached, so restoring the saved filter also fires
        // onTextChanged and refreshes the adapter.
        buscador.setText(AppConfig.filtro_unidades_buscador);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView.setAdapter(AppConfig.GAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        AppConfig.TrackerAct.connectToTrackerServer();

        startRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();

        AppConfig.TrackerAct.disconnectFromTrackerServer();

        stopRefresh();
    }
}
