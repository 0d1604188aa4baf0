/*
 * Routes a menu fragment and four panel fragments, each under its own string tag, through the
 * single container R.id.fragment_menu_frame. Choosing a menu entry hides the menu and then shows
 * the panel, passing it the position the menu was opened with. Each panel's close event removes it
 * by tag. The container's visibility follows these adds and removes, and subclasses hear of every
 * change through onMenuVisibilityChanged and also supply openActivity.
 */
package com.bravato.pillowfarm;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;

abstract public class MenuActivity extends MusicActivity implements
    MenuFragment.OnMenuInteractionListener,
    FoodFragment.FoodInteractionListener, FacilityFragment.FacilityInteractionListener,
    CharacterFragment.CharacterFragmentListener,
    SettingsFragment.OnSettingsFragmentInteractionListener {

  /**
   * Set only when the menu is shown, then passed to each panel's newInstance as its extra.
   */
  int currentMenuPosition;

  public MenuActivity() {
    this.currentMenuPosition = 0;
  }

  /**
   * 0 hides the menu and ignores position; 1 stores the position and shows the menu; any other
   * value does nothing.
   */
  protected void setMenuState(int visible, int position) {
    switch (visible) {
      case 0:
        hideFragment("menu");
        break;

      case 1:
        this.currentMenuPosition = position;
        showFragment("menu", position);
        break;
    }
  }

  @Override
  public void onSettingsInteraction(String tag) {
    switch (tag) {
      case "settings close":
        hideFragment("8");
    }
  }

  @Override
  public void onFoodAction(String tag) {
    switch (tag) {
      case "food close":
        hideFragment("5");
    }
  }

  @Override
  public void onFacilityEvent(String tag) {
    switch (tag) {
      case "facility close":
        hideFragment("7");
    }
  }

  @Override
  public void onMenuItemSelected(String tag) {
    switch (tag) {
      case "menu_food":
        // Hiding leaves currentMenuPosition unchanged, so the panel gets the position the menu
        // last had.
        setMenuState(0, 0);
        showFragment("5", currentMenuPosition);
        break;

      case "menu_facilities":
        setMenuState(0, 0);
        showFragment("7", currentMenuPosition);
        break;

      case "menu_character":
        setMenuState(0, 0);
        showFragment("6", currentMenuPosition);
        break;

      case "menu_help":
        setMenuState(0, 0);
        openActivity(HelpActivity.class);
        break;

      case "menu_settings":
        setMenuState(0, 0);
        showFragment("8", currentMenuPosition);
        break;

      case "menu_close":
      default:
        setMenuState(0, 0);
        break;
    }
  }

  /**
   * With no fragment under the tag it returns early, leaving the frame visible and sending no
   * visibility callback.
   */
  protected void hideFragment(String tag) {
    ViewGroup fragmentFrame = findViewById(R.id.fragment_menu_frame);
    final FragmentManager fragmentManager = getSupportFragmentManager();
    final FragmentTransaction transaction = fragmentManager.beginTransaction();
    Fragment frag = fragmentManager.findFragmentByTag(tag);
    if (frag == null) {
      return;
    }

    transaction.remove(frag);
    transaction.commit();
    // The whole frame is hidden, because only one fragment lives in it at a time.
    fragmentFrame.setVisibility(View.GONE);
    onMenuVisibilityChanged(false);
  }

  @Override
  public void onCharacterEvent(String tag) {
    switch (tag) {
      case "character close":
        hideFragment("6");
        break;
    }
  }

  /**
   * Returns without change if a fragment with this tag is already attached, which prevents
   * duplicates, and also for any tag not listed below.
   */
  protected void showFragment(String tag, int extra) {
    WeakReference<ViewGroup> fragmentMenuReference = new WeakReference<>((ViewGroup) findViewById(R.id.fragment_menu_frame));
    ViewGroup fragmentMenu = fragmentMenuReference.get();
    Fragment newFragment = null;

    final FragmentManager fragmentManager = getSupportFragmentManager();
    final FragmentTransaction transaction = fragmentManager.beginTransaction();

    Fragment frag = fragmentManager.findFragmentByTag(tag);
    if (frag != null) {
      return;
    }

    switch (tag) {
      case "menu":
        newFragment = MenuFragment.newInstance(extra);
        break;

      case "5":
        newFragment = FoodFragment.newInstance(extra);
        break;

      case "6":
        newFragment = CharacterFragment.newInstance(extra);
        break;

      case "7":
        newFragment = FacilityFragment.newInstance(extra);
        break;

      case "8":
        newFragment = SettingsFragment.newInstance(extra);
        break;
    }

    if (newFragment == null) {
      return;
    }

    transaction.add(fragmentMenu.getId(), newFragment, tag);
    transaction.commit();

    if (tag.equals("menu")) {
      // Only the menu pops in, scaling from 0.68 to full size with an overshoot over 400 ms;
      // panels appear at once.
      fragmentMenu.setScaleX(0.68f);
      fragmentMenu.setScaleY(0.68f);
      fragmentMenu.setVisibility(View.VISIBLE);
      fragmentMenu.animate()
          .scaleX(1.0f)
          .scaleY(1.0f)
          .setDuration(400)
          .setInterpolator(new OvershootInterpolator())
          .start();
    } else {
      fragmentMenu.setVisibility(View.VISIBLE);
    }
    onMenuVisibilityChanged(true);
  }

  protected abstract void openActivity(Class cls);

  protected abstract void onMenuVisibilityChanged(Boolean visible);
}
