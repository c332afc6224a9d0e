package co.dravavik.hardware.pos

import android.os.Bundle
import android.widget.LinearLayout
import co.dravavik.hardware.BrandActivity
import co.dravavik.hardware.R

class HeldSalesActivity : BrandActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.held_title)
        setContentView(LinearLayout(this))
    }
}
