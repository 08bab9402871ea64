/*
 * Defines the byte codes compared against Transaction.transaction_type and Transaction.status.
 * JvmName exposes them to Java as static members of TransactionKt.
 */
@file:JvmName("TransactionKt")

package es.i2a.cronos.model

const val TRANSACTION_TYPE_PAYMENT = 1.toByte()
const val TRANSACTION_TYPE_ANNULMENT = 2.toByte()
const val TRANSACTION_TYPE_REGULARIZATION = 3.toByte()
const val TRANSACTION_TYPE_RETURN = 4.toByte()
const val TRANSACTION_TYPE_LACK_OF_CHANGE = 5.toByte()

const val TRANSACTION_STATUS_PENDING = 0.toByte()
const val TRANSACTION_STATUS_SUCCESS = 1.toByte()
const val TRANSACTION_STATUS_ERROR = 2.toByte()
