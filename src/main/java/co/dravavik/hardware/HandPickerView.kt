package co.dravavik.hardware

import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Selector de yema: dos columnas (mano izquierda y derecha) con un botón por
 * dedo. Los nombres son los de R.array.fingers (derecha pulgar…meñique, luego
 * izquierda); los dedos ya registrados quedan deshabilitados.
 */
class HandPickerView(context: Context) : LinearLayout(context) {

    /** Recibe el nombre del dedo elegido, tal cual figura en R.array.fingers. */
    var onFingerSelected: ((String) -> Unit)? = null

    private val names = resources.getStringArray(R.array.fingers)
    private val buttons = mutableListOf<Button>()

    init {
        orientation = HORIZONTAL
        contentDescription = context.getString(R.string.finger_picker_cd)
        val shorts = listOf(R.string.finger_short_thumb, R.string.finger_short_index,
            R.string.finger_short_middle, R.string.finger_short_ring, R.string.finger_short_little)
        // The left hand is drawn on the left; its names are entries 5..9, the right hand's 0..4.
        for ((label, first) in listOf(R.string.hand_left to 5, R.string.hand_right to 0)) {
            val column = LinearLayout(context).apply { orientation = VERTICAL }
            column.addView(TextView(context).apply { setText(label); gravity = Gravity.CENTER },
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            shorts.forEachIndexed { i, short ->
                val name = names[first + i]
                val b = Button(context).apply {
                    setText(short)
                    tag = name
                    setOnClickListener { onFingerSelected?.invoke(name) }
                }
                buttons += b
                column.addView(b, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
            }
            addView(column, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        setTakenFingers(emptySet())
    }

    /** Deshabilita los dedos ya registrados (por nombre de R.array.fingers). */
    fun setTakenFingers(taken: Set<String>) {
        for (b in buttons) {
            val name = b.tag as String
            b.isEnabled = name !in taken
            b.contentDescription = context.getString(
                if (name in taken) R.string.finger_cd_taken else R.string.finger_cd_available, name)
        }
    }
}
