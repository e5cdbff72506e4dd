/*
 * Hosts a list of users on one screen. start packs a request type, a user id and a title into the
 * launching intent, and onCreate reads them back to build the list fragment and place it in the
 * container. The fragment reports download progress through the OnDataDownloaded callbacks, which
 * this activity maps onto its progress bar: visible when a download starts, gone once it succeeds.
 * The toolbar back icon and the title text both close the screen.
 */
package com.tellalio.android.argus.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.ColorUtils;

public class UserPointerListActivity extends AppCompatActivity implements UserPointerListFragment.OnDataDownloaded
{
  /**
   * Assigned in onCreate only when the launching intent is present, so both callbacks check it for
   * null before use.
   */
  private ProgressBar progressBar;

  /**
   * The extras use the fragment's own key constants, so onCreate can read them back under the same
   * names.
   */
  public static void start(Context context, String requestType, String userId, String fragmentTitle)
  {

    Intent intent = new Intent(context, UserPointerListActivity.class);
    intent.putExtra(UserPointerListFragment.REQUEST_TYPE_KEY, requestType);
    intent.putExtra(UserPointerListFragment.USER_ID_KEY, userId);
    intent.putExtra(UserPointerListFragment.FRAGMENT_TITLE, fragmentTitle);

    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_with_fragment);

    Intent intent = getIntent();
    if (intent != null)
    {
      String requestType = intent.getStringExtra(UserPointerListFragment.REQUEST_TYPE_KEY);
      String userId = intent.getStringExtra(UserPointerListFragment.USER_ID_KEY);
      String fragmentTitle = intent.getStringExtra(UserPointerListFragment.FRAGMENT_TITLE);

      UserPointerListFragment userPointerListFragment = UserPointerListFragment.create(requestType, userId, fragmentTitle);

      if (userPointerListFragment != null)
      {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.activity_with_fragment_container, userPointerListFragment);

        // This commit still runs if the activity state was already saved, at the cost that the
        // transaction can be lost if the activity is later restored.
        fragmentTransaction.commitAllowingStateLoss();

      }

      Toolbar toolbar = (Toolbar) findViewById(R.id.main_menu_toolbar);
      toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
      toolbar.setNavigationOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          UserPointerListActivity.this.finish();
        }
      });

      TextView textView = (TextView) findViewById(R.id.activity_with_fragment_toolbar_textview);

      textView.setText(fragmentTitle);
      textView.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          UserPointerListActivity.this.finish();
        }
      });

      progressBar = (ProgressBar) findViewById(R.id.activity_with_fragment_progressbar);
      // Tints only the spinner's indeterminate drawable; SRC_ATOP keeps the drawable's shape and
      // paints its pixels in the given colour.
      progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.newsfeed_clickable_string), PorterDuff.Mode.SRC_ATOP);
      ColorUtils.setStatusBarColor(this, Color.BLACK, Color.WHITE);
    }

  }

  /**
   * Called by the fragment after the adapter has been set; the count is ignored here.
   */
  @Override
  public void onDataDownloadedSuccess(String requestType, int count)
  {
    if(progressBar != null)
    {
      progressBar.setVisibility(View.GONE);
    }
  }

  @Override
  public void onStartDownload(String requestType)
  {
    if(progressBar != null)
    {
      progressBar.setVisibility(View.VISIBLE);
    }
  }
}
