/*
 * Binder stub for the IDataProviderService interface, through which other packages read glucose
 * settings or push log entries. onTransact unpacks transaction 1 into an action, caller package,
 * access token and extras Bundle, and checks that the caller may act. It then builds a result
 * Bundle: a JSON configuration for the request actions, or an import outcome for the push action.
 * The reply always starts with writeNoException, followed by a 1 and the Bundle, or a 0 when no
 * Bundle was built.
 */
package app.bridge;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import app.database.CategoryCache;
import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;

import com.google.gson.Gson;
import com.garrotix.comm.dto.addons.AddonConfiguration;
import com.garrotix.comm.dto.addons.AddonLogEntry;
import com.garrotix.receivers.DataProviderService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.zip.GZIPInputStream;

public final class DataProviderBinder extends Binder implements IInterface {
    public final DataProviderService service;

    public DataProviderBinder(DataProviderService service) {
        super();
        this.service = service;
        // attachInterface registers this object under the descriptor, so queryLocalInterface in
        // the same process returns it directly.
        this.attachInterface(this, "com.garrotix.receivers.IDataProviderService");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    /**
     * True only when packageName is one of the packages sharing the calling UID, so the name sent
     * in the parcel must belong to the process that made the call. A null name, or a UID with no
     * packages, gives false.
     */
    private static boolean isCallingPackage(PackageManager packageManager, String packageName) {
        if (packageName == null) {
            return false;
        }
        String[] packages = packageManager.getPackagesForUid(Binder.getCallingUid());
        if (packages == null) {
            return false;
        }
        for (String candidate : packages) {
            if (packageName.equals(candidate)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes 1 through 16777215 are the FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION range,
        // and each must carry the interface token; enforceInterface throws SecurityException on a
        // mismatch.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.garrotix.receivers.IDataProviderService");
        }
        // 1598968902 is the interface transaction: reply with the descriptor
        if (code != 1598968902) {
            // Only code 1 is handled here; every other code goes to Binder's default handling.
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            // Read order must match the writer: three strings, then an int flag, where a nonzero
            // value means a Bundle follows.
            String action = data.readString();
            String callerPackage = data.readString();
            String callerToken = data.readString();
            Bundle callerExtras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            DataProviderService dataProviderService = this.service;
            Bundle resultBundle = null;
            // Without an extras Bundle nothing is built and the reply carries 0.
            if (callerExtras != null) {
                PreferenceHelper.initialize(dataProviderService.getBaseContext(), true);
                PackageManager packageManager = dataProviderService.getPackageManager();
                // A request naming this app's own package builds nothing and also gets the 0
                // reply. For other packages isCallingPackage must pass first, and a token counts
                // only if it is nonempty and equal to the stored string.
                if (!dataProviderService.getPackageName().equals(callerPackage)) {
                    // callers must share our signature or present the access token stored for their package
                    if (isCallingPackage(packageManager, callerPackage) &&
                            (packageManager.checkSignatures(dataProviderService.getPackageName(), callerPackage) == PackageManager.SIGNATURE_MATCH ||
                            (callerToken != null && !callerToken.isEmpty() &&
                                    dataProviderService.getBaseContext().getSharedPreferences("EXTERNAL_APPS_ACCESS_PREFS", 0).getString("EXTERNAL_ACCESS_TOKEN." + callerPackage, "").equals(callerToken)))) {
                        // An authorized caller always gets a Bundle; for an action matched by
                        // neither branch below, it holds no result key.
                        EntryStore database = EntryStore.getInstance(dataProviderService.getBaseContext());
                        resultBundle = new Bundle();
                        if (action.equals("com.garrotix.RequestSimpleData") || action.equals("com.garrotix.RequestData")) {
                            String glucoseUnit = PreferenceHelper.getGlucoseUnit();
                            // Picks the newest manual reading: glucose above 0, not deleted, not
                            // from the sensor, flag bit 1 clear, matching userFilter, and at least
                            // 15 minutes old. With now = 1,000,000,000 ms the cutoff is
                            // 1,000,000,000 - 900,000 = 999,100,000.
                            String query = "SELECT * FROM entries_table WHERE glucose>0 AND deleted IS NULL AND is_sensor=0 AND entry_datetime<" + (System.currentTimeMillis() - 15 * 60 * 1000) + " AND flags&1=0 AND " + EntryStore.userFilter() + " ORDER BY entry_datetime DESC LIMIT 1";
                            // ensureOpen comes first because rawQuery runs directly on the
                            // database field.
                            database.ensureOpen();
                            Cursor cursor = database.database.rawQuery(query, null);
                            LogEntry lastEntry = null;
                            try {
                                if (cursor.moveToFirst()) {
                                    lastEntry = EntryStore.entryFromCursor(cursor);
                                }
                            } finally {
                                // The cursor is closed in finally, so it is released even when
                                // entryFromCursor throws.
                                EntryStore.closeCursor(cursor);
                            }
                            // With no matching row, the timestamp and glucose sent as calibration
                            // values fall back to 0.
                            long glucoseTimestamp = lastEntry != null ? lastEntry.timestamp : 0;
                            float glucoseValue = lastEntry != null ? lastEntry.glucose : 0;

                            AddonConfiguration configuration = new AddonConfiguration();
                            configuration.setDateFormat(PreferenceHelper.getDateFormat());
                            configuration.setTimeFormat(PreferenceHelper.getTimeFormatPattern(dataProviderService.getBaseContext()));
                            configuration.setGlucoseUnit(glucoseUnit);
                            // The category id and its display name both come from the meal-time
                            // category for the current time.
                            configuration.setCategoryId(PreferenceHelper.getMealTimeCategory(System.currentTimeMillis(), true));
                            configuration.setCategoryDisplay(CategoryCache.getName(PreferenceHelper.getMealTimeCategory(System.currentTimeMillis(), true)));
                            configuration.setTargetTooLow(PreferenceHelper.getTooLowGlucose());
                            configuration.setTargetLow(PreferenceHelper.getLowGlucose());
                            configuration.setTargetNormal(PreferenceHelper.getTargetGlucose());
                            configuration.setTargetHi(PreferenceHelper.getHighGlucose());
                            configuration.setTargetTooHi(PreferenceHelper.getTooHighGlucose());
                            configuration.setTargetLowAfterMeal(PreferenceHelper.getLowGlucoseForMeal(2));
                            configuration.setTargetHiAfterMeal(PreferenceHelper.getHighGlucoseForMeal(2));
                            configuration.setTargetTooHiAfterMeal(PreferenceHelper.getTooHighGlucoseForMeal(2));
                            configuration.setCalibrationGlucoseTime(glucoseTimestamp);
                            configuration.setCalibrationGlucose(glucoseValue);

                            resultBundle.putString("result", "OK");
                            // The whole configuration object is serialized by Gson into the
                            // "configuration" string, next to result "OK".
                            resultBundle.putString("configuration", new Gson().toJson(configuration));
                        }

                        // The entries payload is read only for PushData; for other actions the
                        // byte array is ignored.
                        byte[] subsequenceOfGuesses = callerExtras.getByteArray("entries");
                        StringBuilder stringBuilder = new StringBuilder();
                        Gson gson = new Gson();
                        // The payload is GZIP-compressed JSON. It is decompressed, read line by
                        // line with "\n" after each line, and parsed as a List<AddonLogEntry>
                        // through AddonLogEntryListToken; try-with-resources closes the reader
                        // chain.
                        if (subsequenceOfGuesses != null && action.equals("com.garrotix.PushData")) {
                            try (BufferedReader input = new BufferedReader(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(subsequenceOfGuesses))))) {
                                String line;
                                while ((line = input.readLine()) != null) {
                                    stringBuilder.append(line).append("\n");
                                }
                                String rawData = stringBuilder.toString();
                                List<AddonLogEntry> entries = gson.fromJson(rawData, new AddonLogEntryListToken().getType());

                                try {
                                    // An import failure becomes "ERROR: " plus its message, while
                                    // the transaction itself still returns normally.
                                    dataProviderService.importAddonEntries(entries);
                                    resultBundle.putString("result", "OK");
                                } catch (Exception exception) {
                                    Log.getStackTraceString(exception);
                                    resultBundle.putString("result", "ERROR: " + exception.getMessage());
                                }
                            } catch (IOException exception) {
                                // Decompression and read failures also become an "ERROR: " result
                                // rather than failing the call.
                                Log.e("DataProviderBinder", "Cannot read entries payload", exception);
                                resultBundle.putString("result", "ERROR: " + exception.getMessage());
                            }
                        }
                    } else {
                        // Callers who fail the check still get a Bundle, with result
                        // "Unauthorized".
                        resultBundle = new Bundle();
                        resultBundle.putString("result", "Unauthorized");
                    }
                }
            }

            // writeNoException goes first, as the reply header the client-side proxy reads before
            // the result.
            reply.writeNoException();
            if (resultBundle != null) {
                reply.writeInt(1);
                resultBundle.writeToParcel(reply, 1);

            } else {
                reply.writeInt(0);
            }
        } else {
            reply.writeString("com.garrotix.receivers.IDataProviderService");
        }

        return true;
    }
}
