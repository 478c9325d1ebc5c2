/*
 * Tests the account alerts screen with a customer whose account lacks things. The test waits until
 * every alert row has a view, checks the alert types in order, and clicks rows: two of them start
 * other screens, and the mail row opens a dialog whose confirm button resends the activation mail
 * and shows the result.
 */
package com.symerix.alerts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.symerix.AppTestRunner;
import com.symerix.R;
import com.symerix.TestHost;
import com.symerix.account.access.AccessActivity;
import com.symerix.account.ntaddresses.NTAddressesActivity;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The account alerts: what the account lacks, each row's fix, and the activation mail. */
@RunWith(AppTestRunner.class)
public class AlertsTest {

    @Before
    public void server() throws Exception {
        TestHost.startServer();
    }

    @Test
    public void listsWhatAccountLacksAndLeadsToEachFix() throws Exception {
        TestHost.logIn("ines@mail.example", "secret4");
        final AlertsActivity alerts = TestHost.open(new Intent(RuntimeEnvironment.getApplication(), AlertsActivity.class));
        final ListView list = (ListView) alerts.findViewById(R.id.lv_alerts);
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends when the list has a child view for each adapter item, so
                // getChildAt works for every position below.
                return list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount();
            }
        });
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) types.append(((AlertItem) list.getAdapter().getItem(i)).getType());
        // The types in list order are 0, 2, 1, 3. Position 2 holds type 1, position 1 holds type
        // 2, and position 0 holds type 0.
        assertEquals("0213", types.toString());
        assertEquals(alerts.getString(R.string.main_alert_phone_title),
                ((TextView) list.getChildAt(2).findViewById(R.id.tv_row_alert_title)).getText().toString());

        list.performItemClick(list.getChildAt(2), 2, 2);
        // getNextStartedActivity takes the intent off the queue, so each click's screen is checked
        // on its own.
        assertEquals(AccessActivity.class.getName(), shadowOf(alerts).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(NTAddressesActivity.class.getName(), shadowOf(alerts).getNextStartedActivity().getComponent().getClassName());

        // the mail row resends the activation mail
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = alerts.getSupportFragmentManager().findFragmentByTag("fragment_close");
                // The fragment is created after the click, and its view after that, so both are
                // checked.
                return f != null && f.getView() != null;
            }
        });
        final View dialog = alerts.getSupportFragmentManager().findFragmentByTag("fragment_close").getView();
        dialog.findViewById(R.id.tv_dialog_send_ok).performClick();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The send is answered by the server later, and the result layout appearing marks
                // the reply.
                return dialog.findViewById(R.id.layout_dialog_send_result).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Te hemos enviado el email de activación a ines@mail.example",
                ((TextView) dialog.findViewById(R.id.tv_dialog_send_result)).getText().toString());
    }
}
