package tv.justin.player.ui;

import android.os.Build;
import android.view.View;

class PlayerControl$1 implements Runnable {
    boolean systemUiHidden;
    View targetView;

    @Override
    public void run() {
        // Switches between hidden system bars and the plain stable layout
        if(Build.VERSION.SDK_INT >= 16) {
            // Below API 16 nothing changes. The value is chosen from systemUiHidden each time this
            // runs.
            int newVis = !this.systemUiHidden ? 1799 : 1792;
            this.targetView.setSystemUiVisibility(newVis);
        }

    }
}
