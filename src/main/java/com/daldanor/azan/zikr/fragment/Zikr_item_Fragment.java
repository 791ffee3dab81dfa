/*
 * Drives one page of a counter inside Zikr_Page's pager. newInstance stores the text, hint, count
 * labels, target count and page position as arguments, and onCreate reads them back.
 * onActivityCreated applies the display and feedback preferences and sets the progress bar's
 * maximum from the target text. Each tap on the text or footer adds one to the progress bar, with
 * an optional tick sound and short vibration. At the maximum it vibrates longer and can move the
 * pager to the previous index. The options menu copies or shares the text and hint.
 */
package com.daldanor.azan.zikr.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.Zikr_Page;
import com.daldanor.azan.zikr.utils.AppUtils;

public class Zikr_item_Fragment extends Fragment implements View.OnClickListener {

  private String zikrText, zikrTextAbstract, zikrHint, countLabel, shareSubject, maxCountText;
  private int totalCount, position;
  private TextView zikrView, hintView, countView, progressView, offView;
  private ProgressBar progressBar;
  private MediaPlayer tickPlayer;
  /**
   * Preference flags for sound, per-tap vibration, end vibration and auto-advance, read in
   * onActivityCreated.
   */
  private boolean soundEnabled, vibrateOnTick, vibrateOnEnd, autoAdvance;
  private Vibrator vibrator;
  /**
   * The host activity, whose public viewPager is moved by reset and auto-advance.
   */
  private Zikr_Page zikrPage;


  public Zikr_item_Fragment() {

    // Empty Constructor
  }

  /**
   * Values go into the arguments, which come back when the system recreates the fragment, and
   * onCreate reads them into fields. position is 1-based, and position == totalCount on the last
   * zikr.
   */
  public static Zikr_item_Fragment newInstance(String _zikrText, String _zikrTextAbstract, String _zikrHint, String _countLabel,
                                               String _maxCountText, int _totalCount, int _position, String _shareSubject) {

    Zikr_item_Fragment f = new Zikr_item_Fragment();
    Bundle args = new Bundle();
    args.putString("zikrText", _zikrText);
    args.putString("zikrTextAbstract", _zikrTextAbstract);
    args.putString("zikrHint", _zikrHint);
    args.putString("countLabel", _countLabel);
    args.putString("maxCountText", _maxCountText);
    args.putInt("totalCount", _totalCount);
    args.putInt("position", _position);
    args.putString("shareSubject", _shareSubject);
    f.setArguments(args);

    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    // getArguments is non-null only when the fragment was built through newInstance or restored
    // with its arguments.
    zikrText = getArguments().getString("zikrText");
    zikrTextAbstract = getArguments().getString("zikrTextAbstract");
    zikrHint = getArguments().getString("zikrHint");
    countLabel = getArguments().getString("countLabel");
    maxCountText = getArguments().getString("maxCountText");
    totalCount = getArguments().getInt("totalCount");
    position = getArguments().getInt("position");
    shareSubject = getArguments().getString("shareSubject");

    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.zikr_item_fragment, container, false);
    // The host must be a Zikr_Page, or this cast throws.
    zikrPage = (Zikr_Page) getActivity();
    zikrView = rootView.findViewById(R.id.zikr_item_text);
    hintView = rootView.findViewById(R.id.zikr_hint);
    countView = rootView.findViewById(R.id.zikr_num);
    progressView = rootView.findViewById(R.id.progressBar_text_count);
    offView = rootView.findViewById(R.id.zikr_numOfnum);
    progressBar = rootView.findViewById(R.id.zikr_progressBar);
    Button resetZikr = rootView.findViewById(R.id.reset_zikr);
    ImageView resetCounter = rootView.findViewById(R.id.reset_counter);
    resetCounter.setImageDrawable(AppUtils.tintDrawable(getActivity(), R.color.colorPrimary, R.drawable.ic_loop_24dp));
    RelativeLayout centerLay = rootView.findViewById(R.id.scroll_lay);
    RelativeLayout footerLay = rootView.findViewById(R.id.zikr_fotter);
    // The centre and footer both fall to the counting branch of onClick; the two reset controls
    // have their own branches.
    centerLay.setOnClickListener(this);
    footerLay.setOnClickListener(this);
    resetZikr.setOnClickListener(this);
    resetCounter.setOnClickListener(this);
    // When we reach the last Zikr, show reset_zikr button so that user can start over with the whole list.
    if (totalCount > 1 && position == totalCount)
      resetZikr.setVisibility(View.VISIBLE);
    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {

    super.onActivityCreated(savedInstanceState);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

    boolean wordsMarks = prefs.getBoolean("words_marks", true);
    autoAdvance = prefs.getBoolean("next_zikr", true);
    soundEnabled = prefs.getBoolean("sibha_sound", true);
    vibrateOnTick = prefs.getBoolean("sibha_vibrate", true);
    vibrateOnEnd = prefs.getBoolean("sibha_vibrate_end", true);
    // 0 means the layout's own size is kept; any other value is applied to both texts in sp.
    int fontSize = prefs.getInt("zikr_font_size", 0);
    if (wordsMarks)
      zikrView.setText(zikrText);
    else
      zikrView.setText(zikrTextAbstract);
    hintView.setText(zikrHint);
    if (fontSize != 0) {
      zikrView.setTextSize(fontSize);
      hintView.setTextSize(fontSize);
    }
    // Without a label, the fixed one-time string is shown.
    if (countLabel == null)
      countView.setText(getResources().getString(R.string.one_time));
    else
      countView.setText(countLabel);
    // Shows the position, the off string and totalCount, for example 3, off, 10.
    offView.setText(position + " " + getResources().getString(R.string.off)
      + " " + totalCount);
    try {
      // A target text of "33" gives a maximum of 33. A null or non-numeric text throws, and the
      // maximum falls back to 1, so a single tap completes the count.
      progressBar.setMax(Integer.valueOf(maxCountText));
    } catch (Exception e) {
      progressBar.setMax(1);
    }
    progressBar.setProgress(0);
    progressView.setText((progressBar.getProgress() + " / " + progressBar.getMax()));
    vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    if (soundEnabled) {
      // A page whose view is created again still holds the player of the previous view.
      stopTick();
      // Creates a ready-to-play player for the tick sound.
      tickPlayer = MediaPlayer.create(getActivity(), R.raw.tick);
    }
  }


