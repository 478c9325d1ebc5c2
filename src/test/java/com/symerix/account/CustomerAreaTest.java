/*
 * Exercises the customer's account screens against the stub server: newsletters, the customer's
 * own reviews, support tickets and the inbox, reached through OrdersTest.fromHub or built
 * directly, then driven by clicks. The static helpers open a screen and then call loaded, which
 * polls until the latest dialog is gone; tests read adapter data only after that. Each server-side
 * change is checked by opening the screen again and reading what it loads, so the tests rely on
 * the stub keeping changes between screens within a test. Tests that need the customer's data log
 * in first through TestHost.
 */
package com.symerix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.symerix.AppTestRunner;
import com.symerix.R;
import com.symerix.TestHost;
import com.symerix.account.inbox.InboxActivity;
import com.symerix.account.inbox.InboxMessage;
import com.symerix.account.inbox.MessageActivity;
import com.symerix.account.newsletters.Newsletter;
import com.symerix.account.newsletters.NewsletterGroup;
import com.symerix.account.newsletters.NewslettersActivity;
import com.symerix.account.orders.OrdersTest;
import com.symerix.account.reviews.CustomerReviewsActivity;
import com.symerix.account.tickets.TicketDetailsActivity;
import com.symerix.account.tickets.TicketGeneratorActivity;
import com.symerix.account.tickets.TicketsActivity;
import com.symerix.catalog.products.product.ReviewProductActivity;
import com.symerix.prefs.AppPreferences;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Newsletters, my reviews, support tickets and the inbox, from the account hub. */
@RunWith(AppTestRunner.class)
public class CustomerAreaTest {

    @Before
    public void server() throws Exception {
        TestHost.startServer();
    }

    static void waitForToast(String text) throws Exception {
        // Delegates to OrdersTest, so both classes wait for toasts the same way.
        OrdersTest.waitForToast(text);
    }

    static NewslettersActivity openNewsletters() throws Exception {
        // Hub entry 10 is the settings screen; clicking position 3 of its option list starts the
        // newsletters screen.
        Activity settings = OrdersTest.fromHub(10);
        ListView options = (ListView) settings.findViewById(R.id.lv_account_options);
        options.performItemClick(null, 3, 3);
        // nextStarted waits for the start intent and open builds the screen from it, as the system
        // would.
        final NewslettersActivity screen = TestHost.open(TestHost.nextStarted(settings));
        loaded(screen);
        return screen;
    }

