/*
 * Stores caller names in an encrypted Realm database and looks them up by phone number. The maps
 * passed to the create and delete methods use phone numbers as keys and names as values. openRealm
 * must succeed first: until it does, and after closeRealm, lookups return null and writes do
 * nothing. Each Blocking wrapper runs its suspend counterpart with runBlocking for callers outside
 * coroutines. Stored and deleted numbers are reduced to digits by sanitiseNumber, while lookups
 * match on the trailing 8 characters and break ties by comparing further digits.
 */
package com.telralia

import android.content.Context
import com.facebook.react.bridge.ReadableMap
import io.realm.kotlin.Realm
import io.realm.kotlin.RealmConfiguration
import io.realm.kotlin.UpdatePolicy
import io.realm.kotlin.ext.query
import io.realm.kotlin.query.RealmResults
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.math.min

class ModelManager(private val context: Context) {

  /**
   * Set only by a successful openRealm and cleared by closeRealm; every read and write is skipped
   * while it is null.
   */
  private var realm: Realm? = null

  /**
   * Blocks the calling thread until the lookup completes.
   */
  fun getContactsBlocking(number: String?): String? = runBlocking {
    return@runBlocking getContacts(number);
  }

  suspend fun getContacts(number: String?): String? = withContext(Dispatchers.Default) {
    var result: StringBuilder? = null;

    if (number != null) {
      // Only the last 8 characters are used in the DB query
      var query = number;
      // For example "07700900123" (11 characters) becomes "00900123", while numbers of 7 or fewer
      // characters are used whole.
      if (query.length > 7) {
        query = query.takeLast(8);
      }

      val localRealm = realm ?: return@withContext null
      val results: RealmResults<Contact> = localRealm
        .query(Contact::class, "number ENDSWITH $0", query)
        .find()
      // With no results, result stays null and no name is returned.
      if (results.size == 1) {
        result = StringBuilder(results[0].name);
      } else if (results.size > 1) {
        if (checkMatchesSameName(results)) {
          result = StringBuilder(results[0].name)
        } else {
          // If the number exists more than once in the "phonebook", then we find the closest match (by full number)
          val indices = findHighestMatch(results, number)
          // A tie for the longest match leaves result null, so an ambiguous number yields no name.
          if (indices.size == 1) {
            result = StringBuilder(results[indices[0]].name);
          }
        }
      }
    }

    if (result != null) {
      // The prefix is added only when a name was found.
      result = StringBuilder("Singletrack: $result");
    }

    return@withContext result?.toString()
  }

  // Check if all instances of a number are associated with the same name
  private fun checkMatchesSameName(contacts: List<Contact>): Boolean {
    if (contacts.size <= 1) {
      return true;
    }

    val name = contacts[0].name
    return contacts.all { it.name == name }
  }

  // Find the indices of the contacts whose numbers match the search number the furthest, counting from the right
  // Returns a list because more than one contact may share the highest count
  private fun findHighestMatch(contacts: List<Contact>, searchNumber: String): List<Int> {
    // We will work from right to left
    val targetChars: List<Char> = searchNumber.toList().reversed();

    // Maps each contact's index in the results to its count of matching characters.
    val matchCounts: MutableMap<Int, Int> = mutableMapOf();
    for ((index, contact) in contacts.withIndex()) {
      var charMatchCount = 0;
      val contactChars: List<Char> = contact.number.toList().reversed()
      val minLength = min(targetChars.size, contactChars.size);

      // Skip the last 7 characters
      for (i in 7 until minLength) {
        // Comparison starts at the 8th character from the right and stops at the first mismatch.
        // Searching "441234567890", contact "551234567890" scores 3 (positions 7 to 9) and
        // "441234567890" scores 5.
        if (targetChars[i] == contactChars[i]) {
          charMatchCount++;
        } else {
          break;
        }
      }

      matchCounts[index] = charMatchCount;
    }

    // With an empty list this is 0 and the returned list is empty.
    val winningCount = matchCounts.maxOfOrNull { it.value } ?: 0

    return matchCounts.filter { (_, value) -> value == winningCount }.keys.toList()

  }

  fun createContactsBlocking(contacts: ReadableMap, prefix: String) = runBlocking {
    createContacts(contacts, prefix)
  }

