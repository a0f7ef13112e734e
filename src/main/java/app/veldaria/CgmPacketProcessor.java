/*
 * Serves three unrelated jobs through one set of fields, chosen by constructor: a paged food
 * search for the calculator screen, a listener for a billing override value, and the assembly and
 * parsing of CGM bridge packets. The four instance fields change type by role, so an instance must
 * only be driven through the methods of the role it was built for. For search that is start then
 * end, for billing zza or zzb, and for sensor data processPacket. Packet state lives in static
 * fields, so every instance appends to the same receive buffer and header flag.
 */
package app.veldaria;

import app.database.FoodLoader;
import app.database.EdamamFoodSearch;
import app.database.FoodUtils;
import app.database.SourceRegistry;
import app.database.TreeNode;

import app.prefs.TaggedHolder;

import cgm.CgmHelper;
import cgm.CgmReading;

import app.ui2.PlaybackListener;
import app.ui2.UiHelper;
import app.ui2.AnalyticsUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import app.prefs.PrefsHelper;

import app.debug.HexUtils;

import app.compat.ActionRunnable;

import android.content.Context;
import android.view.View;

import com.google.android.gms.internal.play_billing.zze;
import com.google.android.gms.internal.play_billing.zzej;
import com.garrotix.R;
import com.garrotix.activities.CalculatorActivity;
import com.garrotix.comm.dto.cgm.CGMData;
import com.garrotix.comm.dto.cgm.CGMSensor;
import com.garrotix.comm.dto.food.Food;
import com.garrotix.comm.dto.food.FoodDetails;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

public final class CgmPacketProcessor implements zzej, PlaybackListener {

    /**
     * Page number for a search, the device user id for packet parsing, or the operation code that
     * zzb logs for billing.
     */
    public final int pageIndex;
    /**
     * Holds the search result tree node, the Context for packet parsing, or the Consumer that
     * receives a billing result.
     */
    public Object result;
    /**
     * The search string, the reading map filled by packet parsing, or the Runnable run when no
     * override applies.
     */
    public final Object query;
    /**
     * The CalculatorActivity, the CGMData store, or the BillingClient whose private logger
     * receives responses.
     */
    public final Object target;

    /**
     * Shared by all instances; processPacket reads its length, so it has to be allocated before
     * the first packet arrives.
     */
    public static volatile byte[] receiveBuffer;
    public static volatile int receivedLength;
    /**
     * Stays false until the first parse, after which only an exact 369-byte total is parsed.
     */
    public static volatile boolean headerParsed;
    /**
     * Reset to 1 whenever the start-up commands are built.
     */
    public static volatile int frameCounter;

    public static volatile long lastPacketTime;

    public CgmPacketProcessor(CalculatorActivity calculatorActivity, String query, int pageIndex) {
        this.target = calculatorActivity;
        this.query = query;
        this.pageIndex = pageIndex;
        this.result = null;
    }

    @Override
    public void start() {
        CalculatorActivity cap = (CalculatorActivity) this.target;
        int requestCode;
        try {
            AnalyticsUtils.logEvent(cap, "Food", "Search ", AnalyticsUtils.getSourceName(cap.activeSource), 1L);
            cap.resultHeaderLayout.setVisibility(View.GONE);

            // map the selected food source to its request code
            switch (cap.activeSource.ordinal()) {
                // Ordinals 1 to 4 map to codes 1, 8, 7 and 6; any other ordinal leaves the
                // previous searchSource in place, so an earlier code carries over.
                case 1:
                    cap.searchSource = 1;
                    break;
                case 2:
                    cap.searchSource = 8;
                    break;
                case 3:
                    cap.searchSource = 7;
                    break;
                case 4:
                    cap.searchSource = 6;
                    break;
            }
            requestCode = cap.searchSource;
        } catch (Exception e) {
            UiHelper.logStackTrace(e);
            // A failure while preparing returns before any search, leaving result null, which end
            // shows as the load error entry.
            return;
        }
        String s = (String) this.query;
        try {
            // Code 6 searches by barcode and passes the activity's filter, whose nextPageUrl end
            // later checks for more pages.
            if (requestCode == 6) {
                this.result = EdamamFoodSearch.searchByBarcode(cap, s, cap.foodFilter);
                return;
            }
            FoodLoader fl = SourceRegistry.loaders.get(cap.activeSource);
            // No loader registered for the source gives a null result, which end handles like a
            // failed load.
            this.result = fl == null ? null : fl.load(cap, this.pageIndex, s);
        } catch (Exception e) {
            UiHelper.logStackTrace(e);
        }
    }

