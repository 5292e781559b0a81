/*
 * Exposes one static helper that forwards an index to zzd_3 on the given zzaea and returns its
 * result.
 */
package com.alvolor.helpchatter;

import com.google.android.gms.internal.measurement.zzaea;
import com.google.android.gms.internal.measurement.zzaef;

public final class MeasurementUtils {
  public static zzaef getEntry(zzaea target, int index) {
    return target.zzd_3(index);
  }
}
