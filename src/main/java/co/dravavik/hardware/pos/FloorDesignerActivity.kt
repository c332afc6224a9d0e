package co.dravavik.hardware.pos

import android.os.Bundle
import android.widget.LinearLayout
import co.dravavik.hardware.BrandActivity
import co.dravavik.hardware.R

class FloorDesignerActivity : BrandActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.floor_title)
        setContentView(LinearLayout(this))
    }
}