  suspend fun createContacts(contacts: ReadableMap, prefix: String) {
    val contactsList = mutableListOf<Contact>();

    val contactKeySet = contacts.toHashMap().keys;
    for (element in contactKeySet) {
      val number = sanitiseNumber(element, prefix)
      // Keys that sanitise to an empty string are skipped, and a null name is stored as "".
      if (number.isNotEmpty() && "[0-9]+".toRegex().matches(number)) {
        val contactName = contacts.getString(element) ?: ""
        val contact = Contact().apply {
          name = contactName
          this.number = number
        }
        contactsList.add(contact)
      }
    }

    if (contactsList.isNotEmpty()) {
      // All contacts are written in one transaction, so an exception inside it leaves none of them
      // written.
      realm?.write {
        contactsList.forEach { item ->
          copyToRealm(item, updatePolicy = UpdatePolicy.ALL)
        }
      }
    }
  }

  fun deleteContactsBlocking(contacts: ReadableMap, prefix: String) = runBlocking {
    deleteContacts(contacts, prefix)
  }

  suspend fun deleteContacts(contacts: ReadableMap, prefix: String) {
    // convert to list and sanitize numbers
    val contactsArray = mutableListOf<String>();

    val iterator = contacts.keySetIterator();
    while (iterator.hasNextKey()) {
      val element = iterator.nextKey();
      // Keys are sanitised the same way as in createContacts so that they match the stored
      // numbers, but no digits-only filter is applied.
      contactsArray.add(sanitiseNumber(element, prefix));
    }

    realm?.write {
      val items = query<Contact>("number IN $0", contactsArray).find()
      delete(items)
    }
  }

  fun openRealmBlocking(): Boolean {
    return runBlocking {
      openRealm();
    }
  }

  suspend fun openRealm(): Boolean = withContext(Dispatchers.Default) {
    try {
      val keyManager = KeyManager(context)
      // Without a key, false is returned and no Realm is opened.
      val realmKey = keyManager.getRealmKey() ?: return@withContext false
      val config = RealmConfiguration.Builder(setOf(Contact::class))
        .name("callerid.realm")
        .encryptionKey(realmKey)
        .schemaVersion(1)
        .build()
      realm = Realm.open(config)
      true
    } catch (e: Exception) {
      e.printStackTrace()
      false
    }
  }

  fun closeRealm() {
    realm?.close()
    realm = null
  }

  private fun sanitiseNumber(number: String, defaultPrefix: String): String {
    // Dropping "|39|" removes the 39 alternative from the cc alternation used at 185 and 189.
    val cc =
      "1|20|212|213|216|218|220|221|222|223|224|225|226|227|228|229|230|231|232|233|234|235|236|237|238|239|240|241|242|243|244|245|246|247|248|249|250|251|252|253|254|255|256|257|258|260|261|262|263|264|265|266|267|268|269|27|290|291|297|298|299|30|31|32|33|34|350|351|352|353|354|355|356|357|358|359|36|370|371|372|373|374|375|376|377|378|380|381|385|386|387|389|39|40|41|420|421|423|43|44|45|46|47|48|49|5|501|502|503|504|505|506|507|508|509|51|52|53|54|55|56|57|58|590|591|592|593|594|595|596|597|598|599|60|61|62|63|64|65|66|672|673|674|675|676|677|678|679|680|682|683|684|685|686|687|688|689|690|691|692|7|81|82|84|850|852|853|855|856|86|880|886|90|91|92|93|94|95|960|961|962|963|964|965|966|967|968|971|972|973|974|975|976|977|98|993|994|995|996".replace(
        "|39|",
        "|"
      );

    var sn = number.replace("\\(0\\)".toRegex(), "");
    // A leading cc prefix followed by a non-digit becomes "+" plus the prefix, and the separator
    // is dropped, so "44 20" becomes "+4420".
    sn = sn.replace("^($cc)\\D".toRegex(), "+$1");
    sn = sn.replace("^(44)".toRegex(), "+$1");
    // Keeps only the text before the first slash.
    sn = sn.replace("([^/]*)/.*".toRegex(), "$1");
    // A leading "00" or "+00" becomes "+".
    sn = sn.replace("^\\+?00".toRegex(), "+");
    // Drops a 0 that follows a cc prefix, so "+440207" becomes "+44207".
    sn = sn.replace("^\\+($cc)0".toRegex(), "+$1");
    if (defaultPrefix.isNotEmpty()) {
      sn = sn.replace("^0".toRegex(), defaultPrefix);
    }
    // Eleven or more characters starting with 1 get a leading "+".
    sn = sn.replace("(^1.{10})".toRegex(), "+$1");
    if (defaultPrefix.isNotEmpty()) {
      // Any number still lacking a leading "+" gets defaultPrefix prepended.
      sn = sn.replace("(^[^+].*$)".toRegex(), "$defaultPrefix$1")
    }
    // Removes every non-digit, including the "+" markers added above.
    return sn.replace("[^0-9]".toRegex(), "")
  }
}
