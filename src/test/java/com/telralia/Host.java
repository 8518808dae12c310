package com.telralia;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.Directory;
import android.provider.ContactsContract.PhoneLookup;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.telralia.stubs.AndroidKeyStoreProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Security;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import io.realm.kotlin.Realm;
import io.realm.kotlin.RealmConfiguration;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

import org.robolectric.RuntimeEnvironment;

/**
 * Does the hosts' part for the example and the tests: the device's keystore and fresh app data, React
 * Native's bridge (the modules from CallerIdPackage) and the dialer's lookups through the ContentResolver.
 */
final class Host {
  static final String DIALER = "com.android.dialer";
  /**
   * Order matters: nameFor reads index 1 as the display name, and the tests read _ID, name and
   * label by position.
   */
  static final String[] LOOKUP_COLUMNS = {PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.LABEL};
  static final String[] DIRECTORY_COLUMNS = {Directory.ACCOUNT_NAME, Directory.ACCOUNT_TYPE, Directory.DISPLAY_NAME,
      Directory.TYPE_RESOURCE_ID, Directory.EXPORT_SUPPORT, Directory.SHORTCUT_SUPPORT};

  final ReactApplicationContext context;
  final CallerIdManager callerId;
  final DeviceIntegrityManager integrity;

  Host() throws IOException {
    // Security.addProvider returns -1 and changes nothing when a provider of that name is already
    // installed, so later Hosts in the same JVM reuse the first instance; its keys sit in a static
    // map either way.
    Security.addProvider(new AndroidKeyStoreProvider());
    // Matches the database file and any file or folder whose name begins with it, such as Realm's
    // lock and management entries, so each Host begins with no stored contacts.
    for (File file : new File(".").listFiles((dir, name) -> name.startsWith("callerid.realm"))) {
      try (Stream<java.nio.file.Path> paths = Files.walk(file.toPath())) {
        // Reverse path order puts children before their folder, so each folder is already empty
        // when it is deleted; File.delete does not remove a non-empty folder.
        paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
      }
    }
    context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    Map<String, NativeModule> modules = new HashMap<>();
    // Keyed by getName, the name JS uses to reach a module; two modules with the same name would
    // leave only the later one.
    for (NativeModule module : new CallerIdPackage().createNativeModules(context)) {
      modules.put(module.getName(), module);
    }
    // If a module's name changes, get returns null and the failure only appears later, at first
    // use.
    callerId = (CallerIdManager) modules.get("CallerId");
    integrity = (DeviceIntegrityManager) modules.get("DeviceIntegrityManager");
  }

  Uri uri(String path) {
    // The authority is read from R.string.authority rather than written here.
    return Uri.parse("content://" + context.getString(R.string.authority) + "/" + path);
  }

  Cursor lookup(String number, String callerPackage) {
    // Uri.encode turns the number into a single path segment with '+' as %2B, so it arrives
    // intact; callerPackage names the asking app, which the provider checks (see
    // RulesTest.providerGuards).
    Uri uri = uri("phone_lookup/" + Uri.encode(number)).buildUpon()
        .appendQueryParameter("callerPackage", callerPackage).build();
    return context.getContentResolver().query(uri, LOOKUP_COLUMNS, null, null, null);
  }

  /** Android's contacts provider asking for the directory listing. */
  Cursor directories() {
    return context.getContentResolver().query(uri("directories"), DIRECTORY_COLUMNS, null, null, null);
  }

  /** The name the dialer shows for a number, or null. */
  String nameFor(String number) {
    try (Cursor cursor = lookup(number, DIALER)) {
      // Only the first row is read; an empty cursor gives null.
      return cursor.moveToFirst() ? cursor.getString(1) : null;
    }
  }

  /** The numbers stored in the encrypted callerid.realm, opened with the app's own key. */
  Set<String> storedNumbers() {
    KClass<Contact> type = JvmClassMappingKt.getKotlinClass(Contact.class);
    Realm realm = Realm.Companion.open(new RealmConfiguration.Builder(Collections.singleton(type))
        .name("callerid.realm").encryptionKey(new KeyManager(context).getRealmKey()).schemaVersion(1).build());
    try {
      // TRUEPREDICATE matches every object, and the Set reduces rows that share a number to one
      // entry.
      return realm.query(type, "TRUEPREDICATE").find().stream().map(Contact::getNumber).collect(Collectors.toSet());
    } finally {
      realm.close();
    }
  }

  /** What the JS promise of generateIntegrityCheck gets: "resolve: <token>" or "reject: <code>: <message>". */
  String integrityCheck(String message) {
    // A one-element array lets the callbacks below, which can capture only effectively final
    // locals, store the outcome.
    String[] result = {null};
    // The resolve callback gets the resolved value as args[0]; reject is overridden in its
    // four-argument form, which the other reject overloads of PromiseImpl call.
    integrity.generateIntegrityCheck(message, new PromiseImpl(args -> result[0] = "resolve: " + args[0], null) {
      @Override
      public void reject(String code, String text, Throwable error, WritableMap userInfo) {
        result[0] = "reject: " + code + ": " + text;
      }
    });
    // Runs every task queued on Robolectric's main looper, where a posted completion of the
    // integrity call would run; if nothing settles the promise, null is returned.
    shadowOf(Looper.getMainLooper()).idle();
    return result[0];
  }
}
