/*
 * Builds one fresh Host, writes contacts through the module methods JS would call, and reads them
 * back through the ContentResolver as the dialer does, so every printed line shows the state the
 * earlier calls left. The removal is checked with the same lookup that found the contact before
 * it.
 */
package com.telralia;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs every job once, as React Native's bridge and the dialer would, and prints each result. */
@RunWith(RobolectricTestRunner.class)
public class CallerIdExample {

  @Test
  public void run() throws Exception {
    Host host = new Host();
    JavaOnlyMap contacts = JavaOnlyMap.of(
        "020 7946 0000", "Ada Lovelace", "+44 (0)161 496 0001", "Alan Turing", "0033 1 23 45 67 89", "Marie Curie");
    System.out.println("addContacts(" + contacts + ", \"+44\")");
    host.callerId.addContacts(contacts, "+44");
    // Lookups match on the last eight digits (see RulesTest), so the national form 01614960001
    // finds the +44 contact, while +442079469999 differs in those digits and prints no rows.
    for (String number : new String[] {"+442079460000", "01614960001", "+33123456789", "+442079469999"}) {
      System.out.println("lookup " + number + ": " + dump(host.lookup(number, Host.DIALER)));
    }
    System.out.println("directories: " + dump(host.directories()));
    // Only the map's keys choose which numbers to delete, so the value is left empty.
    host.callerId.removeContacts(JavaOnlyMap.of("020 7946 0000", ""), "+44");
    System.out.println("after removeContacts(020 7946 0000), lookup +442079460000: "
        + dump(host.lookup("+442079460000", Host.DIALER)));
    host.callerId.requestPermission();
    System.out.println("requestPermission started: "
        + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    System.out.println("generateIntegrityCheck(\"hello\"): " + host.integrityCheck("hello"));
  }

  /**
   * Takes ownership of the cursor and closes it even if dumping throws.
   */
  private static String dump(Cursor cursor) {
    try (Cursor c = cursor) {
      return c.getCount() == 0 ? "(no rows)" : DatabaseUtils.dumpCursorToString(c);
    }
  }
}
