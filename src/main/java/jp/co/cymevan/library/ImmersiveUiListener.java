/*
 * Listens for system UI visibility changes on the decor view and reapplies the full-screen
 * immersive flags when bit 4 of the reported visibility is clear, so the bars hide again.
 */
package jp.co.cymevan.library;

import android.view.View;

final class ImmersiveUiListener implements View.OnSystemUiVisibilityChangeListener {
    final GameView view;
    private final View decorView;

    ImmersiveUiListener(GameView gameView, View view) {
        this.view = gameView;
        this.decorView = view;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        // フルスクリーンが解除されたら再度隠す
        if ((visibility & 4) == 0) {
            this.decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }
    }
}
