package co.dravavik.hardware.pos

import android.os.Bundle
import android.widget.LinearLayout
import co.dravavik.hardware.BrandActivity
import co.dravavik.hardware.R

class SplitActivity : BrandActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.split_title_plain)
        setContentView(LinearLayout(this))
    }
}