    static void loaded(final Activity screen) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // No dialog at all counts as loaded as well, for screens that show none.
                return d == null || !d.isShowing();
            }
        });
    }

    static NewsletterGroup group(Activity screen, int i) {
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.lvexp_newsletters);
        // Reads the group from the adapter's data, so index i follows the data order, not the
        // views on screen.
        return (NewsletterGroup) list.getExpandableListAdapter().getGroup(i);
    }

    @Test
    public void newslettersListOwnSectionFirstAndToggleAndSubscribe() throws Exception {
        TestHost.logIn();
        // The stored section name must bring the group of that name to the top.
        new AppPreferences(org.robolectric.RuntimeEnvironment.getApplication()).setSectionName("Material deportivo");
        NewslettersActivity screen = openNewsletters();
        assertEquals("Material deportivo", group(screen, 0).getName());
        Newsletter second = group(screen, 0).getItems().get(1);
        // The state is recorded first, so the check holds whichever way the seed has it.
        boolean wasOn = second.isEnabled();
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.lvexp_newsletters);
        // Flat positions include group rows: with group 0 at position 0, position 2 is its second
        // item, the one recorded above.
        list.performItemClick(null, 2, 0);
        loaded(screen);
        assertEquals(!wasOn, group(screen, 0).getItems().get(1).isEnabled());
        // Opening the screen again reloads from the server, showing the toggle was saved, not only
        // shown.
        assertEquals(!wasOn, group(openNewsletters(), 0).getItems().get(1).isEnabled());

        Switch subscription = (Switch) screen.findViewById(R.id.switch_newsletter);
        boolean subscribed = subscription.isChecked();
        subscription.performClick();
        // The expected toast depends on the state before the click.
        waitForToast(screen.getString(subscribed ? R.string.newsletter_alert_deactivated : R.string.newsletter_alert_activated));
        loaded(screen);
        assertEquals(!subscribed, ((Switch) openNewsletters().findViewById(R.id.switch_newsletter)).isChecked());
    }

    @Test
    public void subscriptionSwitchFlipsBackWhenTheServerRefuses() throws Exception {
        // Built directly with no log-in in this test; the server refuses the change and the switch
        // must go back.
        NewslettersActivity screen = Robolectric.buildActivity(NewslettersActivity.class).setup().get();
        loaded(screen);
        Switch subscription = (Switch) screen.findViewById(R.id.switch_newsletter);
        boolean before = subscription.isChecked();
        subscription.performClick();
        waitForToast(screen.getString(R.string.comm_generic_error));
        loaded(screen);
        // The switch must be back in its earlier state once the error toast has shown.
        assertEquals(before, subscription.isChecked());
    }

    @Test
    public void newsletterToggleFlipsBackWhenTheSaveFails() throws Exception {
        TestHost.logIn();
        NewslettersActivity screen = openNewsletters();
        boolean wasOn = group(screen, 0).getItems().get(0).isEnabled();
        // a session the server no longer knows refuses the save
        new AppPreferences(screen).setStoreData("");
        ((ExpandableListView) screen.findViewById(R.id.lvexp_newsletters)).performItemClick(null, 1, 0);
        // Position 1 is the first item of group 0; after the refused save it must return to its
        // state from before the click.
        waitForToast(screen.getString(R.string.comm_generic_error));
        loaded(screen);
        assertEquals(wasOn, group(screen, 0).getItems().get(0).isEnabled());
    }

    @Test
    public void reviewsHaveCountedTabsPageOnScrollAndASentReviewIsPublished() throws Exception {
        TestHost.logIn();
        // Hub entry 2 opens the reviews screen directly, hence the cast of fromHub's result.
        final CustomerReviewsActivity screen = (CustomerReviewsActivity) OrdersTest.fromHub(2);
        final ViewPager pager = (ViewPager) screen.findViewById(R.id.customer_reviews_viewpager);
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is set only after the counts load; reading the titles earlier would
                // fail.
                return pager.getAdapter() != null;
            }
        });
        // Each tab title ends with its count in parentheses, which count() reads.
        final String published = pager.getAdapter().getPageTitle(1).toString();
        assertTrue(pager.getAdapter().getPageTitle(0).toString().matches(".* \\(\\d+\\)"));
        final int total = count(published);
        assertTrue(total > 3);
        final ListView publishedList = (ListView) pager.getChildAt(1);
        // Selecting the last row scrolls to the end, which must make the list load further pages;
        // the wait ends when rows minus footer views equal the total from the title.
        publishedList.setSelection(publishedList.getAdapter().getCount() - 1);
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return publishedList.getAdapter().getCount() - publishedList.getFooterViewsCount() == total;
            }
        });

        int pendingBefore = count(pager.getAdapter().getPageTitle(0));
        ListView pending = (ListView) pager.getChildAt(0);
        // Clicking the first pending review starts the review form for a result.
        pending.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult form = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ReviewProductActivity.class.getName(), form.intent.getComponent().getClassName());
        // The form is built from the very intent the reviews screen started, as the system would.
        final ReviewProductActivity review = Robolectric.buildActivity(ReviewProductActivity.class, form.intent).setup().get();
        ((EditText) review.findViewById(R.id.et_review_comment)).setText("Me encanta, repetiré.");
        ((CheckBox) review.findViewById(R.id.cb_product_review_terms)).setChecked(true);
        // The send needs the comment and the terms box; success shows a dialog fragment found by
        // its tag.
        review.findViewById(R.id.tv_set_product_review).performClick();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return review.getSupportFragmentManager().findFragmentByTag("fragment_ProductReviewedOkDialog") != null;
            }
        });
        review.getSupportFragmentManager().findFragmentByTag("fragment_ProductReviewedOkDialog").getView()
                .findViewById(R.id.tv_dialog_reviewed_ok_accept).performClick();
        // Accepting the dialog finishes the form with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
        // receiveResult hands the form's result to the reviews screen, which must move one review:
        // the published count up by 1 and the pending count down by 1.
        shadowOf(screen).receiveResult(form.intent, Activity.RESULT_OK, shadowOf(review).getResultIntent());
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(pager.getAdapter().getPageTitle(1)) == total + 1;
            }
        });
        assertEquals(pendingBefore - 1, count(pager.getAdapter().getPageTitle(0)));
    }

    static int count(CharSequence title) {
        String t = title.toString();
        // Takes the text between the last '(' and the final character, so "A (3)" gives 3; a title
        // not ending in ')' makes parseInt throw.
        return Integer.parseInt(t.substring(t.lastIndexOf('(') + 1, t.length() - 1));
    }

    static TicketsActivity openTickets() throws Exception {
        // Hub entry 3 is the tickets list.
        final TicketsActivity tickets = (TicketsActivity) OrdersTest.fromHub(3);
        loaded(tickets);
        return tickets;
    }

    @Test
    public void ticketThreadShowsClientAndAgentRowsAndTakesAReply() throws Exception {
        TestHost.logIn();
        TicketsActivity tickets = openTickets();
        ListView list = (ListView) tickets.findViewById(R.id.lv_tickets);
        // The row is looked up by the seeded ticket's subject, not by a fixed position.
        int row = OrdersTest.rowWith(list, "Mi pedido 5002 no ha llegado");
        list.performItemClick(null, row, row);
        final TicketDetailsActivity thread = TestHost.open(TestHost.nextStarted(tickets));
        loaded(thread);
        final ListView messages = (ListView) thread.findViewById(R.id.lv_ticket_messages);
        // View type 0 is a client row and 1 an agent row; the first two rows must be one of each,
        // in that order.
        assertEquals(0, messages.getAdapter().getItemViewType(0));
        assertEquals(1, messages.getAdapter().getItemViewType(1));
        final int count = messages.getAdapter().getCount();

        // Sending with an empty input must add no row; after idling, the latest dialog must not be
        // showing.
        thread.findViewById(R.id.img_ticket_message_send).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(count, messages.getAdapter().getCount());

        EditText input = (EditText) thread.findViewById(R.id.et_ticket_message_text);
        input.setText("¿Me avisáis con el número de seguimiento?");
        thread.findViewById(R.id.img_ticket_message_send).performClick();
        // The new message must become the last row.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return messages.getAdapter().getCount() == count + 1;
            }
        });
        // Index count is one past the old last row, the row just added.
        View last = messages.getAdapter().getView(count, null, messages);
        assertEquals("¿Me avisáis con el número de seguimiento?", ((TextView) last.findViewById(R.id.tv_ticket_message_text)).getText().toString());
        // A successful send also clears the input.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void ticketThreadIsLoadedAgainAndTakesAReplyAfterARotation() throws Exception {
        TestHost.logIn();
        TicketsActivity tickets = openTickets();
        ListView list = (ListView) tickets.findViewById(R.id.lv_tickets);
        int row = OrdersTest.rowWith(list, "Mi pedido 5002 no ha llegado");
        list.performItemClick(null, row, row);
        // The controller is kept so the same activity can be recreated as on a rotation.
        ActivityController<TicketDetailsActivity> thread = Robolectric.buildActivity(TicketDetailsActivity.class, TestHost.nextStarted(tickets)).setup();
        loaded(thread.get());
        final int count = ((ListView) thread.get().findViewById(R.id.lv_ticket_messages)).getAdapter().getCount();
        // recreate destroys and rebuilds the activity; the new instance must load the thread again
        // to the same count.
        thread.recreate();
        loaded(thread.get());
        // Looked up on the new instance; the earlier views belong to the destroyed one.
        final ListView messages = (ListView) thread.get().findViewById(R.id.lv_ticket_messages);
        assertEquals(count, messages.getAdapter().getCount());
        ((EditText) thread.get().findViewById(R.id.et_ticket_message_text)).setText("¿Hay novedades?");
        thread.get().findViewById(R.id.img_ticket_message_send).performClick();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return messages.getAdapter().getCount() == count + 1;
            }
        });
    }

    @Test
    public void newTicketFormChecksEachFieldAndCreatesTheTicket() throws Exception {
        TestHost.logIn();
        TicketsActivity tickets = openTickets();
        tickets.findViewById(R.id.tv_tickets_new_ticket).performClick();
        TicketGeneratorActivity form = TestHost.open(TestHost.nextStarted(tickets));
        loaded(form);
        Spinner topic = (Spinner) form.findViewById(R.id.spinner_ticket_generate_topic);
        assertEquals(1 + 3, topic.getAdapter().getCount());
        View submit = form.findViewById(R.id.tv_ticket_generate);
        // The fields are checked in order, topic, then subject, then message, each with its own
        // toast; each check is read straight after the click, with no wait.
        submit.performClick();
        assertEquals(form.getString(R.string.ticket_error_topic_empty), ShadowToast.getTextOfLatestToast());
        topic.setSelection(2);
        submit.performClick();
        assertEquals(form.getString(R.string.ticket_error_subject_empty), ShadowToast.getTextOfLatestToast());
        // nanoTime makes the subject unique, so the row found later is this ticket and not one
        // from an earlier run against the same server.
        String subject = "Devolución " + System.nanoTime();
        ((EditText) form.findViewById(R.id.et_ticket_generate_subject)).setText(subject);
        submit.performClick();
        assertEquals(form.getString(R.string.ticket_error_message_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.et_ticket_generate_message)).setText("Quiero devolver la esterilla.");
        submit.performClick();
        // Only after the server accepts does the success toast show, and then the form must be
        // finishing.
        waitForToast(form.getString(R.string.ticket_generated));
        assertTrue(form.isFinishing());

        // A fresh tickets list, loaded from the server, must contain the new subject.
        OrdersTest.rowWith((ListView) openTickets().findViewById(R.id.lv_tickets), subject);
    }

    @Test
    public void inboxCountsUnreadAndAMessageIsMarkedReadAndDeleted() throws Exception {
        TestHost.logIn();
        InboxActivity inbox = (InboxActivity) OrdersTest.fromHub(4);
        loaded(inbox);
        ListView list = (ListView) inbox.findViewById(R.id.lv_inbox);
        int unread = 0;
        int open = -1;
        // Counts unread rows and keeps the last unread position to open.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (!((InboxMessage) list.getAdapter().getItem(i)).isRead()) {
                unread++;
                open = i;
            }
        }
        assertTrue(unread > 0);
        // The header count must match the unread rows.
        assertEquals(String.valueOf(unread), ((TextView) inbox.findViewById(R.id.tv_inbox_num_msg)).getText().toString());
        String id = ((InboxMessage) list.getAdapter().getItem(open)).getId();
        list.performItemClick(null, open, open);
        MessageActivity message = TestHost.open(TestHost.nextStarted(inbox));
        loaded(message);
        // The subject is read from the list item to compare with the message screen.
        String subject = ((InboxMessage) list.getAdapter().getItem(open)).getSubject();
        assertEquals(subject, ((TextView) message.findViewById(R.id.tv_inbox_message_subject)).getText().toString());
        WebView body = (WebView) message.findViewById(R.id.webView_inbox_message);
        // The body is given to the WebView as HTML data starting with a paragraph tag.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.startsWith("<p>"));

        // A fresh inbox reloads from the server, where the opened message must now be marked read.
        InboxActivity again = Robolectric.buildActivity(InboxActivity.class).setup().get();
        loaded(again);
        ListView now = (ListView) again.findViewById(R.id.lv_inbox);
        for (int i = 0; i < now.getAdapter().getCount(); i++) {
            InboxMessage m = (InboxMessage) now.getAdapter().getItem(i);
            if (m.getId().equals(id)) assertTrue(m.isRead());
        }

        // Clearing from the message screen deletes the message and finishes the screen.
        shadowOf(message).clickMenuItem(R.id.action_clear);
        final Activity closing = message;
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return closing.isFinishing();
            }
        });
        // A fresh inbox must no longer list that id.
        InboxActivity after = Robolectric.buildActivity(InboxActivity.class).setup().get();
        loaded(after);
        ListView rest = (ListView) after.findViewById(R.id.lv_inbox);
        for (int i = 0; i < rest.getAdapter().getCount(); i++) {
            assertFalse(id.equals(((InboxMessage) rest.getAdapter().getItem(i)).getId()));
        }
    }

    @Test
    public void messageLoadsAgainWhenTheScreenIsRecreated() throws Exception {
        TestHost.logIn();
        InboxActivity inbox = (InboxActivity) OrdersTest.fromHub(4);
        loaded(inbox);
        ListView list = (ListView) inbox.findViewById(R.id.lv_inbox);
        // Opens the first message, whatever its read state.
        list.performItemClick(null, 0, 0);
        org.robolectric.android.controller.ActivityController<MessageActivity> controller =
                Robolectric.buildActivity(MessageActivity.class, TestHost.nextStarted(inbox)).setup();
        loaded(controller.get());
        // recreate returns the controller; get() is the new instance, which must load the message
        // again and show the same subject.
        MessageActivity message = controller.recreate().get();
        loaded(message);
        assertEquals(((InboxMessage) list.getAdapter().getItem(0)).getSubject(),
                ((TextView) message.findViewById(R.id.tv_inbox_message_subject)).getText().toString());
    }
}
