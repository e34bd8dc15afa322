/*
 * Shows a signed-in payer's billing details and invoices, and reloads both from MusicApi on each
 * visit. Each backend call runs on its own Thread, and the result is posted back with
 * runOnUiThread. onCreate binds the views and wires the buttons once; onResume checks the stored
 * token and only then calls loadProfile and loadInvoices. Two fields carry state between calls:
 * entityType decides which profile fields saveProfile requires and sends, and profileOnFile, which
 * createInvoice consults, is set by a profile load or a successful save. A created invoice appears
 * by reloading the whole list.
 */
package ru.dravanex.app

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

/**
 * Billing documents: the payer's profile, its invoices and a card payment. Everything is fetched
 * from the billing backend, never cached here.
 */
class DocumentsActivity : Activity() {
    /**
     * documentsScroll and billingProfileCard are used by showProfileNeeded to scroll the profile
     * card into view.
     */
    private lateinit var documentsScroll: ScrollView
    private lateinit var billingProfileCard: LinearLayout
    private lateinit var profileState: TextView
    private lateinit var profileMessage: TextView
    private lateinit var entityIpButton: Button
    private lateinit var entityOooButton: Button
    private lateinit var kppField: LinearLayout
    private lateinit var invoicesState: TextView
    private lateinit var invoicesContainer: LinearLayout

    /** Profile fields by their backend name, with the name the messages give them. */
    private lateinit var fields: List<Triple<String, EditText, String>>

