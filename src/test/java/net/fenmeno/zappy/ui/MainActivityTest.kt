/*
 * Launches MainActivity with no permissions granted and checks the home screen's texts and the
 * permission request it makes.
 */
package net.fenmeno.zappy.ui

import net.fenmeno.zappy.ble.BlePermissions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun startsOnHomeAndAsksForMissingPermissions() {
        val s = Screen()
        for (text in listOf("Not connected", "Connect", "Graph", "Control", "Settings")) assertTrue(text, s.shows(text))
        // The request must hold exactly BlePermissions.all, in the same order.
        assertEquals(BlePermissions.all.toList(), shadowOf(s.activity).lastRequestedPermission.requestedPermissions.toList())
    }
}
