package com.garrotix.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import app.database.EntryStore;
import app.database.LogEntry;
import com.garrotix.R;
import com.garrotix.StartApp;
import com.garrotix.activities.AuthenticationActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * A partner app bound to the data service: refused before the user grants it access; with the
 * token the authorization screen returns, it reads the configuration and pushes two entries into
 * the diary.
 */
@RunWith(RobolectricTestRunner.class)
public class DataProviderServiceTest {
    private static final String PARTNER = "org.example.pump";

    @Test
    public void partnerReadsConfigurationAndPushesEntriesOnlyWithToken() throws Exception {
        StartApp.prepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo partner = new PackageInfo();
        partner.packageName = PARTNER;
        partner.applicationInfo = new ApplicationInfo();
        partner.applicationInfo.packageName = PARTNER;
        partner.applicationInfo.uid = 10123;
        shadowOf(app.getPackageManager()).installPackage(partner);
        shadowOf(app.getPackageManager()).setPackagesForUid(10123, PARTNER);
        ShadowBinder.setCallingUid(10123);
        IBinder binder = Robolectric.buildService(DataProviderService.class).create().get().onBind(new Intent());

        assertEquals("Unauthorized", call(binder, "com.garrotix.RequestData", null, new Bundle()).getString("result"));

        Intent request = new Intent().putExtra("pushDataPermissionRequest", true);
        ActivityController<AuthenticationActivity> controller = Robolectric.buildActivity(AuthenticationActivity.class, request);
        shadowOf(controller.get()).setCallingPackage(PARTNER);
        AuthenticationActivity authorize = controller.setup().get();
        authorize.findViewById(R.id.authorize_yes).performClick();
        String token = shadowOf(authorize).getResultIntent().getStringExtra("accessToken");

        Bundle configuration = call(binder, "com.garrotix.RequestData", token, new Bundle());
        assertEquals("OK", configuration.getString("result"));
        assertTrue(new JSONObject(configuration.getString("configuration")).length() > 0);
        assertEquals("Unauthorized", call(binder, "com.garrotix.RequestData", "not-the-token", new Bundle()).getString("result"));

        long now = System.currentTimeMillis();
        String entries = "[{\"t\":" + (now - 7200000L) + ",\"g\":6.5,\"nt\":\"pump\"},{\"t\":" + (now - 3600000L) + ",\"bs\":2.5}]";
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(entries.getBytes(StandardCharsets.UTF_8));
        }
        Bundle push = new Bundle();
        push.putByteArray("entries", zipped.toByteArray());
        assertEquals("OK", call(binder, "com.garrotix.PushData", token, push).getString("result"));
        LogEntry first = EntryStore.getInstance(app).findClosestEntry(now - 7200000L, 1000);
        assertNotNull(first);
        assertEquals(6.5f, first.glucose, 0.001f);
        assertEquals("pump", first.notes);
        assertNotNull(EntryStore.getInstance(app).findClosestEntry(now - 3600000L, 1000));
    }

    private static Bundle call(IBinder binder, String action, String token, Bundle extras) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.garrotix.receivers.IDataProviderService");
        data.writeString(action);
        data.writeString(PARTNER);
        data.writeString(token);
        data.writeInt(1);
        extras.writeToParcel(data, 0);
        binder.transact(1, data, reply, 0);
        reply.readException();
        return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
    }
}
