/*
 * Models reader outcomes as a closed sealed hierarchy grouped by swipe, chip dip, contactless NFC
 * and system events, so a `when` over KardReaderEvent can be checked for exhaustiveness. Outcomes
 * with data are data classes; outcomes without data are singleton objects.
 */
package com.zalnotec.instore.kardreader.strategy

import com.zalnotec.instore.kardreader.model.common.CardSwipeResponse
import com.zalnotec.instore.kardreader.model.message.TransactionStatusEventMessage

/**
 * Domain events emitted by KardReader strategy flows.
 */
sealed class KardReaderEvent {

    /**
     * This type is separate from the nested Swipe, Dip and Nfc Error classes. Inside those scopes
     * the bare name Error means the nested class, so write KardReaderEvent.Error there.
     */
    object Error : KardReaderEvent()

    data class TransactionStatusUpdate(
        val transactionStatusEventMessage: TransactionStatusEventMessage,
    ) : KardReaderEvent()

    object RequireDip : KardReaderEvent()

    sealed class Swipe : KardReaderEvent() {

        data class Success(val cardSwipe: CardSwipeResponse) : Swipe()

        data class Error(val message: String) : Swipe()
    }

    sealed class Dip : KardReaderEvent() {

        /**
         * Dip and Nfc keep starting a read apart from its result, so StartRead.Success and
         * Read.Success are different types.
         */
        sealed class StartRead : Dip() {

            object Success : StartRead()

            data class Error(val message: String) : StartRead()
        }

        sealed class Read : Dip() {

            data class Success(val arqcString: String) : Read()

            data class Error(val message: String) : Read()
        }

        object CardRemove : Dip()

        object Timeout : Dip()

        object FallbackToSwipe : Dip()
    }

    sealed class Nfc : KardReaderEvent() {

        sealed class StartRead : Nfc() {

            object Success : StartRead()

            data class Error(val message: String) : StartRead()
        }

        sealed class Read : Nfc() {

            data class Success(val arqcString: String) : Read()

            data class Error(val message: String) : Read()
        }
    }

    sealed class System : KardReaderEvent() {

        object RebootRequested : System()

        object StatusUpdated : System()

        object Reinitialized : System()
    }
}
