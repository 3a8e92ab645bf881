/*
 * Checks that SecretStore.dataKey returns the same 44-character key on every call, and that an
 * unreadable key file is replaced by a new key that is then kept.
 */
package com.belvirio.rilopos.neo

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecretStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun sameKeyOnEveryCallAndNewKeyAfterUnreadableFile() {
        val key = SecretStore.dataKey(context)
        assertEquals(44, key.length)
        assertEquals(key, SecretStore.dataKey(context))

        // Replaces the stored key file with bytes dataKey can't read back, so it must make a new
        // key rather than fail.
        File(context.filesDir, "secret-key.enc").writeBytes(ByteArray(60))
        val fresh = SecretStore.dataKey(context)
        assertNotEquals(key, fresh)
        assertEquals(fresh, SecretStore.dataKey(context))
    }
}
