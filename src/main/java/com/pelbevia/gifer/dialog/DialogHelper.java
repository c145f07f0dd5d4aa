/*
 * Builds four title-less, full-width, centered portrait dialogs from layouts and wires their
 * buttons to caller callbacks. Each method inflates its layout, sets window attributes, binds
 * views by id, then shows the dialog. The click handlers capture the dialog so they can dismiss
 * it. The confirm and option dialogs accept a null listener, while the setting dialog calls its
 * listener on every slider change and needs one. Results reach callers only through the three
 * nested listener interfaces.
 */
package com.pelbevia.gifer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelbevia.myv2g.R;

public class DialogHelper {

    public static void showAboutDialog(Context context) {

        final Dialog dialog = new Dialog(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View aboutView = inflater.inflate(R.layout.layout_dialog_about, null);
        // The no-title feature must be requested before setContentView, since window features
        // cannot change once content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(aboutView);

        Window window = dialog.getWindow();

        // getWindow can return null, and in that case the width, gravity and orientation settings
        // are skipped.
        if (null != window) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
            attributes.gravity = Gravity.CENTER;
            attributes.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            window.setAttributes(attributes);
        }
        // Touching outside dismisses the dialog; nothing is reported because the about dialog has
        // no callback.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Both buttons call the listener before dismissing. Closing the dialog any other way, such as
     * with back, calls neither onConfirm nor onCancel.
     */
    public static void showCancelRecordDialog(Context context, int titleRes, int messageRes, final ConfirmListener listener) {
        final Dialog dialog = new Dialog(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View cancelView = inflater.inflate(R.layout.layout_dialog_cancel_record, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(cancelView);

        Window window = dialog.getWindow();

        if (null != window) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
            attributes.gravity = Gravity.CENTER;
            attributes.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            window.setAttributes(attributes);
        }

        TextView title = (TextView) cancelView.findViewById(R.id.dialog_title);
        title.setText(titleRes);

        TextView msg = (TextView) cancelView.findViewById(R.id.dialog_msg);
        msg.setText(messageRes);

        cancelView.findViewById(R.id.btn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (null != listener) {
                    listener.onConfirm();
                }
                dialog.dismiss();
            }
        });

        cancelView.findViewById(R.id.btn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (null != listener) {
                    listener.onCancel();
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The passed width and height are the full-size reference the resolution slider scales from.
     * listener must not be null, since its callbacks are invoked unchecked.
     */
    public static void showSettingDialog(Context context, int videoSizeWidth, int videoSizeHeight, final SettingListener listener) {
        final Dialog dialog = new Dialog(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View settingView = inflater.inflate(R.layout.layout_dialog_setting, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(settingView);

        Window window = dialog.getWindow();

        if (null != window) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
            attributes.gravity = Gravity.CENTER;
            attributes.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            window.setAttributes(attributes);
        }

        final SeekBar resolutionSb = (SeekBar) settingView.findViewById(R.id.resolution_sb);
        final TextView resolutionTv = (TextView) settingView.findViewById(R.id.resolution_tv);
        final int width = videoSizeWidth;
        final int height = videoSizeHeight;
        // The label starts at 20% of each side. setProgress runs before the change listener is
        // attached, so neither the label nor the listener reacts to it.
        resolutionTv.setText((int) (width * 0.2) + "x" + (int) (height * 0.2));
        resolutionSb.setProgress(20);
        resolutionSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Maps progress linearly from 10% of a side at 0 to 100% at 1000, using integer
                // division. For width 1280 and progress 20 it gives 128 + 230400/1000 = 358.
                int curWidth = width / 10 + 9 * width * progress / 1000;
                int curheight = height / 10 + 9 * height * progress / 1000;
                resolutionTv.setText(String.format("%dx%d", curWidth, curheight));

                // Progress above 50 gives the label one color, and 50 or below gives the other.
                if (progress > 50) {
                    resolutionTv.setTextColor(0xFFFA6055);
                } else {
                    resolutionTv.setTextColor(0xB2333333);
                }
                // Called for user drags and for programmatic setProgress alike, since the fromUser
                // flag is ignored.
                listener.onResolutionChanged(curWidth, curheight);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final SeekBar fpsSb = (SeekBar) settingView.findViewById(R.id.fps_sb);
        final TextView fpsTv = (TextView) settingView.findViewById(R.id.fps_tv);
        fpsSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Progress 0 gives 2 fps and 1000 gives 182; the reset value 75 gives 2 +
                // 13500/1000 = 15.
                int fps = 2 + progress * 180 / 1000;
                fpsTv.setText(fps + " fps");
                listener.onFpsChanged(fps);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        settingView.findViewById(R.id.setting_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onReset();
                // onReset fires first. Then each setProgress that changes a slider fires its
                // change callback, so the listener receives the default fps and resolution after
                // the reset.
                fpsSb.setProgress(75);
                resolutionSb.setProgress(20);
            }
        });

        settingView.findViewById(R.id.btn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values were already pushed live while sliding, so confirming only closes the
                // dialog.
                dialog.dismiss();
            }
        });

        settingView.findViewById(R.id.btn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restoring the sliders sends the default values through the change callbacks, but
                // does not call onReset.
                fpsSb.setProgress(75);
                resolutionSb.setProgress(20);
                dialog.dismiss();
            }
        });

        // An outside touch closes the dialog and keeps whatever values were last pushed.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Each of the three option views reports its 1-based position and then dismisses; with a null
     * listener it only dismisses.
     */
    public static void showOptionDialog(Context context, int titleRes, final OptionListener listener) {

        final Dialog dialog = new Dialog(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View cancelView = inflater.inflate(R.layout.layout_dialog_option, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(cancelView);

        Window window = dialog.getWindow();

        if (null != window) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
            attributes.gravity = Gravity.CENTER;
            attributes.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            window.setAttributes(attributes);
        }

        TextView title = (TextView) cancelView.findViewById(R.id.dialog_title);
        title.setText(titleRes);

        cancelView.findViewById(R.id.dialog_option_one).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (null != listener) {
                    listener.onOptionSelected(1);
                }
                dialog.dismiss();
            }
        });

        cancelView.findViewById(R.id.dialog_option_two).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (null != listener) {
                    listener.onOptionSelected(2);
                }
                dialog.dismiss();
            }
        });

        cancelView.findViewById(R.id.dialog_option_three).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (null != listener) {
                    listener.onOptionSelected(3);
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }

    public interface SettingListener {
        /**
         * Receives the computed frames-per-second value, not the raw slider progress, despite the
         * parameter name.
         */
        void onFpsChanged(int progress);

        /**
         * Receives the scaled size computed from the resolution slider.
         */
        void onResolutionChanged(int width, int height);

        void onReset();
    }

    public interface OptionListener {
        void onOptionSelected(int option);
    }
}
