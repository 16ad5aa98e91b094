package ashy.earl

import android.os.Looper
import android.os.Parcel
import ashy.earl.common.closure.AsyncRunner
import ashy.earl.common.closure.Callback
import ashy.earl.common.closure.ErrorEvent
import ashy.earl.common.closure.ExtraStatePayload
import ashy.earl.common.closure.AsyncResult
import ashy.earl.common.closure.Invocation
import ashy.earl.common.closure.ModuleQuery
import ashy.earl.task.Scheduler
import com.dorsazo.data.DispatchVersion
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SharedLibrariesTest {
    class Owner {
        val calls = ArrayList<String>()
    }

    private val record = object : ErrorEvent<Owner, Unit, String>(Owner::class.java, "record") {
        override fun invoke(owner: Owner, result: AsyncResult<String>) {
            owner.calls += "${result.value}@${Thread.currentThread().name}"
        }
    }
    private val divide = object : ModuleQuery<Owner, Int>(Owner::class.java, "divide") {
        override fun invoke(owner: Owner, invocation: Invocation): Int = 10 / owner.calls.size
    }
    private val reply = object : Callback<Owner, Unit, Int, Throwable>(Owner::class.java, "reply") {
        override fun invoke(owner: Owner, payload: ExtraStatePayload<Int, Throwable>) {
            owner.calls += "${payload.first}/${payload.second?.javaClass?.simpleName}"
        }
    }

    @Test
    fun boundClosureRunsOnItsLoopAndHandsOnItsResultOrError() {
        val owner = Owner()
        val loop = Scheduler.create("closures")
        loop.postTask(AsyncRunner.bind(record, owner, "first"))
        loop.postTaskDelayed(AsyncRunner.bind(record, owner, "never"), 10).cancel()
        shadowOf(loop.looper).idleFor(java.time.Duration.ofMillis(10))
        assertEquals(listOf("first@closures"), owner.calls)

        loop.postTask(AsyncRunner.bind(divide, owner).then(reply, owner))
        shadowOf(loop.looper).idle()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("10/null", owner.calls.last())

        owner.calls.clear()
        loop.postTask(AsyncRunner.bind(divide, owner).then(reply, owner))
        shadowOf(loop.looper).idle()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("null/ArithmeticException"), owner.calls)
    }

    @Test
    fun safeParcelObjectReadsBackEqual() {
        val version = DispatchVersion("env-1", listOf(DispatchVersion.Version("get_screen_info", 7),
                DispatchVersion.Version("chk_apk_update", 12)))
        val parcel = Parcel.obtain()
        version.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals(version, DispatchVersion.CREATOR.createFromParcel(parcel))
        assertEquals(parcel.dataSize(), parcel.dataPosition())
    }
}