    @Override
    public void end() {
        TreeNode node = (TreeNode) this.result;
        CalculatorActivity cap = (CalculatorActivity) this.target;
        if (node != null) {
            List<FoodDetails> foodEntryList = (List<FoodDetails>) node.payload;

            // The first page starts a fresh list and count; later pages add to both.
            if (this.pageIndex == 0) {
                cap.foodResultCount = 0;
                cap.foodResults.clear();
            }
            // Each page adds its node offset to the running count, so offsets of 20 then 15 give
            // 35 after two pages.
            cap.foodResultCount += node.offset;

            if(!((String) this.query).equalsIgnoreCase("#FAVORITES")) {
                int length = node.length;
            }

            if (this.pageIndex == 0) {
                cap.foodResults.addAll(foodEntryList);
            } else {
                // replace the last item with the new entries
                cap.foodResults.remove(cap.foodResults.size() - 1);
                cap.foodResults.addAll(foodEntryList);
            }

            if(cap.searchSource == 6) {
                // Only code 6 appends a further item, and only while the filter still has a
                // non-empty next page URL.
                if(cap.foodFilter.nextPageUrl != null && !cap.foodFilter.nextPageUrl.isEmpty()) {
                    FoodUtils.addMoreItem(cap, cap.foodResults);
                }
            }

            if(cap.searchSource == 7) {
                // Code 7 posts action 13 to the UI thread after the list is updated.
                cap.runOnUiThread(new ActionRunnable(this, 13));
            }
        } else {
            // A null result replaces everything, earlier pages included, with one entry of food
            // type error.
            cap.foodResults.clear(); // clear previous food
            // error occurred
            FoodDetails food = new FoodDetails();
            food.food = new Food();
            food.food.name = cap.getString(R.string.food_load_error);
            food.food.food_type = "error";
            cap.foodResults.add(food);
        }

        int searchState = cap.searchSource;

        // Runs for both outcomes, once the list is final.
        cap.postCallback(null);
    }

    /**
     * Clears the given reading map at once, so readings held before this call are dropped; packet
     * parsing later fills it.
     */
    public CgmPacketProcessor(Context context, int selectedIndex, LinkedHashMap activeSensor) {
        this.result = context;
        this.pageIndex = selectedIndex;
        this.query = activeSensor;
        ((LinkedHashMap)this.query).clear();
        this.target = new CGMData(context);
    }

    /**
     * Billing role: zzb hands override results to the consumer, and the runnable is the fallback
     * both callbacks run otherwise.
     */
    public CgmPacketProcessor(BillingClient billingClientHost, int i, Consumer consumer, Runnable runnable) {
        this.pageIndex = i;
        this.result = consumer;
        this.query = runnable;
        this.target = billingClientHost;
    }

    @Override
    public void zza(Throwable th) {
        // A timeout logs reason 114 and any other error 107, both under operation 28 with the
        // generic error result. The fallback runnable runs afterwards in either case.
        if (th instanceof TimeoutException) {
            logResponse(114, 28, ERROR_RESULT);
            zze.zzm("BillingClientTesting", "Asynchronous call to Billing Override Service timed out.", th);
        } else {
            logResponse(107, 28, ERROR_RESULT);
            zze.zzm("BillingClientTesting", "An error occurred while retrieving billing override.", th);
        }
        ((Runnable) query).run();
    }

    @Override
    public void zzb(Object obj) {
        Integer num = (Integer) obj;
        // Only a positive value counts as an override and becomes the response code, so a value of
        // 3 gives a result with code 3; zero or less runs the fallback instead.
        if (num.intValue() > 0) {
            int intValue = num.intValue();
            BillingClient billingClientHost = (BillingClient) target;

            BillingResult billingResult = BillingResult.newBuilder().setResponseCode(intValue).setDebugMessage("Billing override value was set by a license tester.").build();
            // Logged before the consumer is called, with pageIndex as the operation code.
            logResponse(105, pageIndex, billingResult);
            ((Consumer) result).accept(billingResult);
        } else {
            ((Runnable) query).run();
        }
    }

