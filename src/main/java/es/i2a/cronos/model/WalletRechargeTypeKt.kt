/*
 * Top-level byte constants for the fixed and variable recharge kinds, exposed to Java as
 * WalletRechargeTypeKt.
 */
@file:JvmName("WalletRechargeTypeKt")

package es.i2a.cronos.model

/**
 * Binary literal 0b1, equal to 1.
 */
const val WALLET_RECHARGE_TYPE_RECHARGE_TYPE_FIXED: Byte = 0b1
/**
 * Binary literal 0b10, equal to 2, distinct from the fixed code.
 */
const val WALLET_RECHARGE_TYPE_RECHARGE_TYPE_VARIABLE: Byte = 0b10
