/*
 * Takes actions from the plugin host and runs each on a background coroutine against an LED
 * strategy. The strategy is built once at construction from the injected context and the plugin's
 * scope and dispatchers. Failures are logged, and the callback is still answered.
 */
package com.zalnotec.instore.ledcontroller

import android.content.Context
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.zalnotec.instore.Plugin
import com.zalnotec.instore.ledcontroller.model.PlayAnimationArgs
import com.zalnotec.instore.ledcontroller.strategy.StrategyFactory
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/** Plugin that controls the LED indicator light. */
class LedController @JvmOverloads constructor(
  strategyFactory: StrategyFactory = StrategyFactory()
) : Plugin<Action>(Config), KoinComponent {
  private val context: Context by inject()

  /**
   * Built during construction, so reading context here resolves the lazy Koin injection; the
   * factory decides which implementation is used.
   */
  @VisibleForTesting
  internal val strategy: LedControllerStrategy = strategyFactory.newInstance(
    context, scope, dispatchers
  )

  override val actionSerializer: KSerializer<Action>
    get() = Action.serializer()

  override fun cleanUp() = strategy.cleanUp()

  override fun handleAction(action: Action, data: String?, callbackUid: String?) {
    scope.launch(dispatchers.default) {
      try {
        when (action) {
          Action.INITIALIZE -> strategy.initialize()
          Action.PLAY_ANIMATION -> {
            // PLAY_ANIMATION needs JSON in data; null data throws NullPointerException, which the
            // catch below logs.
            val args = json.decodeFromString(PlayAnimationArgs.serializer(), data!!)
            strategy.playAnimation(args.animation)
          }
          Action.CLEAR -> strategy.clear()
        }
      } catch (e: Exception) {
        Log.e(Config.TAG, "error processing $action", e)
      } finally {
        // Success is reported for every action, even when processing failed
        sendSuccess(action, callbackUid = callbackUid)
      }
    }
  }
}