  @Override
  public void onClick(final View v) {

    // Clears this page's count and jumps the pager to index totalCount - 1, the highest index for
    // totalCount pages; auto-advance below moves toward lower indices.
    if (v.getId() == R.id.reset_zikr) {
      progressBar.setProgress(0);
      progressView.setText((progressBar.getProgress() + " / " + progressBar.getMax()));
      zikrPage.viewPager.setCurrentItem(totalCount - 1);
    } else if (v.getId() == R.id.reset_counter) {
      progressBar.setProgress(0);
      progressView.setText((progressBar.getProgress() + " / " + progressBar.getMax()));
      if (soundEnabled) {
        stopTick();
        // A fresh player is made for each tick, and stopTick first releases the previous one, so
        // only one player is held at a time.
        tickPlayer = MediaPlayer.create(getActivity(), R.raw.tick);
        tickPlayer.start();
      }
    } else {
      // ProgressBar clamps progress at its maximum. With a maximum of 3, a tap at 3 stays at 3 and
      // takes the end branch again, repeating the long vibration.
      progressBar.setProgress(progressBar.getProgress() + 1);
      progressView.setText((progressBar.getProgress() + " / " + progressBar.getMax()));
      if (soundEnabled) {
        stopTick();
        tickPlayer = MediaPlayer.create(getActivity(), R.raw.tick);
        tickPlayer.start();
      }
      if (progressBar.getProgress() == progressBar.getMax()) {
        if (vibrateOnEnd) {
          // On API 26 and up a VibrationEffect is used; older devices use the plain millisecond
          // call.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE));
          else
            vibrator.vibrate(400);
        }

        // On the last page the count stays full; on other pages it is cleared before the pager
        // moves on, so the page starts again from zero.
        if (position != totalCount && autoAdvance) {
          progressBar.setProgress(0);
        }
        if (autoAdvance) {
          // The next zikr is at the current index minus one.
          zikrPage.viewPager.setCurrentItem(zikrPage.viewPager.getCurrentItem() - 1);
        }

      } else {
        // A short 100 ms pulse per tap, against 400 ms when the count completes.
        if (vibrateOnTick) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
          else
            vibrator.vibrate(100);
        }
      }
    }
  }

  /**
   * Stops and releases the player, then clears the field, so a second call does nothing and the
   * next create starts clean.
   */
  private void stopTick() {

    if (tickPlayer != null) {
      tickPlayer.stop();
      tickPlayer.release();
      tickPlayer = null;
    }
  }

  @Override
  public void onDestroy() {

    super.onDestroy();
    // The player is only created when sound is enabled, so it is released only then.
    if (soundEnabled)
      tickPlayer.release();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();
    // Copy and share always use zikrText and the hint, whatever the words_marks setting shows on
    // screen.
    String text = zikrText
      + "\n" + zikrHint;
    if (id == R.id.copy) {
      ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clip = ClipData.newPlainText("zikr", text);
      clipboard.setPrimaryClip(clip);
      Toast.makeText(getActivity(), getResources().getString(R.string.done_copy), Toast.LENGTH_LONG).show();
    } else if (id == R.id.zikr_share) {
      Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
      shareIntent.putExtra(Intent.EXTRA_TEXT, text);
      // The chooser lets the user pick the target app, titled with the share_via string.
      startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_via)));
    }


    return super.onOptionsItemSelected(item);
  }

}
