/*
 * Tests the OfflineTransactions plugin's deferred and cancelled records through a Page, comparing
 * answers as exact JSON strings. Records are keyed by posCheckoutId. Helpers build the insert
 * messages and the expected rows, and each test assumes the store starts empty. Single lookups of
 * a missing id answer null inside the wrapper object instead of failing.
 */
package com.zalnotec.instore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineTransactionsTest {
    private val page = Page()

    /**
     * The callbackUid is the lowercased action. GET and DELETE calls pass the bare posCheckoutId
     * as data.
     */
    private fun ask(action: String, data: String? = null): Page.Answer {
        page.post("OfflineTransactions", action, data, action.lowercase())
        return page.next()
    }

    /**
     * Asserts the insert succeeded. The payload is always "p-" followed by the id, which row()
     * expects back.
     */
    private fun deferred(id: String, type: String, amount: Int, timestamp: String) = assertTrue(
        ask("INSERT_DEFERRED", """{"posCheckoutId":"$id","type":"$type","amount":$amount,"payload":"p-$id","timestamp":"$timestamp"}""").success
    )

    private fun cancelled(id: String, source: String, timestamp: String) = assertTrue(
        ask("INSERT_CANCELLED", """{"posCheckoutId":"$id","source":"$source","timestamp":"$timestamp"}""").success
    )

    /**
     * A deferred row as it is read back: posCheckoutId, type, timestamp, payload, in that order,
     * with no amount.
     */
    private fun row(id: String, type: String, timestamp: String) =
        """{"posCheckoutId":"$id","type":"$type","timestamp":"$timestamp","payload":"p-$id"}"""

    @Test
    fun deferredTransactionIsInsertedAndReadBack() {
        deferred("c1", "card", 500, "2026-01-02")
        assertEquals("""{"deferredTransaction":${row("c1", "card", "2026-01-02")}}""", ask("GET_DEFERRED", "c1").data)
        assertEquals("""{"deferredTransaction":null}""", ask("GET_DEFERRED", "c9").data)
    }

    @Test
    fun deferredTransactionWithAnUnknownTypeIsRefused() {
        // "cheque" is not an accepted type, so the insert is refused and nothing is stored.
        val answer = ask("INSERT_DEFERRED", """{"posCheckoutId":"c1","type":"cheque","amount":1,"payload":"","timestamp":"t"}""")
        assertFalse(answer.success)
        assertEquals("Error inserting deferred transaction", answer.data)
        assertEquals("""{"deferredTransactionList":[]}""", ask("GET_ALL_DEFERRED").data)
    }

    @Test
    fun earliestAndAllDeferredFollowTimestampOrder() {
        // "late" is inserted first, so the order seen must come from the timestamps, not from
        // insertion.
        deferred("late", "cash", 100, "2026-01-03")
        deferred("early", "card", 200, "2026-01-01")
        assertEquals("""{"deferredTransaction":${row("early", "card", "2026-01-01")}}""", ask("GET_EARLIEST_DEFERRED").data)
        assertEquals(
            """{"deferredTransactionList":[${row("early", "card", "2026-01-01")},${row("late", "cash", "2026-01-03")}]}""",
            ask("GET_ALL_DEFERRED").data
        )
    }

    @Test
    fun cardTotalCountsCardPaymentsOnly() {
        // 250 + 50 = 300: "CARD" counts, so the type is matched regardless of case, and the cash
        // 1000 is left out.
        deferred("a", "card", 250, "1")
        deferred("b", "cash", 1000, "2")
        deferred("c", "CARD", 50, "3")
        assertEquals("""{"total":300}""", ask("GET_CARD_TOTAL_DEFERRED").data)
    }

    @Test
    fun deferredTransactionsAreDeletedOneByOneEarliestFirstAndCleared() {
        deferred("a", "card", 1, "1")
        deferred("b", "card", 1, "2")
        deferred("c", "card", 1, "3")
        // Deleting "b" and then the earliest, "a", leaves only "c".
        assertTrue(ask("DELETE_DEFERRED", "b").success)
        assertTrue(ask("DELETE_EARLIEST_DEFERRED").success)
        assertEquals("""{"deferredTransactionList":[${row("c", "card", "3")}]}""", ask("GET_ALL_DEFERRED").data)
        assertTrue(ask("CLEAR_DEFERRED").success)
        assertEquals("""{"deferredTransaction":null}""", ask("GET_EARLIEST_DEFERRED").data)
        // Deleting the earliest from an empty table still answers success.
        assertTrue(ask("DELETE_EARLIEST_DEFERRED").success)
    }

    @Test
    fun cancelledTransactionIsInsertedReadBackAndReplaced() {
        cancelled("x1", "pos", "2026-01-01")
        // A second insert with the same id replaces the first: source "Customer" is stored as
        // "customer", with the new timestamp.
        cancelled("x1", "Customer", "2026-01-02")
        assertEquals(
            """{"cancelledTransaction":{"posCheckoutId":"x1","source":"customer","timestamp":"2026-01-02"}}""",
            ask("GET_CANCELLED", "x1").data
        )
        // "register" is not an accepted source, so the insert is refused.
        assertFalse(ask("INSERT_CANCELLED", """{"posCheckoutId":"x2","source":"register","timestamp":"t"}""").success)
    }

    @Test
    fun cancelledTransactionsAreListedDeletedAndCleared() {
        // Inserted as b, a, c and listed as a, b, c. That is both id order and timestamp order,
        // but not insertion order.
        cancelled("b", "pos", "2")
        cancelled("a", "customer", "1")
        cancelled("c", "pos", "3")
        assertEquals(
            """{"cancelledTransactionList":[{"posCheckoutId":"a","source":"customer","timestamp":"1"},""" +
                """{"posCheckoutId":"b","source":"pos","timestamp":"2"},{"posCheckoutId":"c","source":"pos","timestamp":"3"}]}""",
            ask("GET_ALL_CANCELLED").data
        )
        assertTrue(ask("DELETE_CANCELLED", "b").success)
        // A deleted record reads back as null.
        assertEquals("""{"cancelledTransaction":null}""", ask("GET_CANCELLED", "b").data)
        assertTrue(ask("CLEAR_CANCELLED").success)
        assertEquals("""{"cancelledTransactionList":[]}""", ask("GET_ALL_CANCELLED").data)
    }
}
