/*
 * Each test stores contacts with the +44 default prefix on a fresh Host and checks one rule
 * through the database or through the dialer's lookup.
 */
package com.telralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.facebook.react.bridge.JavaOnlyMap;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on: sanitising, matching a caller, and the provider's guards. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  private Host host;

  @Before
  public void setUp() throws Exception {
    host = new Host();
  }

  @Test
  public void numbersAreSanitisedToInternationalDigits() {
    // Worked cases from the expected set: 0033 becomes 33, +44020 loses the 0 after the country
    // code, (0) is removed, text from / onward is dropped, the eleven digits starting with 1 and
    // 33-6-... keep their digits with no 44 added, and "/ none" leaves no number, so it is not
    // stored.
    host.callerId.addContacts(JavaOnlyMap.of(
        "020 7946 0001", "trunk 0 takes the prefix",
        "0033 1 23 45 67 89", "00 form",
        "+44020 7946 0002", "+ form with a trunk 0",
        "+49 (0)30 1234567", "(0) inside",
        "0161 496 0003 / mobile 07700 900000", "text after /",
        "12025550123", "eleven characters starting with 1",
        "33-6-12-34-56-78", "country code and a separator",
        "/ none", "sanitises to nothing"), "+44");

    assertEquals(new HashSet<>(Arrays.asList("442079460001", "33123456789", "442079460002", "49301234567",
        "441614960003", "12025550123", "33612345678")), host.storedNumbers());
  }

  @Test
  public void sharedLastEightDigitsPickOneNameOrNone() {
    // Both numbers end in 79460000 and carry the same name, so the shared digits still lead to one
    // name.
    host.callerId.addContacts(JavaOnlyMap.of("020 7946 0000", "Ada", "+33 1 7946 0000", "Ada"), "+44");
    assertEquals("Singletrack: Ada", host.nameFor("+442079460000"));

    // This re-adds the French number under a new name, so the two names now differ. Each full
    // number still finds its own contact, while +4979460000, which matches only on the shared
    // eight digits, gets no name instead of a guess.
    host.callerId.addContacts(JavaOnlyMap.of("+33 1 7946 0000", "Marie"), "+44");
    assertEquals("Singletrack: Ada", host.nameFor("+442079460000"));
    assertEquals("Singletrack: Marie", host.nameFor("+33179460000"));
    assertNull(host.nameFor("+4979460000"));
  }

  @Test
  public void shortNumbersAreMatchedWhole() {
    host.callerId.addContacts(JavaOnlyMap.of("020 7946 0000", "Ada"), "+44");

    // A number shorter than eight digits is compared as a whole with the end of the stored number:
    // 460000 ends 442079460000, but 460001 does not.
    assertEquals("Singletrack: Ada", host.nameFor("460000"));
    assertNull(host.nameFor("460001"));
  }

  @Test
  public void providerGuards() {
    host.callerId.addContacts(JavaOnlyMap.of("020 7946 0000", "Ada"), "+44");

    // A caller package other than the dialer's, or an unknown number, gets an empty cursor, not
    // null.
    try (Cursor otherApp = host.lookup("+442079460000", "com.example.spy");
         Cursor unknown = host.lookup("+442079461111", Host.DIALER)) {
      assertEquals(0, otherApp.getCount());
      assertEquals(0, unknown.getCount());
    }
    // A query without a projection, or on a path other than phone_lookup and directories, returns
    // null.
    assertNull(host.context.getContentResolver().query(host.uri("phone_lookup/442079460000"), null, null, null, null));
    assertNull(host.context.getContentResolver().query(host.uri("contacts"), Host.LOOKUP_COLUMNS, null, null, null));
  }
}
