/*
 * Shows a long-duration toast built from the custom_toast layout, carrying the given message.
 */
package pa.com.rjtracker.gps.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import pa.com.rjtracker.gps.R;

public class CustomToast {

    public void Show_Toast(Context context, View view, String errorMsg){

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.custom_toast, view.findViewById(R.id.toast_root));

        TextView tv = layout.findViewById(R.id.toast_error);

        tv.setText(errorMsg);

        final Toast toast = new Toast(context);

        // TOP combined with FILL_HORIZONTAL pins the toast to the top edge and stretches it across
        // the screen width. The zero offsets keep it flush.
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);

        toast.show();
    }
}
