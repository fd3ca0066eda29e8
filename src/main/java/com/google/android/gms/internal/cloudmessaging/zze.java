/*
 * Holds a replaceable zzb. Field b starts as the shared default a, and zza returns whatever b
 * holds at that moment.
 */
package com.google.android.gms.internal.cloudmessaging;

import c.b.a.b.h.c.a_2;

public final class zze {
    public static final zzb a = new a_2();
    /**
     * Because b is volatile, a replacement written on one thread is seen by zza on any other.
     */
    public static volatile zzb b = a;

    public static zzb zza() {
        return b;
    }
}
