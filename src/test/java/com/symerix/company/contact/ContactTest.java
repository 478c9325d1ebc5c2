/*
 * Tests the contact screen's rows and the call-back form against a server started before each
 * test. As a guest the ticket row is hidden, and the phone, chat and call-back rows start a dial
 * intent or their activities. After logging in, a fresh screen shows the ticket row. The form
 * rejects an empty name, then an empty phone, then unaccepted terms, in that order. Once those
 * checks pass, a rejected phone number leaves it open, while a valid send finishes it and stores
 * the entered name as the user's display name.
 */
package com.symerix.company.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.symerix.AppTestRunner;
import com.symerix.R;
import com.symerix.TestHost;
import com.symerix.account.orders.OrdersTest;
import com.symerix.account.tickets.TicketGeneratorActivity;
import com.symerix.chat.ChatActivity;
import com.symerix.prefs.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The contact screen's rows and the click-to-call form. */
@RunWith(AppTestRunner.class)
public class ContactTest {

    @Before
    public void server() throws Exception {
        TestHost.startServer();
    }

    @Test
    public void contactRowsDialChatAndOpenTheForms() throws Exception {
        // Built before any login, so this instance shows the guest layout.
        ContactActivity guest = Robolectric.buildActivity(ContactActivity.class).setup().get();
        assertEquals(View.GONE, guest.findViewById(R.id.layout_contact_ticket).getVisibility());
        guest.findViewById(R.id.layout_contact_telephone).performClick();
        Intent call = TestHost.nextStarted(guest);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Compared after trimming, so whitespace around the shown number does not affect the match
        // with the dial URI.
        String number = ((TextView) guest.findViewById(R.id.tv_contact_telephone)).getText().toString().trim();
        assertEquals("tel:" + number, call.getData().toString());
        guest.findViewById(R.id.layout_contact_chat).performClick();
        assertEquals(ChatActivity.class.getName(), TestHost.nextStarted(guest).getComponent().getClassName());
        guest.findViewById(R.id.layout_contact_we_call).performClick();
        assertEquals(WeCallActivity.class.getName(), TestHost.nextStarted(guest).getComponent().getClassName());

        // Login only affects activities built afterwards, which is why a second ContactActivity is
        // created.
        TestHost.logIn();
        ContactActivity customer = Robolectric.buildActivity(ContactActivity.class).setup().get();
        assertEquals(View.VISIBLE, customer.findViewById(R.id.layout_contact_ticket).getVisibility());
        customer.findViewById(R.id.layout_contact_ticket).performClick();
        assertEquals(TicketGeneratorActivity.class.getName(), TestHost.nextStarted(customer).getComponent().getClassName());
    }

    @Test
    public void weCallFormShowsAWordOnEachControl() throws Exception {
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        contact.findViewById(R.id.layout_contact_we_call).performClick();
        WeCallActivity form = TestHost.open(TestHost.nextStarted(contact));
        // The editable fields are checked for a hint and the other controls for their text.
        for (int id : new int[] {R.id.et_we_call_name, R.id.et_we_call_tlf}) {
            assertFalse(TextUtils.isEmpty(((EditText) form.findViewById(id)).getHint()));
        }
        for (int id : new int[] {R.id.cb_we_call_terms, R.id.tv_we_call_terms, R.id.b_we_call_ok}) {
            assertFalse(TextUtils.isEmpty(((TextView) form.findViewById(id)).getText()));
        }
    }

    @Test
    public void weCallRequiresEachFieldSendsAndStoresAGuestsName() throws Exception {
        WeCallActivity form = Robolectric.buildActivity(WeCallActivity.class).setup().get();
        EditText name = (EditText) form.findViewById(R.id.et_we_call_name);
        EditText phone = (EditText) form.findViewById(R.id.et_we_call_tlf);
        View send = form.findViewById(R.id.b_we_call_ok);
        // With both fields empty, only the name error appears, because name is checked first.
        name.setText("");
        phone.setText("");
        send.performClick();
        assertEquals(form.getString(R.string.contact_we_call_error_name), ShadowToast.getTextOfLatestToast());
        name.setText("Eva Ruiz");
        send.performClick();
        assertEquals(form.getString(R.string.contact_we_call_error_tlf), ShadowToast.getTextOfLatestToast());
        phone.setText("600 123 456");
        send.performClick();
        assertEquals(form.getString(R.string.contact_we_call_error_terms), ShadowToast.getTextOfLatestToast());
        ((CheckBox) form.findViewById(R.id.cb_we_call_terms)).setChecked(true);

        // All three local checks now pass, and waitForToast polls for the message. Here the error
        // is matched as literal text rather than a string resource, and the form must stay open.
        phone.setText("12");
        send.performClick();
        OrdersTest.waitForToast("El teléfono no es válido");
        assertFalse(form.isFinishing());

        phone.setText("600 123 456");
        ((Spinner) form.findViewById(R.id.spinner_we_call_hour)).setSelection(1);
        send.performClick();
        OrdersTest.waitForToast(form.getString(R.string.contact_we_call_sent));
        assertTrue(form.isFinishing());
        // Read through a new AppPreferences on the same context, which shows the name was
        // persisted, not just kept in the activity.
        assertEquals("Eva Ruiz", new AppPreferences(form).getUserDisplayName());
    }
}
