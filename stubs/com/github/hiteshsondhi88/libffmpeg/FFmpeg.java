/*
 * A small working replacement of the FFmpeg wrapper: it runs Debian's ffmpeg program
 * (/usr/bin/ffmpeg, apt package ffmpeg) with the given arguments, off the main thread.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class FFmpeg {

    private static final File PROGRAM = new File("/usr/bin/ffmpeg");

    private static FFmpeg instance;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Tells success when the program is there, else failure, then finish. The exception is the
     * callers' catch; the program is never unsupported here.
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        if (PROGRAM.canExecute()) {
            handler.onSuccess();
        } else {
            handler.onFailure();
        }
        handler.onFinish();
    }

    /**
     * Runs ffmpeg with the arguments on the io scheduler. Emits the run time in millis and
     * completes when it exits 0; fails with its exit code and last output line otherwise.
     */
    public Observable<Long> execute(final String[] args) {
        return Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> subscriber) {
                long start = System.currentTimeMillis();
                String[] command = new String[args.length + 1];
                command[0] = PROGRAM.getPath();
                System.arraycopy(args, 0, command, 1, args.length);
                try {
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    process.getOutputStream().close();
                    String last = "";
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    for (String line; (line = reader.readLine()) != null; ) {
                        last = line;
                    }
                    int exit = process.waitFor();
                    if (exit != 0) {
                        subscriber.onError(new RuntimeException("ffmpeg exit " + exit + ": " + last));
                        return;
                    }
                    subscriber.onNext(System.currentTimeMillis() - start);
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    subscriber.onError(ex);
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
