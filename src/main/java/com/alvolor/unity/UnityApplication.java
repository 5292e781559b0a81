/*
 * Sets up shared services once per process, before any activity runs: SDK bootstrap with debug
 * enabled, the "AlvolorPreferences" store that UserDefaults reads, identity context and
 * application utilities.
 */
package com.alvolor.unity;

import androidx.multidex.MultiDexApplication;

import com.alvolor.helpchatter.SdkBootstrap;
import com.alvolor.unityplugins.security.AndroidIdentity;
import com.alvolor.unityplugins.utils.AndroidApplicationUtil;
import com.alvolor.unityplugins.utils.UserDefaults;

public class UnityApplication extends MultiDexApplication
{
  @Override
  public void onCreate()
  {
    super.onCreate();

    SdkBootstrap.setDebugEnabled(true);
    SdkBootstrap.init(this);
    UserDefaults.init(this, "AlvolorPreferences");
    AndroidIdentity.setContext(this);
    AndroidApplicationUtil.init( this);
  }
}
