/*
 * Checks that LambdaDataSource passes the request to its lambda and returns the lambda's value.
 */
package core.source

import core.data.DataRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

class LambdaDataSourceTest {

    @Test
    fun theRequestIsAnsweredByTheLambda() {
        val request = object : DataRequest {}
        var asked: DataRequest? = null
        var answer: Result<Any?>? = null
        val source = LambdaDataSource { asked = it; "fresh" }
        // startCoroutine with an empty context runs the block on this thread, and the assertions
        // below rely on it finishing before startCoroutine returns.
        suspend { source.handle(request) }.startCoroutine(Continuation(EmptyCoroutineContext) { answer = it })
        assertSame(request, asked)
        assertEquals("fresh", answer!!.getOrThrow())
    }
}
