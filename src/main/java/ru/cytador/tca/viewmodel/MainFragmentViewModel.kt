/*
 * Concrete view model for the main fragment, adding nothing to MainFragmentViewModelBase.
 */
package ru.cytador.tca.viewmodel

import android.app.Application

class MainFragmentViewModel(application: Application): MainFragmentViewModelBase(application)
