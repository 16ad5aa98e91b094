/*
 * Robolectric tests of the retry policy, API task and bound callbacks on the paused main looper.
 * Each test steps the looper by hand and reads the next queued task's delay to check when a retry
 * fires.
 */
package ashy.earl

import android.os.Looper
import android.os.SystemClock
import ashy.earl.api.ApiCall
import ashy.earl.api.ApiTask
import ashy.earl.common.closure.AsyncRunner
import ashy.earl.common.closure.Callback
import ashy.earl.common.closure.ExtraStatePayload
import ashy.earl.common.closure.Invocation
import ashy.earl.common.closure.ModuleQuery
import ashy.earl.retry.BackoffRetryPolicy
import ashy.earl.retry.RetryTask
import ashy.earl.task.Scheduler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FoundationTest {
    private val main get() = shadowOf(Looper.getMainLooper())

    /**
     * Milliseconds from now until the main looper's next queued task, which is where the retry
     * tests read their backoff.
     */
    private fun nextDelay() = main.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()

    @Test
    fun backoffPolicyStepsItsDelaysAndResets() {
        val policy = BackoffRetryPolicy<String>()
        var runs = 0
        val task = object : RetryTask<String>("test", "t", "job", policy) {
            override fun execute() {
                runs++
            }
        }
        val delays = ArrayList<Long>()
        // Each round drops any pending retry, schedules a new one, records its delay and moves the
        // clock to run it; cancelling with false keeps the policy's count, as the expected delays
        // show.
        repeat(11) {
            policy.cancelRetry(task, false)
            policy.retry2(task, "failed")
            delays += nextDelay()
            main.idleFor(Duration.ofMillis(delays.last()))
        }
        // Ten retries wait 5000 ms, the eleventh waits 60000 ms, and every one ran the task.
        assertEquals(List(10) { 5000L } + 60_000L, delays)
        assertEquals(11, runs)
        // With true the policy starts over, so the next retry is back at 5000 ms.
        policy.cancelRetry(task, true)
        policy.retry2(task, "failed")
        assertEquals(5000L, nextDelay())
    }

    @Test
    fun failedApiCallIsRetriedAndItsResultReachesTheCallersLoop() {
        var calls = 0
        val api = object : ApiCall<String, String, Exception>("echo") {
            override fun execute(engine: String): String {
                // Only the first call fails, so the result can arrive only after one retry.
                if (calls++ == 0) throw IOException("offline")
                return "$engine-ok"
            }

            override fun mapError(t: Throwable) = t as Exception
        }
        val apiLoop = Scheduler.create("api-test")
        val results = ArrayList<String>()
        // The callback records result, error and whether it ran on the main thread, the caller's
        // loop passed as Scheduler.current().
        ApiTask("engine", api, { r, e -> results += "$r/$e/${Thread.currentThread() == Looper.getMainLooper().thread}" },
                BackoffRetryPolicy(), apiLoop, Scheduler.current()!!, "test", "t").execute()
        shadowOf(apiLoop.looper).idle()
        main.idle()
        // After the failure nothing has reached the caller, and the retry waits 5000 ms on the
        // main looper.
        assertEquals(emptyList<String>(), results)
        assertEquals(5000L, nextDelay())
        main.idleFor(Duration.ofSeconds(5))
        shadowOf(apiLoop.looper).idle()
        main.idle()
        // The second call succeeded, and its result arrived on the main thread with no error.
        assertEquals(listOf("engine-ok/null/true"), results)
        assertEquals(2, calls)
    }

    @Test
    fun boundTaskRunnableHandsItsResultToTheCallback() {
        val query = object : ModuleQuery<StringBuilder, String>(StringBuilder::class.java, "text") {
            override fun invoke(owner: StringBuilder, invocation: Invocation) = owner.toString()
        }
        val callback = object : Callback<StringBuilder, Unit, String, Throwable>(StringBuilder::class.java, "got") {
            override fun invoke(owner: StringBuilder, payload: ExtraStatePayload<String, Throwable>) {
                owner.append("/").append(payload.first).append("/").append(payload.second)
            }
        }
        val text = StringBuilder("x")
        // The query returns the builder's "x", and the callback appends result and error, giving
        // "x/x/null".
        AsyncRunner.bind(query, text).then(callback, text).toRunnable().run()
        main.idle()
        assertEquals("x/x/null", text.toString())
    }
}
