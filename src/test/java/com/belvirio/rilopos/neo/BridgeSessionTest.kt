/*
 * Checks that BridgeSession.load gives back the same port and token pair on every call, and that a
 * corrupted stored file is replaced by a new pair that is kept from then on.
 */
package com.belvirio.rilopos.neo

import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BridgeSessionTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun samePairOnEveryLoadAndNewPairAfterCorruptFile() {
        val first = BridgeSession.load(context)
        assertEquals(first, BridgeSession.load(context))
        assertEquals(43, first.token.length)

        // Overwrites the stored session with a line that is not a port, so load must make a new
        // pair instead of failing.
        File(context.filesDir, "bridge-session").writeText("not a port\n")
        val fresh = BridgeSession.load(context)
        assertNotEquals(first.token, fresh.token)
        assertEquals(fresh, BridgeSession.load(context))
    }
}
