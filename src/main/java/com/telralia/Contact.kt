/*
 * Stores a contact's name in Realm, keyed by its phone-number string.
 */
package com.telralia

import io.realm.kotlin.types.RealmObject
import io.realm.kotlin.types.annotations.PrimaryKey

open class Contact : RealmObject {
    @PrimaryKey
    var number: String = ""
    var name: String = ""
}
