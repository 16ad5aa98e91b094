package ashy.earl.retry

import ashy.earl.task.NullaryTask
import ashy.earl.task.ScheduledTask
import ashy.earl.task.Scheduler

open class BackoffRetryPolicy<Error> : RetryPolicy<Error>() {

  override fun scheduleRetry(api: RetryTask<Error>, error: Error) {
    val retryContext: RetryContext<Error>
    // Created on the first failure and kept across failures until finishRetry runs with cancelled
    // true.
    if (api.state == null) {
      retryContext = RetryContext(api)
      api.state = retryContext
    } else {
      retryContext = api.state as RetryContext<Error>
    }
    retryContext.advancePolicy("$error")
  }

  /**
   * Reset retry strategy when retry finished.
   */
  override fun finishRetry(api: RetryTask<Error>, cancelled: Boolean) {
    (api.state as RetryContext<*>?)?.let { retryContext ->
      if (cancelled) {
        //finish retry, reset policy
        retryContext.reset()
      } else {
        //continue retry, stop pending retry
        retryContext.cancelPending()
      }
      // clear state when API cancelled
      if (cancelled) {
        api.state = null
      }
    }
  }

  override fun shouldRetry(retryable: RetryTask<Error>, error: Error): Boolean {
    return true
  }

  /**
   * Retry Rule:
   *   5 seconds for 10 times,
   *   1 minute for 20 times,
   *   5 minutes for 30 times,
   *   then 30 minutes, back to 5 seconds after Int.MAX_VALUE - 100 times
   */
  class RetryContext<Error>(mRetry: RetryTask<Error>) : RetryState {

    /**
     * Count is the 1-based attempt number within the current stage. Example: calls 1-10 wait 5s,
     * calls 11-30 wait 1 min, calls 31-60 wait 5 min, and later calls wait 30 min.
     */
    private var stage = STAGE_NONE

    private var count = 0
    private var pendingTask: ScheduledTask? = null
    /**
     * Must be constructed on a thread with a current Scheduler, because retries are posted to it.
     */
    private val scheduler = Scheduler.current()!!
    private val task: RetryTask<Error> = mRetry
    private val delayAction = this::retry

    companion object {
      private const val STAGE_NONE = 0

      private const val STAGE_5_SECONDS = 1

      private const val STAGE_ONE_MINITES = 2

      private const val STAGE_FIVE_MINITES = 3

      private const val STAGE_THIRTY_MINITES = 4

      private fun stageLabel(stage: Int): String {
        return when (stage) {
          STAGE_NONE -> "none"
          STAGE_5_SECONDS -> "5-second"
          STAGE_ONE_MINITES -> "1-minute"
          STAGE_FIVE_MINITES -> "5-minute"
          STAGE_THIRTY_MINITES -> "30-minute"
          else -> "unknow-$stage"
        }
      }

      private fun stageDelay(stage: Int): Long {
        return when (stage) {
          // advancePolicy never asks for this one: it moves off NONE before reading the delay.
          STAGE_NONE -> 0L
          STAGE_5_SECONDS -> 5 * 1000L
          STAGE_ONE_MINITES -> 60 * 1000L
          STAGE_FIVE_MINITES -> 5 * 60 * 1000L
          STAGE_THIRTY_MINITES -> 30 * 60 * 1000L
          else -> 5 * 1000L
        }
      }
    }

    /**
     * Reset retry policy to initial state.
     */
    fun reset() {
      stage = STAGE_NONE
      count = 0
      cancelPending()
    }

    fun cancelPending() {
      pendingTask?.let {
        it.cancel()
        this.pendingTask = null
      }
    }

    /**
     * Retry now, retry immediately.
     */
    fun retryNow() {
      cancelPending()
      // A true isRetrying means a retry is already executing, because it is set just before
      // execute().
      if (task.isRetrying) {
        Logger.e(
            task.tag,
            "${task.prefix}~ retryNow for ${task.name}-${task.hashCode()} ignored by retrying"
        )
      } else {
        task.isRetrying = true
        task.execute()
      }
    }

    /**
     * Retry again, move to next retry stage.
     */
    fun advancePolicy(reason: String) {
      val oldStage = stage
      val oldCount = count
      count++
      when (oldStage) {
        STAGE_NONE -> {
          //first retry
          stage = STAGE_5_SECONDS
        }
        STAGE_5_SECONDS -> {
          if (count > 10) {
            stage = STAGE_ONE_MINITES
            count = 1
          }
        }
        STAGE_ONE_MINITES -> {
          if (count > 20) {
            stage = STAGE_FIVE_MINITES
            count = 1
          }
        }
        STAGE_FIVE_MINITES -> {
          if (count > 30) {
            stage = STAGE_THIRTY_MINITES
            count = 1
          }
        }
        STAGE_THIRTY_MINITES -> {
          // Count resets at Int.MAX_VALUE - 99, so count++ never overflows.
          if (count > Int.MAX_VALUE - 100) {
            stage = STAGE_5_SECONDS
            count = 1
          }
        }
      }
      Logger.e(
          task.tag,
          "${task.prefix}~ advancePolicy for ${task.name}-${task.hashCode()}: ${stageLabel(oldStage)}($oldCount) -> ${stageLabel(stage)}($count): $reason"
      )
      // Keeps at most one retry pending per context.
      cancelPending()
      val delay = stageDelay(stage)
      //schedule next RetryTask
      pendingTask = scheduler.postTaskDelayed(NullaryTask(delayAction), delay)
    }

    private fun retry() {
      // The fired task is dropped first so a later cancelPending does not cancel it.
      pendingTask = null
      if (task.isRetrying) {
        Logger.e(
            task.tag,
            "${task.prefix}~ retryNow for ${task.name}-${task.hashCode()} ignored by retrying"
        )
      } else {
        task.isRetrying = true
        task.execute()
      }
    }
  }
}
