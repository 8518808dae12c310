/*
 * Checks each job end to end against a fresh Host per test: storing and removing contacts through
 * the module, the exact-alarm settings request, the dialer's lookup and the directory listing
 * through the ContentResolver, and the integrity token. Stored numbers are read straight from the
 * encrypted database rather than through the module.
 */
package com.telralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.Directory;
import android.provider.Settings;

import com.facebook.react.bridge.JavaOnlyMap;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One test a job of ../shared/JOBS.md, from its own start. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  private Host host;

  @Before
  public void setUp() throws Exception {
    // A new Host deletes the database files, so no contacts carry over from one test to the next.
    host = new Host();
  }

  @Test
  public void addContactsStoresSanitisedNumbersEncrypted() throws Exception {
    host.callerId.addContacts(JavaOnlyMap.of("020 7946 0000", "Ada Lovelace"), "+44");

    // With prefix +44, 020 7946 0000 drops its trunk 0 and gains 44: 442079460000.
    assertEquals(Collections.singleton("442079460000"), host.storedNumbers());
    // ISO-8859-1 maps each byte to one char, so the raw file can be searched for the name as text;
    // not finding it shows the name is not stored in plain form.
    String file = new String(Files.readAllBytes(Paths.get("callerid.realm")), StandardCharsets.ISO_8859_1);
    assertFalse(file.contains("Ada Lovelace"));
  }

  @Test
  public void removeContactsDeletesTheNumbersTheKeysSanitiseTo() {
    host.callerId.addContacts(JavaOnlyMap.of("020 7946 0000", "Ada", "0161 496 0001", "Alan"), "+44");
    // The key is written differently from the stored one but sanitises to the same 442079460000,
    // so that contact goes and the other stays.
    host.callerId.removeContacts(JavaOnlyMap.of("+44 (0)20 7946 0000", ""), "+44");

    assertEquals(Collections.singleton("441614960001"), host.storedNumbers());
  }

  @Test
  public void requestPermissionStartsExactAlarmSettingsInNewTask() {
    host.callerId.requestPermission();

    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, intent.getAction());
    // Comparing the whole flag word means NEW_TASK must be the only flag; Android requires it when
    // an activity is started from a non-activity context.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
  }

  @Test
  public void lookupGivesOneRowWithTheStoredName() {
    host.callerId.addContacts(JavaOnlyMap.of("020 7946 0000", "Ada Lovelace"), "+44");

    try (Cursor cursor = host.lookup("+442079460000", Host.DIALER)) {
      assertEquals(1, cursor.getCount());
      cursor.moveToFirst();
      // The single row has _ID 1, and both name and label carry the directory's name as a prefix.
      assertEquals(1, cursor.getInt(0));
      assertEquals("Singletrack: Ada Lovelace", cursor.getString(1));
      assertEquals("Singletrack: Ada Lovelace", cursor.getString(2));
    }

    // Once its Realm is closed, a ModelManager must answer a lookup with null rather than throw.
    ModelManager closed = new ModelManager(host.context);
    closed.openRealmBlocking();
    closed.closeRealm();
    assertNull(closed.getContactsBlocking("+442079460000"));
  }

  @Test
  public void directoriesListsOneDirectory() {
    try (Cursor cursor = host.directories()) {
      assertEquals(1, cursor.getCount());
      cursor.moveToFirst();
      assertEquals("Singletrack", cursor.getString(0));
      assertEquals("com.telralia.callerid", cursor.getString(1));
      assertEquals("Singletrack", cursor.getString(2));
      // TYPE_RESOURCE_ID holds a resource id, here the app_name string, so it is read as an int.
      assertEquals(R.string.app_name, cursor.getInt(3));
      assertEquals(Directory.EXPORT_SUPPORT_SAME_ACCOUNT_ONLY, cursor.getInt(4));
      assertEquals(Directory.SHORTCUT_SUPPORT_NONE, cursor.getInt(5));
    }
  }

  @Test
  public void integrityCheckResolvesWithTokenForTheMessagesHash() throws Exception {
    // The expected request hash is the SHA-256 of the UTF-8 message as 64 lowercase hex digits;
    // %064x restores the leading zeros that BigInteger's hex form would drop.
    byte[] digest = MessageDigest.getInstance("SHA-256").digest("hello".getBytes(StandardCharsets.UTF_8));
    String hash = String.format("%064x", new BigInteger(1, digest));

    String result = host.integrityCheck("hello");

    assertTrue(result, result.startsWith("resolve: "));
    // The hash is found as text inside the token, so the module must pass the message's hash, not
    // the message, as the request hash.
    assertTrue(result, result.contains("\"requestHash\":\"" + hash + "\""));
  }
}
