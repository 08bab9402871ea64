/*
 * Defines roundTrip, which the Parcel tests of this package share, and uses it on Person and
 * Classification. Each test writes a filled value and a sparse one, so the present and null
 * branches of the nullable fields are both exercised.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Writes the value to a Parcel and reads it back with the creator; used by the Parcel tests of this package. */
internal fun <T> roundTrip(value: Parcelable, creator: Parcelable.Creator<T>): T {
    // obtain takes a Parcel from the pool; recycle below gives it back.
    val parcel = Parcel.obtain()
    value.writeToParcel(parcel, 0)
    // Rewinds to the start so that the creator reads from the first written byte.
    parcel.setDataPosition(0)
    val copy = creator.createFromParcel(parcel)
    // The reader must consume exactly what the writer wrote.
    assertEquals(parcel.dataSize(), parcel.dataPosition())
    parcel.recycle()
    return copy
}

/** Parcel round trips of the models the screens hand on in Bundles. */
@RunWith(RobolectricTestRunner::class)
class ParcelRoundTripTest {

    @Test
    fun personKeepsNestedContactsAndNullFlags() {
        val person = Person(
            "token", "P1", "Ana", "López", DOCUMENT_TYPE_NIF, "12345678Z", null, GENDER_FEMALE,
            ContactAddress("Calle Mayor 1", 28001, "Madrid"),
            ContactMobilePhoneNumber(), ContactEmail("ana@example.com", true), null, "#FF0000"
        )
        // The nested address, phone and email objects must come back equal as well.
        assertEquals(person, roundTrip(person, Person.CREATOR))

        val bare = Person(firstname = "Ana", lastname = "López")
        val copy = roundTrip(bare, Person.CREATOR)
        assertEquals(bare, copy)
        // Only the names are set, so gender, which is null here, must stay null.
        assertNull(copy.gender)
    }

    @Test
    fun classificationTellsAnEmptyItemListFromNone() {
        val team = Team("T1", "Equipo", "Calle", "28001", "Madrid", "rojo", "blanco", "azul", "negro")
        val item = ClassificationItem(
            team, null, 1, 9.0, 3, 3, 0, 0, 0, 0, 0, 0, 0, 7, 2, 5, 3.5, 0, 0, 0, 0.0, 2.0, 1, 9, 0, 3, 3.0
        )
        // The column list holds a null entry, so a null string inside a list is written and read
        // too.
        val withItems = Classification(
            CLASSIFICATION_TYPE_MAIN_CLASSIFICATION, MatchDate("M1", 1, "Jornada 1", "2024-05-01", null),
            2, null, mutableListOf("PJ", null), mutableListOf(item)
        )
        assertEquals(withItems, roundTrip(withItems, Classification.CREATOR))

        // An empty list and a null list are different states. Empty must come back empty, and null
        // must come back null.
        val empty = withItems.copy(items = mutableListOf())
        assertEquals(mutableListOf<ClassificationItem>(), roundTrip(empty, Classification.CREATOR).items)
        assertNull(roundTrip(withItems.copy(items = null), Classification.CREATOR).items)
    }
}
