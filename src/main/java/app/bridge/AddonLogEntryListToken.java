/*
 * Gson TypeToken subclass that captures List<AddonLogEntry>, so Gson can parse a JSON array into
 * that generic type despite erasure.
 */
package app.bridge;

import com.google.gson.reflect.TypeToken;
import com.garrotix.comm.dto.addons.AddonLogEntry;

import java.util.List;

class AddonLogEntryListToken extends TypeToken<List<AddonLogEntry>> {
    public AddonLogEntryListToken() {
    }
}
