package es.i2a.cronos.model

import java.util.Date

/**
 * Movimiento del monedero.
 * @property wallet_movement_code Código del movimiento.
 * @property date_time Fecha y hora del movimiento.
 * @property concept Concepto del movimiento.
 * @property amount Cantidad que genera el movimiento.
 * @property end_balance Saldo final tras el movimiento.
 * @property person Persona afectada por el movimiento.
 */
data class WalletMovement(

    val wallet_movement_code: String,
    var date_time: Date,
    val concept: String,
    var amount: Double,
    var end_balance: Double,
    val person: Person
)
