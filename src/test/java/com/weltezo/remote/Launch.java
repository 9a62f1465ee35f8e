package com.weltezo.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The README's start: the stand-in SampleNet site serves stubs/site and Robolectric launches MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        MainActivityTest app = new MainActivityTest();
        app.launchServing(Paths.get("stubs/site"));
        System.out.println("MainActivity shows: " + app.status() + "\nWebView loads: " + app.loaded());
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog is null when no dialog was shown during the launch, so in that case
        // nothing more is printed.
        if (update != null) System.out.println("Dialog: " + shadowOf(update).getTitle() + "\n" + shadowOf(update).getMessage());
    }
}
