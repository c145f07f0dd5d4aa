/*
 * Stand-in for ExoPlayer's transfer listener: a() a transfer starts, a(bytes) bytes went through,
 * b() it ends.
 */
package com.google.android.a.f;

public interface n {

    void a();

    void a(int bytesTransferred);

    void b();
}
