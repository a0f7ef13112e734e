/*
 * Captures the generic type List<Clinician> at runtime so Gson can deserialize JSON lists.
 */
package api;

import com.google.gson.reflect.TypeToken;
import com.garrotix.comm.dto.clinician.Clinician;

import java.util.List;

class ClinicianListTypeTokenAlt extends TypeToken<List<Clinician>> {
    public ClinicianListTypeTokenAlt() {}
}
