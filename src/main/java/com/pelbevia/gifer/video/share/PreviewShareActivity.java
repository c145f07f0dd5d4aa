/*
 * Shows a GIF whose path comes from the launching intent, lets the user copy it into a new gallery
 * file or send it through a share chooser, and hosts a native express ad. onCreate reads the path
 * and measures the GIF. It then loads the GIF animated into the preview with Glide, writes the
 * watermark bitmap out through FileUtils and starts the ad. An empty path ends the activity before
 * any of that happens. startSave and startShare are view click handlers that both work from the
 * same gifPath, and the ad view follows the activity's pause, resume and destroy calls.
 */
package com.pelbevia.gifer.video.share;

import rx.Observable;
import rx.Subscriber;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.pelbevia.gifer.util.CommonUtils;
import com.pelbevia.gifer.util.FileUtils;
import com.pelbevia.gifer.util.Logger;
import com.pelbevia.myv2g.R;

import java.io.File;

public class PreviewShareActivity extends AppCompatActivity {
  private ImageView previewImage;
  private String gifPath;
  private String watermarkData;
  private NativeExpressAdView adView;
  private int previewWidth;
  private int previewHeight;
  private int gifWidth;
  private int gifHeight;
  private Button saveButton;
  private ProgressDialog progressDialog;
  private boolean pending = false;

  /**
   * The preview is a square whose edge is one sixth of the GIF width, so 600 wide gives 100 by
   * 100. If either dimension is zero it falls back to 100 by 100, and height matters only for that
   * check.
   */
  private void setPreviewSize(int width, int height) {
    if (width == 0 || height == 0) {
      previewWidth = 100;
      previewHeight = 100;
    } else {
      previewWidth = width / 6;
      previewHeight = previewWidth;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_preview_share);
    Intent data = getIntent();

    previewImage = (ImageView) findViewById(R.id.preview_gif);
    if (data == null || previewImage == null) {
      finish();
    }

    if (data != null) {
      gifPath = data.getStringExtra("extra_preview_gif_path");
    }

    // Only a non-empty path goes on to measuring, loading and ad setup. Otherwise the activity
    // finishes with saveButton and adView left null, which the null checks in startSave and the
    // lifecycle methods cover.
    if (TextUtils.isEmpty(gifPath)) {
      finish();
    } else {
      readGifSize();
      Glide.with(this)
          .load(gifPath)
          .asGif()
          .into(previewImage);

      watermarkData = loadWatermark();

      saveButton = (Button) findViewById(R.id.save_btn);

      initAd();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (adView != null) {
      adView.destroy();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (adView != null) {
      adView.pause();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (adView != null) {
      adView.resume();
    }
  }

  private void initAd() {
    adView = (NativeExpressAdView) findViewById(R.id.native_express_adView);
    adView.loadAd(new AdRequest.Builder().build());
    adView.setAdListener(new AdListener() {
      @Override
      public void onAdClosed() {
        super.onAdClosed();
      }

      @Override
      public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
      }

      @Override
      public void onAdLeftApplication() {
        super.onAdLeftApplication();
      }

      @Override
      public void onAdLoaded() {
        super.onAdLoaded();
      }

      @Override
      public void onAdOpened() {
        super.onAdOpened();

        // Requests a fresh ad as soon as the current one is opened, so the slot is refilled; the
        // other callbacks only call through to the defaults.
        adView.loadAd(new AdRequest.Builder().build());
      }
    });
  }

  private String loadWatermark() {
    // The cast throws if the resource is not a BitmapDrawable. The bitmap goes to
    // FileUtils.saveLogoBitmap and that call's result is returned, or an empty string when there
    // is no bitmap.
    BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.watermark);
    Bitmap bitmap = drawable.getBitmap();
    if (bitmap != null) {
      return FileUtils.saveLogoBitmap(bitmap);
    }

    return "";
  }

  public void startSave(View view) {
    if (TextUtils.isEmpty(gifPath)) {
      Toast.makeText(PreviewShareActivity.this, R.string.save_gif_failed, Toast.LENGTH_SHORT).show();
    } else {
      // The GIF is copied rather than moved, so gifPath stays usable for sharing, and the media
      // scanner is then asked to index the copy so galleries can list it.
      File file = FileUtils.createGifFile();
      final String gifTarget = file.getAbsolutePath();
      FileUtils.copyFile(gifPath, gifTarget);
      MediaScannerConnection.scanFile(PreviewShareActivity.this, new String[]{gifTarget}, null, null);
      Toast.makeText(PreviewShareActivity.this, R.string.save_gif_successfully, Toast.LENGTH_SHORT).show();
      if(saveButton !=null) {
        saveButton.setText(R.string.save_succeed);
      }
    }
  }

  public void startShare(View view) {
    Observable<Long> shareTask = createShareTask();
    // With a task, onStart shows the progress dialog, and both completion and error share the file
    // at gifPath and then dismiss it; without a task, the GIF is shared at once.
    if(shareTask !=null) {
      shareTask.subscribe(new Subscriber<Long>() {
        @Override
        public void onNext(Long aLong) {

        }

        @Override
        public void onError(Throwable e) {
          shareGif();//if failed, just to share
          if (progressDialog != null) {
            progressDialog.dismiss();
          }
        }

        @Override
        public void onCompleted() {
          shareGif();
          if (progressDialog != null) {
            progressDialog.dismiss();
          }
        }

        @Override
        public void onStart() {
          super.onStart();
          // The dialog is built on first use and reused for later shares.
          if (progressDialog == null) {
            initProgressDialog();
          }

          progressDialog.show();
        }
      });
    }else {
      shareGif();
    }

  }

  private void initProgressDialog() {
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.build_share_tips));
  }

  private void shareGif() {
    // Sends a file Uri for gifPath typed image/gif through ACTION_SEND, and
    // CommonUtils.startActivitySafely performs the launch.
    File file = new File(gifPath);
    Uri uri = Uri.fromFile(file);
    Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND);
    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
    shareIntent.setType("image/gif");
    CommonUtils.startActivitySafely(PreviewShareActivity.this, shareIntent);
  }

  private Observable<Long> createShareTask() {
    return null;
  }

  private void readGifSize() {
    // The file is decoded only to read its pixel size. If decoding returns null, gifWidth and
    // gifHeight keep their previous values and the preview size is not set.
    Bitmap bitmap = BitmapFactory.decodeFile(gifPath);
    if (bitmap != null) {
      gifWidth = bitmap.getWidth();
      gifHeight = bitmap.getHeight();
      Logger.log("PreviewShareActivity", "  gifWidth = " + gifWidth + " gifHeight = " + gifHeight);
      setPreviewSize(gifWidth, gifHeight);
    }
  }

}
