/*
 * Draws a fixed-size ring centred in the view, with a progress arc over it whose length follows a
 * percentage set through setPercentage.
 */
package es.i2a.cronos.modules

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class CircularProgressView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {
    private var percentage: Int = 0
    private val rectF = RectF()
    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Dibuja el fondo del círculo
        rectF.set(
            (canvas.width / 2).toFloat() - 40f,
            (canvas.height / 2).toFloat() - 40f,
            (canvas.width / 2).toFloat() + 40f,
            (canvas.height / 2).toFloat() + 40f
        )
        paint.apply {
            color = Color.BLUE
            strokeWidth = 30f
        }
        // Background ring: radius 40 around the canvas centre, full 360-degree sweep with a
        // 30-pixel stroke.
        canvas.drawArc(rectF, 0f, 360f, false, paint)

        // Dibuja el arco del progreso
        val sweepAngle = (360 * (percentage / 100.0)).toFloat()
        paint.apply {
            color = Color.GRAY
            strokeWidth = 30f
        }
        // Start angle 270 is the top of the circle and the arc sweeps clockwise; for percentage 25
        // the sweep is 360 * 0.25 = 90 degrees, ending at the 3 o'clock point.
        canvas.drawArc(rectF, 270f, sweepAngle, false, paint)
    }

    // Método para actualizar el porcentaje y volver a pintar la vista
    fun setPercentage(percentage: Int) {
        this.percentage = percentage
        // invalidate() requests a new onDraw so the arc reflects the new value.
        invalidate()
    }
}
