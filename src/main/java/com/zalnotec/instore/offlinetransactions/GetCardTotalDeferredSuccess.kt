/*
 * Reports a card total for the get-card-total-deferred action through sendSuccess, with the Int
 * wrapped in CardTotal and encoded as JSON.
 */
package com.zalnotec.instore.offlinetransactions

import com.zalnotec.instore.offlinetransactions.model.CardTotal

suspend fun OfflineTransactions.getCardTotalDeferredSuccess(total: Int, callbackUid: String?) {
    sendSuccess(
        action = Action.GET_CARD_TOTAL_DEFERRED,
        data = json.encodeToString(CardTotal.serializer(), CardTotal(total)),
        callbackUid = callbackUid
    )
}
