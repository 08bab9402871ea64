package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Class for the Account response associated_accounts json node
 *
 * @param extern_identity json node with the identity of the user in the external system
 * @param extern_system json node with the external system configuration
 */
data class AssociatedAccount(
    val extern_identity: ExternIdentity,
    val extern_system: ExternSystem
): Parcelable {

    /**
     * Both parts are non-null and written with no presence flag, so they are read back to back
     * with each nested creator.
     */
    companion object CREATOR : Parcelable.Creator<AssociatedAccount> {
        override fun createFromParcel(parcel: Parcel): AssociatedAccount {
            return AssociatedAccount(
                ExternIdentity.CREATOR.createFromParcel(parcel),
                ExternSystem.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<AssociatedAccount?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * extern_identity must be written before extern_system, matching the read order in
     * createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            extern_identity.writeToParcel(this, flags)
            extern_system.writeToParcel(this, flags)
        }
    }
}
