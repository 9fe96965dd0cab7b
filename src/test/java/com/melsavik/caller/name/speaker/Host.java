package com.melsavik.caller.name.speaker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;
import java.util.Locale;

/**
 * What the tests do in Android's place: the phone's contacts, the speech engine's readiness and
 * the start of the services that the app asked for.
 */
public class Host {
    /**
     * This is the only number Contacts knows.
     */
    public static final String ANNA = "+15550100";

    /** The phone's contacts: PhoneLookup knows ANNA as "Anna" and no other number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The row holds one value, so only a one-column projection works; any other number
            // gets an empty cursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (ANNA.equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{"Anna"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setUp() {
        // Registered under the contacts authority, so PhoneLookup queries reach Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Only US English is available; other languages report missing data.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // No delay between call repeats, so tests need not wait for them.
        app().getSharedPreferences("SpeakCallerName", 0).edit().putInt("DelayInMilliSeconds", 0).commit();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the service that the app asked for last and reports its speech engine ready. */
    public static <T extends Service> T startService(Class<T> type) {
        // Idles first so that pending broadcasts have already asked for the service.
        idle();
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // The shadow engine never reports ready by itself. The last engine created is this
        // service's.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return service;
    }

    /** What the engine has said once it said count phrases, waiting for the repeats. */
    public static List<String> spoken(int count) throws InterruptedException {
        List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        // Polls every 10 ms, at most 500 times (about five seconds), and returns what was said
        // even if it falls short of count.
        for (int wait = 0; spoken.size() < count && wait < 500; wait++) {
            Thread.sleep(10);
            idle();
            spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        }
        // One more round, so that a phrase beyond count also shows.
        Thread.sleep(10);
        idle();
        return spoken;
    }
}
