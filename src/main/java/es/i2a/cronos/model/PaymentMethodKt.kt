@file:JvmName("PaymentMethodKt")

package es.i2a.cronos.model

// Autoliquidacion
const val PAYMENT_METHOD_TYPE_SELF_ASSESSMENT: Byte = 1
// Efectivo
const val PAYMENT_METHOD_TYPE_CASH: Byte = 2
// Contrafoliado
const val PAYMENT_METHOD_TYPE_COUNTERFOIL: Byte = 3
// Tarjeta Credito
const val PAYMENT_METHOD_TYPE_CREDIT_CARD: Byte = 4
// Cartera
const val PAYMENT_METHOD_TYPE_WALLET: Byte = 5
// Tarjeta Credito TPV Virtual Redsys
const val PAYMENT_METHOD_TYPE_CREDIT_CARD_TPV_VIRTUAL_REDSYS: Byte = 8
// Tarjeta Credito TPV Virtual Cecabank
const val PAYMENT_METHOD_TYPE_CREDIT_CARD_TPV_VIRTUAL_CECABANK: Byte = 10
// Bono Ticket
const val PAYMENT_METHOD_TYPE_BONUS_TICKET: Byte = 11
// Tarjeta Credito TPV Virtual Conexflow
const val PAYMENT_METHOD_TYPE_CREDIT_CARD_TPV_VIRTUAL_CONEXFLOW: Byte = 20
// Transferencia bancaria
const val PAYMENT_METHOD_TYPE_WIRE_TRANSFER: Byte = 13
// Pago pendiente
const val PAYMENT_METHOD_TYPE_PENDING_PAYMENT: Byte = 14
// Reservado
const val PAYMENT_METHOD_TYPE_RESERVED: Byte = 18
