/*
 * setup builds the single instance and records the launch link in AppIndexingData for the game to
 * read. connect and disconnect then bracket a view action on that link, so each start has one
 * matching end. A link is only indexed if the activity's intent has data.
 */
package com.evvatec.game;

import android.app.Activity;
import android.net.Uri;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;

/** Hands the link the app was started with to the game, and indexes the view of the current link. */
public class AppIndexingManager {
    private static AppIndexingManager _instance = null;
    private final Activity _activity;
    private Action _action = null;

    private AppIndexingManager(Activity activity) {
        _activity = activity;
    }

    public static void setup(Activity activity) {
        _instance = new AppIndexingManager(activity);
        Uri link = activity.getIntent().getData();
        if (link != null) {
            AppIndexingData.setData(link.toString());
        }
    }

    public static AppIndexingManager getInstance() {
        return _instance;
    }

    public void connect() {
        // Reads the activity's current intent on each call, not the one setup saw.
        Uri link = _activity.getIntent().getData();
        if (link != null) {
            // String.valueOf gives "null" rather than throwing when the activity has no title.
            _action = Actions.newView(String.valueOf(_activity.getTitle()), link.toString());
            FirebaseUserActions.getInstance().start(_action);
        }
    }

    public void disconnect() {
        if (_action != null) {
            FirebaseUserActions.getInstance().end(_action);
            // Clearing the action makes a second disconnect, or one without a link, do nothing.
            _action = null;
        }
    }
}
