/*
 * Updates an AdVideoView's progress, then re-posts itself once per second through the view's
 * handler, holding the view weakly so a pending callback does not keep it alive.
 */
package com.vungle.ads.internal.ui.view;

import android.media.MediaPlayer;

import com.alvolor.helpchatter.gz2;

import java.lang.ref.WeakReference;

// Re-posts itself every second while the video keeps playing.
public final class AdVideoProgressRunnable implements Runnable {

  public final WeakReference<AdVideoView> adVideoViewRef;

  public AdVideoProgressRunnable(AdVideoView adVideoView) {
    gz2.g(adVideoView, "adVideoView");
    adVideoViewRef = new WeakReference<>(adVideoView);
  }

  @Override
  public final void run() {
    AdVideoView adVideoView = adVideoViewRef.get();
    // Ends silently once the view has been collected, so nothing is posted after that.
    if (adVideoView == null) {
      return;
    }

    adVideoView.updateProgress();

    // Rescheduling needs the playing flag set, a non-null player that reports playing, and no
    // completion; otherwise the loop stops until posted again.
    if (adVideoView.isPlaying.get()) {
      MediaPlayer mediaPlayer = adVideoView.mediaPlayer;
      if (mediaPlayer != null && mediaPlayer.isPlaying() && !adVideoView.isCompleted) {
        adVideoView.handler.postDelayed(this, 1000L); // 1 second interval for the next check
      }
    }
  }
}