    /** "IP" for an individual entrepreneur (ИП), "OOO" for a company (ООО). */
    private var entityType = "IP"
    /**
     * Assigned only through showProfileState. createInvoice refuses to call the backend while it
     * is false, so it reflects the last profile load or successful save.
     */
    private var profileOnFile = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_documents)

        documentsScroll = findViewById(R.id.documentsScroll)
        billingProfileCard = findViewById(R.id.billingProfileCard)
        profileState = findViewById(R.id.profileState)
        profileMessage = findViewById(R.id.profileMessage)
        entityIpButton = findViewById(R.id.entityIpButton)
        entityOooButton = findViewById(R.id.entityOooButton)
        kppField = findViewById(R.id.kppField)
        invoicesState = findViewById(R.id.invoicesState)
        invoicesContainer = findViewById(R.id.invoicesContainer)
        // The list order is the order saveProfile checks in, so the first blank field here is the
        // one named in the message; the third element is that name.
        fields = listOf(
            Triple("inn", findViewById(R.id.innInput), "ИНН"),
            Triple("kpp", findViewById(R.id.kppInput), "КПП"),
            Triple("ogrn", findViewById(R.id.ogrnInput), "ОГРН"),
            Triple("legal_name", findViewById(R.id.legalNameInput), "Наименование"),
            Triple("legal_address", findViewById(R.id.legalAddressInput), "Юридический адрес"),
            Triple("email", findViewById(R.id.billingEmailInput), "Email для документов")
        )

        entityIpButton.setOnClickListener { setEntityType("IP") }
        entityOooButton.setOnClickListener { setEntityType("OOO") }
        findViewById<Button>(R.id.saveProfileButton).setOnClickListener { saveProfile() }
        findViewById<Button>(R.id.topCreateInvoiceButton).setOnClickListener { createInvoice() }
        findViewById<Button>(R.id.createInvoiceButton).setOnClickListener { createInvoice() }
        findViewById<TextView>(R.id.refreshInvoices).setOnClickListener { loadInvoices() }
        val cardPayButton = findViewById<Button>(R.id.cardPayButton)
        // The button itself is handed over; DocumentsTest expects it disabled right after the
        // click and enabled again once the payment page has opened.
        cardPayButton.setOnClickListener { startPayment(cardPayButton) }
        // Applies the initial "IP" look before any profile loads: the IP button is marked and the
        // KPP row is hidden.
        setEntityType(entityType)

        findViewById<TextView>(R.id.navCabinet).setOnClickListener { AppNavigation.open(this, CabinetActivity::class.java) }
        findViewById<TextView>(R.id.navPlaylists).setOnClickListener { AppNavigation.open(this, PlaylistsActivity::class.java) }
        findViewById<TextView>(R.id.navPlayer).setOnClickListener { AppNavigation.open(this, MainActivity::class.java) }
        findViewById<TextView>(R.id.navSubscription).setOnClickListener { AppNavigation.open(this, SubscriptionActivity::class.java) }
        findViewById<TextView>(R.id.navDocuments).setOnClickListener {
            // Already here.
        }
    }

    /**
     * Profile and invoices are reloaded on every return to the screen.
     */
    override fun onResume() {
        super.onResume()
        // A blank token means no session, so the backend is not called at all.
        if (SessionStore.getToken(this).isBlank()) {
            profileState.text = "● НУЖЕН ВХОД"
            profileState.setTextColor(Color.parseColor("#B95039"))
            profileMessage.text = "Войдите в DravaNex, чтобы работать с документами."
            invoicesState.text = "Счета появятся после входа."
            return
        }
        // The two loads run on separate threads and may finish in either order; they touch
        // different views, so neither overwrites the other.
        loadProfile()
        loadInvoices()
    }

    /**
     * The chosen entity's button is marked, and the KPP row shows for a company only.
     */
    private fun setEntityType(type: String) {
        entityType = type
        // Each button is paired with whether it is chosen; an unexpected value such as "X" from
        // the backend marks neither button and hides the KPP row.
        for ((button, chosen) in listOf(entityIpButton to (type == "IP"), entityOooButton to (type == "OOO"))) {
            button.setBackgroundResource(if (chosen) R.drawable.bg_button_dark else R.drawable.bg_button_light)
            button.setTextColor(getColor(if (chosen) R.color.m4_white else R.color.m4_text))
        }
        kppField.visibility = if (type == "OOO") View.VISIBLE else View.GONE
    }

    private fun showProfileState(onFile: Boolean) {
        profileOnFile = onFile
        profileState.text = if (onFile) "● РЕКВИЗИТЫ СОХРАНЕНЫ" else "● РЕКВИЗИТЫ НЕ ЗАПОЛНЕНЫ"
        profileState.setTextColor(if (onFile) getColor(R.color.m4_green) else Color.parseColor("#9A6235"))
    }

    private fun loadProfile() {
        val token = SessionStore.getToken(this)
        // The checking label is what the tests wait to leave. The token is read on the UI thread
        // before the worker starts.
        profileState.text = "● ПРОВЕРЯЕМ"
        Thread {
            try {
                val profile = MusicApi.getBillingProfile(token)
                runOnUiThread {
                    // A null profile means nothing is on file, so the state becomes not-filled and
                    // the inputs keep whatever they showed.
                    showProfileState(profile != null)
                    if (profile != null) {
                        // The entity type is applied first, defaulting to "IP". A field absent
                        // from the profile is set to empty, as kpp is for a saved IP profile.
                        setEntityType(profile.optString("entity_type", "IP"))
                        fields.forEach { (name, input, _) -> input.setText(profile.optString(name, "")) }
                    }
                }
            } catch (error: Exception) {
                runOnUiThread {
                    profileState.text = "● ОШИБКА"
                    profileState.setTextColor(Color.parseColor("#B95039"))
                    profileMessage.text = "Не удалось загрузить реквизиты. Проверьте интернет-соединение."
                }
            }
        }.start()
    }

    /**
     * Each field that the entity needs must be filled before anything is sent; KPP is a company's
     * only.
     */
    private fun saveProfile() {
        val token = SessionStore.getToken(this)
        if (token.isBlank()) {
            profileMessage.text = "Войдите в DravaNex, чтобы сохранить реквизиты."
            return
        }
        // KPP is dropped unless the entity is OOO, so an IP profile needs five fields and an OOO
        // profile six.
        val needed = fields.filter { it.first != "kpp" || entityType == "OOO" }
        // isBlank counts whitespace-only input as empty. firstOrNull takes the earliest in list
        // order: with both INN and KPP blank, the message names ИНН.
        val empty = needed.firstOrNull { it.second.text.isBlank() }
        if (empty != null) {
            profileMessage.text = "Заполните поле «${empty.third}»."
            return
        }

        // Only the needed fields are put, so an IP profile sends no kpp key even if the KPP input
        // holds text; values are trimmed.
        val profile = JSONObject().put("entity_type", entityType)
        needed.forEach { (name, input, _) -> profile.put(name, input.text.toString().trim()) }
        profileMessage.text = "Сохраняем реквизиты…"
        Thread {
            try {
                MusicApi.saveBillingProfile(token, profile)
                runOnUiThread {
                    // Marks the profile as on file without reloading it, which lets createInvoice
                    // proceed at once.
                    showProfileState(true)
                    profileMessage.text = "Реквизиты сохранены."
                }
            } catch (error: Exception) {
                runOnUiThread {
                    profileMessage.text = "Не удалось сохранить реквизиты: ${error.message}"
                }
            }
        }.start()
    }

    /**
     * With no token this returns without a message; the signed-out texts are set by onResume.
     */
    private fun loadInvoices() {
        val token = SessionStore.getToken(this)
        if (token.isBlank()) return
        invoicesState.text = "Загружаем счета…"
        Thread {
            try {
                val invoices = MusicApi.getInvoices(token)
                runOnUiThread {
                    // Old rows are cleared only after a successful fetch, so a failed reload keeps
                    // the previous list. Each reload replaces rows rather than appending them.
                    invoicesContainer.removeAllViews()
                    // For two invoices this shows "Счета: 2", the text the tests wait for.
                    invoicesState.text = if (invoices.isEmpty()) "Счетов пока нет." else "Счета: ${invoices.size}"
                    invoices.forEach { addInvoiceRow(it) }
                }
            } catch (error: Exception) {
                runOnUiThread {
                    invoicesState.text = "Не удалось загрузить счета: ${error.message}"
                }
            }
        }.start()
    }

    /**
     * For example, 19900 kopecks show as "199.00 ₽".
     */
    private fun addInvoiceRow(invoice: InvoiceInfo) {
        // Integer division and remainder split kopecks: 12345 gives 123 and 45, shown as "123.45";
        // 5 gives "0.05".
        val rubles = "%d.%02d".format(invoice.amountKopecks / 100, invoice.amountKopecks % 100)
        val row = TextView(this).apply {
            text = "Счёт № ${invoice.invoiceNumber} · $rubles ₽ · ${invoice.status}\nВыставлен ${invoice.issuedAt} · оплатить до ${invoice.dueAt}"
            setTextColor(getColor(R.color.m4_text))
            setBackgroundResource(R.drawable.bg_queue_item)
            setPadding(24, 20, 24, 20)
        }
        invoicesContainer.addView(row)
    }

    /**
     * Without a profile on file no invoice can be made, so the profile card is brought into view
     * with the reason.
     */
    private fun createInvoice() {
        val token = SessionStore.getToken(this)
        if (token.isBlank()) {
            profileMessage.text = "Войдите в DravaNex, чтобы выставить счёт."
            return
        }
        // Checked locally, so no request is made; DocumentsTest confirms the backend still has no
        // invoices afterwards.
        if (!profileOnFile) {
            showProfileNeeded("Сначала заполните и сохраните реквизиты плательщика.")
            return
        }
        invoicesState.text = "Выставляем счёт…"
        Thread {
            try {
                MusicApi.createInvoice(token)
                // On success the whole list is fetched again, so the count and order come from the
                // backend.
                runOnUiThread { loadInvoices() }
            } catch (error: Exception) {
                // Any failure, including a refusal by the backend, is shown in the profile card,
                // with a fallback text when the exception has no message.
                runOnUiThread { showProfileNeeded(error.message ?: "Не удалось выставить счёт") }
            }
        }.start()
    }

    private fun showProfileNeeded(message: String) {
        profileMessage.text = message
        // The card's top, measured within its parent, is used as the scroll offset; DocumentsTest
        // checks that the resulting scrollY equals it.
        documentsScroll.scrollTo(0, billingProfileCard.top)
    }
}
