/*
 * Immutable invoice record holding the amount in kopecks and its timestamps as strings.
 */
package ru.dravanex.app

data class InvoiceInfo(
    val invoiceNumber: String,
    val amountKopecks: Long,
    val status: String,
    val issuedAt: String,
    val dueAt: String
)
