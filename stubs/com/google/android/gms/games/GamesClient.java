// Stand-in for Google Play Games (not served by any registry here): where its pop-ups would show.
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {

    public void setViewForPopups(View popupParent) {
    }

    public void setGravityForPopups(int gravity) {
    }
}
