/*
 * Role byte codes for Player.member_function, visible to Java as static fields of PlayerKt.
 */
@file:JvmName("PlayerKt")

package es.i2a.cronos.model

const val MEMBER_FUNCTION_PLAYER: Byte      = 0x02

const val MEMBER_FUNCTION_DELEGATE: Byte = 0x01
