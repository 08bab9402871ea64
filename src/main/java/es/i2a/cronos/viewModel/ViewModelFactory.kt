/*
 * Builds view models that need the Application in their constructor. ViewModelProvider falls back
 * to this when the no-argument NewInstanceFactory cannot supply them. create matches the requested
 * class against a fixed list. It passes the stored application to the first view model that fits
 * and rejects any class not on the list.
 */
package es.i2a.cronos.viewModel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * This Factory is necessary to provide an instance of a parameterized view model
 */
class ViewModelFactory(private val application: Application) :
    ViewModelProvider.NewInstanceFactory() {

    /**
     * The when expression has type ViewModel, and the cast to T cannot be checked at runtime
     * because generics are erased.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Branches are tried in order and the first match wins. isAssignableFrom also matches
        // supertypes, so a request for ViewModel::class.java itself returns an
        // AccessControlViewModel from the first branch.
        return (when {
            modelClass.isAssignableFrom(AccessControlViewModel::class.java) ->
                AccessControlViewModel(application)

            modelClass.isAssignableFrom(AccountViewModel::class.java) ->
                AccountViewModel(application)

            modelClass.isAssignableFrom(CartsViewModel::class.java) ->
                CartsViewModel(application)

            modelClass.isAssignableFrom(CompetitionViewModel::class.java) ->
                CompetitionViewModel(application)

            modelClass.isAssignableFrom(EnclosuresViewModel::class.java) ->
                EnclosuresViewModel(application)

            modelClass.isAssignableFrom(EntryBonusSeasonTicketsViewModel::class.java) ->
                EntryBonusSeasonTicketsViewModel(application)

            modelClass.isAssignableFrom(FacilitiesViewModel::class.java) ->
                FacilitiesViewModel(application)

            modelClass.isAssignableFrom(LocalesViewModel::class.java) ->
                LocalesViewModel(application)

            modelClass.isAssignableFrom(LockViewModel::class.java) ->
                LockViewModel(application)

            modelClass.isAssignableFrom(NavigationViewModel::class.java) ->
                NavigationViewModel(application)

            modelClass.isAssignableFrom(PersonViewModel::class.java) ->
                PersonViewModel(application)

            modelClass.isAssignableFrom(ReservationsViewModel::class.java) ->
                ReservationsViewModel(application)

            // This branch creates the course-loading view model defined alongside this factory.
            modelClass.isAssignableFrom(SchoolViewModel::class.java) ->
                SchoolViewModel(application)

            modelClass.isAssignableFrom(ServicesViewModel::class.java) ->
                ServicesViewModel(application)

            // This is the last known class. Anything else falls through to the
            // IllegalArgumentException below.
            modelClass.isAssignableFrom(WalletViewModel::class.java) ->
                WalletViewModel(application)

            else -> throw IllegalArgumentException("Unknown View Model")
        } as T)
    }
}
