package com.garvevik.toiletflushing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: launches the soundboard as the launcher does, with its services
 * joined, and prints what the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() {
        // Launching through AppHost joins the player and playlist services, so the rows below come
        // from the expanded playlist.
        Audio93279 screen = new AppHost().launch();
        System.out.println("Title: " + screen.getActionBar().getTitle());
        // Rows sit one level below the recycler, inside its first child; only rows laid out at
        // launch are listed.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        for (int index = 0; index < rows.getChildCount(); index++) {
            View row = rows.getChildAt(index);
            System.out.println("Sound " + (index + 1) + ": " + ((TextView) row.findViewById(R.id.item_title)).getText());
        }
        StringBuilder buttons = new StringBuilder("Buttons:");
        // Each control is cast to Button, so laying any of them out as another view type throws
        // here.
        for (int id : new int[]{R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_repeat}) {
            buttons.append(" [").append(((Button) screen.findViewById(id)).getText()).append(']');
        }
        System.out.println(buttons);
    }
}
