/*
 * Checks that dataStoreFile resolves a relative name inside the app's files directory under
 * datastore.
 */
package storage

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DataStoreFilesTest {

    @Test
    fun dataStoreFilesLiveUnderTheAppsDatastoreFolder() {
        val context = RuntimeEnvironment.getApplication()
        // The nested path a/b.pb is kept below datastore rather than flattened.
        assertEquals(File(context.filesDir, "datastore/a/b.pb"), context.dataStoreFile("a/b.pb"))
    }
}
