package com.solbedor.gtdsmaacoandroid.camera;

import android.hardware.Camera;

/**
 * Autofocus callback that ignores the result.
 */
public final class AutoFocusCallback implements Camera.AutoFocusCallback {

  /**
   * Nothing is done with success, so a failed focus is neither retried nor reported.
   */
  @Override
  public void onAutoFocus(boolean success, Camera camera) {
  }
}
