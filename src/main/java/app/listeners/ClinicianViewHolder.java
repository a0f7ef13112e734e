/*
 * Holds the container view and the ClinicianRowView of one inflated clinician row, looked up once
 * so that binding can reuse them.
 */
package app.listeners;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garrotix.R;
import com.garrotix.fragments.ClinicianRowView;

public final class ClinicianViewHolder extends RecyclerView.ViewHolder {
    public final View container;

    public final ClinicianRowView row;

    /**
     * Both lookups rely on the inflated layout having the container and clinician ids.
     */
    public ClinicianViewHolder(View view) {
        super(view);
        this.container = view.findViewById(R.id.container);
        this.row = view.findViewById(R.id.clinician);
    }
}
