package net.mivatix.chesslight;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity
{
    // Singleton instance
    private static AppActivity mActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);

        // Use STREAM_MUSIC for volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize our singleton instance
        mActivity = this;

        // Set up the promo and store managers
        PromoManager.getInstance().onCreate();
        StoreManager.getInstance().onCreate();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        StoreManager.getInstance().onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pass on the activity result to the helper for handling
        if (!StoreManager.getInstance().handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static AppActivity getInstance() {
        return mActivity;
    }
}
