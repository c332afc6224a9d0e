/*
 * Form that creates a customer on the tablet, optionally prefilled with an identification passed
 * in the intent. On save it checks the required fields and then looks for a local customer with
 * the same identification. If one exists, it is reused. Otherwise a new record is written to
 * PosDb, marked for sync, and set as PosState.customer. The activity finishes in both cases.
 */
package co.dravavik.hardware.pos

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import co.dravavik.hardware.AppLog
import co.dravavik.hardware.BrandActivity
import co.dravavik.hardware.R

/**
 * Creación de cliente inline cuando la cédula digitada no existe. El cliente creado (o el
 * ya existente) queda asignado en [PosState].
 */
class CustomerFormActivity : BrandActivity() {

    private lateinit var db: PosDb

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_form)
        title = getString(R.string.cf_title)
        db = PosDb(this)

        val first: EditText = findViewById(R.id.cfFirst)
        val last: EditText = findViewById(R.id.cfLast)
        val type: Spinner = findViewById(R.id.cfType)
        val ident: EditText = findViewById(R.id.cfIdent)
        val cell: EditText = findViewById(R.id.cfCell)
        val address: EditText = findViewById(R.id.cfAddress)
        val email: EditText = findViewById(R.id.cfEmail)

        // The spinner shows the second element of each DOCUMENT_TYPES pair, in list order. Save
        // relies on that same order to map a position back to a code.
        type.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            DOCUMENT_TYPES.map { it.second },
        )
        intent.getStringExtra(EXTRA_IDENT)?.let { ident.setText(it) }

        findViewById<Button>(R.id.cfSave).setOnClickListener {
            // Only the identification is trimmed. The other fields are stored exactly as typed.
            val identification = ident.text.toString().trim()
            // Checks run in order, so a click flags only the first problem: a blank first name
            // before an empty identification.
            when {
                first.text.isBlank() -> first.error = getString(R.string.cf_required)
                identification.isEmpty() -> ident.error = getString(R.string.cf_required)
                else -> {
                    // Cédula ya registrada localmente: no duplicar, usar el existente.
                    db.localCustomerWithIdentification(identification)?.let { existing ->
                        Toast.makeText(
                            this,
                            getString(R.string.cf_exists, existing.name),
                            Toast.LENGTH_LONG,
                        ).show()
                        // The existing record is reused, so no new customer is created and no sync
                        // is requested.
                        PosState.customer = existing
                        finish()
                        return@setOnClickListener
                    }
                    // Spinner position 0 gives DOCUMENT_TYPES[0].first, the code paired with the
                    // first label shown.
                    val typeCode = DOCUMENT_TYPES[type.selectedItemPosition].first
                    val customer = db.createLocalCustomer(
                        first.text.toString(),
                        last.text.toString(),
                        typeCode,
                        identification,
                        cell.text.toString(),
                        address.text.toString(),
                        email.text.toString(),
                    )
                    AppLog.i("pos", "Cliente creado en la tablet: ${customer.identification}")
                    PosState.customer = customer
                    // Requested right after the local insert so the new customer can be pushed.
                    // The form closes without waiting for the result.
                    PosSync.request(this, "customer-created")
                    Toast.makeText(this, R.string.cf_saved, Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }

    companion object {
        /**
         * Extra key for an identification to prefill, read once in onCreate.
         */
        const val EXTRA_IDENT = "identification"
    }
}