    /** The generic error result logged when the billing override cannot be read. */
    private static final BillingResult ERROR_RESULT = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).setDebugMessage("An internal error occurred.").build();

    /**
     * Hands a response to the billing client's own logger, the one private method taking two codes
     * and a BillingResult; the served client keeps it private.
     */
    private void logResponse(int reason, int operation, BillingResult billingResult) {
        // getDeclaredMethods covers only the target's exact runtime class and has no set order, so
        // the first method matching the three parameter types is used; with no match nothing is
        // logged.
        for (Method method : target.getClass().getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (types.length == 3 && types[0] == int.class && types[1] == int.class && types[2] == BillingResult.class) {
                method.setAccessible(true);
                try {
                    method.invoke(target, reason, operation, billingResult);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // Access or invocation failures reach the callback's caller as an unchecked
                    // IllegalStateException.
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
    }

    public static ArrayList buildInitCommands() {
        ArrayList<ByteBuffer> commands = new ArrayList<>();

        // Resets the shared frame counter for a new session.
        frameCounter = 1;

        ByteBuffer initCmd = ByteBuffer.allocate(2);
        // Absolute puts leave each buffer's position at 0, and callers take the whole backing
        // array.
        initCmd.put(0, (byte) 0xD1);
        initCmd.put(1, (byte) 5);
        // List order is send order: the two-byte command first, then the one-byte command.
        commands.add(initCmd);

        ByteBuffer dataReqCmd = ByteBuffer.allocate(1);
        dataReqCmd.put(0, (byte) 0xF0);
        commands.add(dataReqCmd);

        return commands;
    }

    public CgmReading processPacket(byte[] data) {
        // A chunk that would overflow the buffer is dropped whole: nothing is copied and
        // receivedLength stays as it was.
        if (receivedLength + data.length > receiveBuffer.length) {
            int bufferLength = receiveBuffer.length;
            return null;
        }
        System.arraycopy(data, 0, receiveBuffer, receivedLength, data.length);
        receivedLength += data.length;

        // after the first frame only a complete 369-byte packet is parsed
        if (headerParsed && receivedLength != 369) {
            return null;
        }

        // Before the first parse any total of 363 or more is accepted, so chunks of 200 and 170
        // give 370 and parse on the second call.
        if (receivedLength < 363) {
            return null;
        }

        // Takes bytes 18 to 361, which is 344 bytes and fits inside the 363-byte minimum.
        byte[] glucoseSegment = Arrays.copyOfRange(receiveBuffer, 18, 18 + 337 + 7);
        // Set before validation, so even a rejected first packet switches to the exact-length
        // rule.
        headerParsed = true;
        long timeNow = System.currentTimeMillis();
        CgmReading reading = CgmHelper.parseReading(glucoseSegment, timeNow);

        // Parsing happens first, but an invalid segment discards the reading, sets sensor state 8
        // and stores nothing else.
        if (!CgmHelper.isValidData(glucoseSegment)) {
            CGMSensor.updateState((Context) this.result, 8);
            return null;
        }

        // Bytes 2 to 12, eleven in all, are saved as the serial.
        byte[] serial = Arrays.copyOfRange(receiveBuffer, 2, 13);
        CgmHelper.saveSerial((Context) this.result, serial);

        CGMSensor sensor = CGMSensor.load((Context) this.result);

        sensor.startTime = reading.sensorStartTime;
        // A start time of -1 from the reading means none was reported, so the current time is used
        // and state 7 is set.
        if(sensor.startTime == -1) {
            sensor.startTime = timeNow;
            sensor.state = 7;
        } else {
            long sensorAge = timeNow - sensor.startTime;
            // Under one hour of age gives state 9, otherwise 3; a start 30 minutes ago is
            // 1,800,000 ms and gives 9.
            if (sensorAge < 3600000) {
                sensor.state = 9;
            } else {
                sensor.state = 3;
            }
        }
        sensor.save((Context) this.result);

        CgmHelper.addReadings((Context) this.result, this.pageIndex, (CGMData) this.target, (LinkedHashMap) this.query, reading, false);

        // Java bytes are signed, so raw values 128 to 255 read as negative and count as below 10.
        byte bridgeBatteryChunk = receiveBuffer[13];
        if (bridgeBatteryChunk < 10) {
            CGMSensor.updateState((Context) this.result, 5);
            CgmHelper.notifyLowBattery((Context) this.result);
        }

        TaggedHolder pefs = PrefsHelper.edit((Context) this.result, "VELDARIA_PREFS");
        // Stored as the decimal string of the signed byte.
        pefs.putStringIfEnabled("VeldariaBattery", Integer.toString(bridgeBatteryChunk), true);

        // Two bytes from offset 16 as hex; the firmware value below uses offsets 14 and 15.
        String hardwareVersion = HexUtils.bytesToHex(16, 2, receiveBuffer);
        pefs.putStringIfEnabled("VeldariaHardware", hardwareVersion, true);

        String firmwareVersion = HexUtils.bytesToHex(14, 2, receiveBuffer);
        pefs.putStringIfEnabled("VeldariaFirmware", firmwareVersion, true);

        // All three values are committed together in one edit.
        pefs.commitEdits();
        return reading;
    }

}
