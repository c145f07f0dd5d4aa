/*
 * Part of the small working replacement of the FFmpeg wrapper (see d): what loading the program
 * tells its caller.
 */
package com.github.hiteshsondhi88.libffmpeg;

public interface e {

    /** The program is missing. */
    void a();

    /** The program is there. */
    void b();

    /** Loading is over. */
    void c();
}
