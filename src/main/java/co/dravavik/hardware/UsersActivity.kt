/*
 * Shows the users from UserStore as a list and opens UserDetailActivity either for a tapped row or
 * for the user that ErpLink returns. onCreate wires the views and listeners once. onResume reloads
 * the list every time the screen comes back.
 */
package co.dravavik.hardware

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

/** Lista los usuarios del módulo. */
class UsersActivity : BrandActivity() {

    private lateinit var users: UserStore
    private lateinit var list: ListView
    private lateinit var empty: TextView
    /**
     * Holds the profiles in the same order as the adapter rows. The click listener indexes it by
     * position, so it is always replaced together with the adapter.
     */
    private var shown: List<UserProfile> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_users)
        title = getString(R.string.users_title)
        users = UserStore(this)
        list = findViewById(R.id.usersList)
        empty = findViewById(R.id.usersEmpty)
        findViewById<Button>(R.id.createUserButton).setOnClickListener { link() }
        list.setOnItemClickListener { _, _, i, _ ->
            startActivity(Intent(this, UserDetailActivity::class.java).putExtra(UserDetailActivity.EXTRA_USER_ID, shown[i].id))
        }
    }

    override fun onResume() {
        super.onResume()
        shown = users.all()
        empty.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
        list.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            shown.map {
                // Each row shows the name, the credential count and the fingerprint count, and
                // adds the inactive suffix only when active is false.
                getString(R.string.user_row, it.name, it.credentials.size, it.fingerprints.size, if (it.active) "" else getString(R.string.user_inactive_suffix))
            },
        )
    }

    /** Crea o vincula un usuario vía ErpLink y abre su detalle. */
    private fun link() {
        ErpLink.start(this) { user: UserProfile ->
            startActivity(Intent(this, UserDetailActivity::class.java).putExtra(UserDetailActivity.EXTRA_USER_ID, user.id))
        }
    }
}
