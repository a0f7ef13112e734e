/*
 * RecyclerView adapter that shows a list of Clinician objects. onCreateViewHolder inflates a row
 * layout into a ClinicianViewHolder, and onBindViewHolder fills it with name, address, specialty
 * and email. Binding also attaches a ClickDispatcher carrying the clinician, and starts a
 * ReportGenerator on a new thread for that row's user id. The list is shared rather than copied,
 * so the item count follows whatever the list holds when the RecyclerView asks.
 */
package app.listeners;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import api.ApiClient;
import runnables.ReportGenerator;
import app.ui.ClickDispatcher;
import com.garrotix.R;
import com.garrotix.activities.CliniciansSearchActivity;
import com.garrotix.comm.dto.clinician.Clinician;

import java.util.List;

public final class CliniciansAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final Context context;

    /**
     * Raw list whose elements are cast to Clinician on bind. It may be null, which counts as
     * empty.
     */
    public final List clinicians;

    /**
     * One ApiClient built per adapter, so the work handed this adapter can use it.
     */
    public final ApiClient session;

    public final CliniciansSearchActivity activity;

    public CliniciansAdapter(final CliniciansSearchActivity activity, final Context context, final List list) {
        super();

        this.activity = activity;
        this.context = context;
        this.clinicians = list;
        this.session = new ApiClient(context);
    }

    @Override
    public int getItemCount() {
        // A null list gives a count of 0, so RecyclerView never binds a position and
        // onBindViewHolder can expect a non-null list.
        List list = clinicians;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ClinicianViewHolder clinicianViewHolder = (ClinicianViewHolder) viewHolder;
        Clinician model = null;
        List list = clinicians;
        if (list != null) {
            model = (Clinician) list.get(position);
        }

        final int clinic_user_id = model.monitor_user_id;

        // Clinic users with a non-empty practice name show that name. Everyone else shows a name
        // formatted from firstname and lastname.
        if (model.type.equals("TYPE_CLINIC_USER") && model.practice_name != null && !model.practice_name.isEmpty()) {
            clinicianViewHolder.row.setName(model.practice_name);
        } else {
            clinicianViewHolder.row.setName(context.getString(R.string.clinician_identification, model.firstname, model.lastname));
        }

        clinicianViewHolder.row.setOrganization(model.getFullAddress());
        clinicianViewHolder.row.setSpecialty(model.specialty);
        clinicianViewHolder.row.setEmail(model.email);
        // Mode 13 with the model lets the dispatcher act on this exact clinician when the row is
        // selected.
        clinicianViewHolder.row.setSelectionListener(new ClickDispatcher(13, this, model));

        final ClinicianViewHolder holder = clinicianViewHolder;
        // A separate thread is started for each bind. It gets the holder so that its result can be
        // applied to this row.
        new Thread(new ReportGenerator(this, clinic_user_id, holder, 5)).start();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = layoutInflater.inflate(R.layout.clinician_row_layout, parent, false);
        return new ClinicianViewHolder(view);
    }

}
