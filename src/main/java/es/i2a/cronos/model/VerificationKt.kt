/*
 * Defines the byte codes for Verification.verification_type and verification_method, exposed to
 * Java as TransactionKt-style statics of VerificationKt.
 */
@file:JvmName("VerificationKt")

package es.i2a.cronos.model

const val VERIFICATION_TYPE_VERIFICATION_SIGNUP = 1.toByte()
const val VERIFICATION_TYPE_VERIFICATION_LOGIN = 2.toByte()
const val VERIFICATION_TYPE_PERSON_DATA = 3.toByte()

const val VERIFICATION_METHOD_MESSAGE_EMAIL = 1.toByte()
const val VERIFICATION_METHOD_MESSAGE_MOBILE = 2.toByte()
