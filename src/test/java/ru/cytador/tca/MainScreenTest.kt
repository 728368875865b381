package ru.cytador.tca

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun mainScreenLoadsConfiguredOrigin() {
        val activity = TestDevice.openMainScreen()
        val fragment = TestDevice.mainFragment(activity)!!
        assertEquals("https://tca.local/", shadowOf(fragment.webView).lastLoadedUrl)
    }
}
