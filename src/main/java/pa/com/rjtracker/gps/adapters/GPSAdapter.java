/*
 * Binds the shared list of ItemGPS units to card rows that show name, speed, last sync time and
 * two status icons, colored by each unit's estado value. Rows whose name does not contain the
 * search text in AppConfig.filtro_unidades_buscador are hidden, not removed, so getItemCount still
 * counts them. The row buttons pass the tapped unit to other screens through static AppConfig
 * fields: MActDevice for the map and MComDevice for the commands dialog. The list is held by
 * reference, so changes made here or by the caller are seen by both, and the mutators never notify
 * the RecyclerView.
 */
package pa.com.rjtracker.gps.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import pa.com.rjtracker.gps.R;
import pa.com.rjtracker.gps.activities.MapsActivity;
import pa.com.rjtracker.gps.activities.RJTrackerActivity;
import pa.com.rjtracker.gps.modelo.ItemGPS;
import pa.com.rjtracker.gps.utils.AppConfig;
import pa.com.rjtracker.gps.utils.dialogs.CommandsDialog;

public class GPSAdapter extends RecyclerView.Adapter<GPSAdapter.UnitViewHolder> {

    public List<ItemGPS> units;
    public RJTrackerActivity main;

    public GPSAdapter(RJTrackerActivity main, List<ItemGPS> units){
        this.units=units;
        this.main   =   main;
    }

    @Override
    public UnitViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.unit_row, viewGroup, false);
        return new UnitViewHolder(v);
    }

    @Override
    public void onBindViewHolder(UnitViewHolder unitViewHolder, final int position) {

        // Recomputes the unit's derived fields before the getField calls below read them.
        units.get(position).calcularCampos();

        unitViewHolder.nombre.setText( units.get(position).getField("nombre") );
        unitViewHolder.velocidad.setText( units.get(position).getField("velocidad") );
        unitViewHolder.ultima_sincronizacion.setText( units.get(position).getField("ultimo_sincronizacion") );

        unitViewHolder.imageViewMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intent carries no extras, so the unit reaches MapsActivity only through this
                // static field, and the field must be set before startActivity.
                AppConfig.MActDevice = units.get(position);
                Intent intent = new Intent(GPSAdapter.this.main, MapsActivity.class);
                GPSAdapter.this.main.startActivity(intent);
            }
        });

        unitViewHolder.imageViewSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommandsDialog dc = new CommandsDialog(main);

                // The selected unit is stored in the static field before the dialog is shown; it
                // is passed no other way.
                AppConfig.MComDevice = units.get(position);
                dc.showDialog();
            }
        });

        unitViewHolder.imgEstadoVehiculo.setImageResource(units.get(position).getResourceVehicleStatus());
        unitViewHolder.imgEstadoSenial.setImageResource(units.get(position).getResourceSignalStatus());

        // Both branches set every color they touch because holders are recycled. Without that, a
        // row turned gray for an estado "0" unit would stay gray when rebound to an active one.
        if( units.get(position).getEstado().equals("0") ){

            unitViewHolder.nombre.setTextColor(Color.LTGRAY);
            unitViewHolder.velocidad.setTextColor(Color.LTGRAY);
            unitViewHolder.km_text.setTextColor(Color.LTGRAY);
            unitViewHolder.ultima_sincronizacion.setTextColor(Color.LTGRAY);

        }else{

            unitViewHolder.nombre.setTextColor(Color.BLACK);
            unitViewHolder.velocidad.setTextColor(0xff125688);
            unitViewHolder.ultima_sincronizacion.setTextColor(Color.LTGRAY);
            unitViewHolder.km_text.setTextColor(0xff125688);

        }

        // Checked after the branch above, so estado "2" overrides only the name color, replacing
        // the black set in the else branch with red; speed and km keep their active colors.
        if( units.get(position).getEstado().equals("2") ){
            unitViewHolder.nombre.setTextColor(Color.RED);
        }

        // An empty filter shows every row. Otherwise a case-insensitive substring match on the
        // name decides, e.g. filter "BUS" shows a unit named "Minibus 3". Hidden rows use GONE, so
        // they take no space but still count in getItemCount.
        if( AppConfig.filtro_unidades_buscador.equals("") || units.get(position).getField("nombre").toLowerCase().contains(AppConfig.filtro_unidades_buscador.toLowerCase()) ){
            unitViewHolder.cv.setVisibility(View.VISIBLE);
        }else{
            unitViewHolder.cv.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return units.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Looks up each row's views once per inflated layout, so binding only sets values.
     */
    public static class UnitViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        TextView nombre;
        TextView velocidad;
        TextView direccion;
        TextView km_text;
        TextView ultima_sincronizacion;
        FloatingActionButton imageViewMap;
        FloatingActionButton imageViewSettings;
        ImageView imgEstadoVehiculo;
        ImageView imgEstadoSenial;

        UnitViewHolder(View itemView) {
            super(itemView);
            cv                      = itemView.findViewById(R.id.cardViewItem);
            nombre                  = itemView.findViewById(R.id.GPSTitle);
            velocidad               = itemView.findViewById(R.id.GPSSpeed);
            km_text                 = itemView.findViewById(R.id.GPSkmtext);
            ultima_sincronizacion   = itemView.findViewById(R.id.GPSSyncTime);
            imageViewMap            = itemView.findViewById(R.id.imageViewMap);
            imageViewSettings      = itemView.findViewById(R.id.imageViewSettings);
            imgEstadoVehiculo       = itemView.findViewById(R.id.imgEstadoVehiculo);
            imgEstadoSenial         = itemView.findViewById(R.id.imgSenial);
        }
    }

    public ItemGPS getItem(int position){
        return units.get(position);
    }

    /**
     * Like setItem and addItem, this changes the list without notifying, so callers must call a
     * notify method on the adapter afterwards.
     */
    public void clear() {
        units.clear();
    }

    public void setItem(int position,ItemGPS item){
        units.set(position, item);
    }

    public void addItem(ItemGPS item){
        units.add(item);
    }
}
