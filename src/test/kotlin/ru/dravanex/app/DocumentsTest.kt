package ru.dravanex.app

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DocumentsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun backend() {
        Backend.start()
    }

    private fun open(token: String): DocumentsActivity {
        SessionStore.saveToken(app, token)
        val activity = Robolectric.buildActivity(DocumentsActivity::class.java).setup().get()
        // Both labels are waited on because the two loads finish independently. With a blank token
        // neither label shows a loading text, so the wait ends at once.
        waitFor { activity.text(R.id.profileState) != "● ПРОВЕРЯЕМ" && !activity.text(R.id.invoicesState).startsWith("Загружаем") }
        return activity
    }

    private fun DocumentsActivity.fill(vararg values: Pair<Int, String>) =
        values.forEach { (id, value) -> findViewById<EditText>(id).setText(value) }

    /**
     * Fills all six inputs, KPP included; KPP counts only after the OOO button is chosen.
     */
    private fun DocumentsActivity.company() = fill(
        R.id.innInput to "7701234567", R.id.kppInput to "770101001", R.id.ogrnInput to "1027700000001",
        R.id.legalNameInput to "ООО «Кофейня»", R.id.legalAddressInput to "Москва, Тверская, 1",
        R.id.billingEmailInput to "buh@coffee.test"
    )

    @Test
    fun profileIsCheckedSavedAndShownAgain() {
        val screen = open("m4_trial")
        assertEquals("● РЕКВИЗИТЫ НЕ ЗАПОЛНЕНЫ", screen.text(R.id.profileState))
        val kppField = screen.findViewById<LinearLayout>(R.id.kppField)
        assertEquals(View.GONE, kppField.visibility)
        screen.findViewById<Button>(R.id.entityOooButton).performClick()
        assertEquals(View.VISIBLE, kppField.visibility)

        screen.company()
        // Blanking KPP after company leaves it the only empty field, so the message must name КПП.
        screen.fill(R.id.kppInput to "")
        screen.findViewById<Button>(R.id.saveProfileButton).performClick()
        assertEquals("Заполните поле «КПП».", screen.text(R.id.profileMessage))
        assertTrue(MusicApi.getBillingProfile("m4_trial") == null)

        screen.fill(R.id.kppInput to "770101001")
        screen.findViewById<Button>(R.id.saveProfileButton).performClick()
        waitFor { screen.text(R.id.profileMessage) == "Реквизиты сохранены." }
        assertEquals("● РЕКВИЗИТЫ СОХРАНЕНЫ", screen.text(R.id.profileState))

        // A fresh screen reloads from the backend. The visible KPP row shows that entity_type came
        // back as OOO.
        val again = open("m4_trial")
        assertEquals("● РЕКВИЗИТЫ СОХРАНЕНЫ", again.text(R.id.profileState))
        assertEquals("770101001", again.text(R.id.kppInput))
        assertEquals("ООО «Кофейня»", again.text(R.id.legalNameInput))
        assertEquals(View.VISIBLE, again.findViewById<LinearLayout>(R.id.kppField).visibility)

        // An individual entrepreneur needs no KPP.
        again.findViewById<Button>(R.id.entityIpButton).performClick()
        // Saving with KPP blank succeeds because, for IP, kpp is left out of both the check and
        // the request.
        again.fill(R.id.kppInput to "", R.id.legalNameInput to "ИП Иванов И. И.")
        again.findViewById<Button>(R.id.saveProfileButton).performClick()
        waitFor { again.text(R.id.profileMessage) == "Реквизиты сохранены." }
        assertEquals("IP", MusicApi.getBillingProfile("m4_trial")!!.getString("entity_type"))
    }

    @Test
    fun invoicesNeedAProfileThenAreCreatedAndListed() {
        val screen = open("m4_active")
        assertEquals("Счетов пока нет.", screen.text(R.id.invoicesState))
        screen.findViewById<Button>(R.id.topCreateInvoiceButton).performClick()
        assertEquals("Сначала заполните и сохраните реквизиты плательщика.", screen.text(R.id.profileMessage))
        val card = screen.findViewById<LinearLayout>(R.id.billingProfileCard)
        // A positive top makes the scroll check meaningful; with top 0, scrollY would equal it
        // even without scrolling.
        assertTrue(card.top > 0)
        assertEquals(card.top, screen.findViewById<ScrollView>(R.id.documentsScroll).scrollY)
        assertTrue(MusicApi.getInvoices("m4_active").isEmpty())

        screen.findViewById<Button>(R.id.entityOooButton).performClick()
        screen.company()
        screen.findViewById<Button>(R.id.saveProfileButton).performClick()
        waitFor { screen.text(R.id.profileMessage) == "Реквизиты сохранены." }
        // Both create buttons run the same code, and each wait is for the count after the reload.
        screen.findViewById<Button>(R.id.topCreateInvoiceButton).performClick()
        waitFor { screen.text(R.id.invoicesState) == "Счета: 1" }
        screen.findViewById<Button>(R.id.createInvoiceButton).performClick()
        waitFor { screen.text(R.id.invoicesState) == "Счета: 2" }
        val rows = screen.findViewById<LinearLayout>(R.id.invoicesContainer)
        assertEquals(2, rows.childCount)
        val invoices = MusicApi.getInvoices("m4_active")
        for (i in 0..1) {
            val row = (rows.getChildAt(i) as TextView).text.toString()
            // Rows follow the order getInvoices returns; "199.00 ₽" is 19900 kopecks formatted by
            // addInvoiceRow.
            assertTrue(row, row.startsWith("Счёт № ${invoices[i].invoiceNumber} · 199.00 ₽ · ISSUED"))
            assertTrue(row, row.contains("Выставлен ${invoices[i].issuedAt} · оплатить до ${invoices[i].dueAt}"))
        }
    }

    @Test
    fun cardPaymentOpensThePaymentPage() {
        val signedOut = open("")
        assertEquals("● НУЖЕН ВХОД", signedOut.text(R.id.profileState))
        signedOut.findViewById<Button>(R.id.cardPayButton).performClick()
        assertEquals("Сначала войдите в DravaNex", ShadowToast.getTextOfLatestToast())

        val screen = open("m4_lifetime")
        val pay = screen.findViewById<Button>(R.id.cardPayButton)
        pay.performClick()
        // Disabled right after the click and enabled again once the payment page has started; the
        // label is restored too.
        assertFalse(pay.isEnabled)
        waitFor { pay.isEnabled }
        assertEquals("Оплатить картой", pay.text.toString())
        val page = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("${Backend.start().baseUrl}/pay?token=m4_lifetime", page.dataString)
    }
}
